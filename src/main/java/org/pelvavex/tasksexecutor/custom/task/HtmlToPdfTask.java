/*
 * Turns local files that are already rendered into task output. before sets the progress total and
 * creates a multiple-output writer, and must run first because execute uses both fields. execute
 * names each converted file, queues it on the writer and reports progress. It then emits the
 * parameters' warnings. Only after that does the output accept the writer, so nothing is written
 * until every file is queued.
 */
package org.pelvavex.tasksexecutor.custom.task;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.pelvavex.tasksexecutor.custom.parameter.HtmlToPdfParameters;
import org.sejda.core.notification.dsl.ApplicationEventsNotifier;
import org.sejda.core.support.io.MultipleOutputWriter;
import org.sejda.core.support.io.OutputWriters;
import org.sejda.core.support.io.model.FileOutput;
import org.sejda.core.support.prefix.NameGenerator;
import org.sejda.core.support.prefix.model.NameGenerationRequest;
import org.sejda.model.exception.TaskException;
import org.sejda.model.task.BaseTask;
import org.sejda.model.task.TaskExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task implementation storing rendered file as output
 * 
 *
 */
public class HtmlToPdfTask extends BaseTask<HtmlToPdfParameters> {

    private static final Logger LOG = LoggerFactory.getLogger(HtmlToPdfTask.class);
    private int totalSteps;
    private MultipleOutputWriter outputWriter;

   
    @Override
    public void before(HtmlToPdfParameters parameters, TaskExecutionContext executionContext) throws TaskException {
        super.before(parameters, executionContext);
        // There is one progress step per converted entry, and this value is the denominator of
        // every stepsCompleted notification.
        totalSteps = parameters.getConverted().size();
        outputWriter = OutputWriters.newMultipleOutputWriter(parameters.getExistingOutputPolicy(), executionContext);
    }

    @Override
    public void execute(HtmlToPdfParameters parameters) throws TaskException {
        // getConverted wraps a ConcurrentHashMap, so entries come in that map's iteration order
        // rather than the order they were added, and file numbers follow that order.
        for (Map.Entry<String,Path> converted : parameters.getConverted().entrySet()) {
            executionContext().assertTaskNotCancelled();
            executionContext().incrementAndGetOutputDocumentsCounter();
            // The counter was just incremented, so the file number is the count so far including
            // this entry, and the generated name combines the prefix with the name derived from
            // the entry's key.
            String outName = NameGenerator.nameGenerator(parameters.getOutputPrefix())
                    .generate(NameGenerationRequest.nameRequest().originalName(getName(converted.getKey())).fileNumber(executionContext().outputDocumentsCounter()));
            outputWriter.addOutput(FileOutput.file(converted.getValue().toFile()).name(outName));
            ApplicationEventsNotifier.notifyEvent(executionContext().notifiableTaskMetadata())
                    .stepsCompleted(executionContext().outputDocumentsCounter()).outOf(totalSteps);
        }
        parameters.getWarnings().forEach(w->{
        	ApplicationEventsNotifier.notifyEvent(executionContext().notifiableTaskMetadata()).taskWarning(w);
        });
        // All files were only queued in the loop, and this visit of the output hands them to the
        // writer in one go.
        parameters.getOutput().accept(outputWriter);
        LOG.debug("Converted documents written to {}", parameters.getOutput());
    }


	private String getName(String key) {
		if(key.toLowerCase().startsWith("http")) {
			String name = key.replaceFirst("^(?i)(http[s]?://www\\.|http[s]?://|www\\.)", "").replaceAll("[^A-Za-z0-9_ -]", "_");
			if(name.length() > 255) {
				name = name.substring(0, 255);
			}
			return name;
		}
		return Paths.get(key).getFileName().toString();
	}
	

    public void after() {
    }
}
