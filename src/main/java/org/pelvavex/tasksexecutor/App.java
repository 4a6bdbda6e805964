/*
 * Command-line entry point that reads a JSON task description from the -i file, runs it as a Sejda
 * task and writes a JSON TaskResult to the -o file. main fills the in/out fields through
 * JCommander and calls run. run reads the JSON, sets the locale, builds the task parameters,
 * checks plan limits, registers listeners and hands off to TaskExecutionController. The single
 * result field is updated by listeners here and in the controller, and writeResult serializes it
 * on completion or failure. Parameter, IO and uncaught exceptions record the failure and exit with
 * status 1, while a failed-task event only records it and writes it out.
 */
package org.pelvavex.tasksexecutor;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.model.TaskResult;
import org.pelvavex.tasksexecutor.parameter.DefaultTaskParametersProvider;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.core.Sejda;
import org.sejda.core.notification.context.GlobalNotificationContext;
import org.sejda.core.service.DefaultTaskExecutionService;
import org.sejda.model.notification.event.TaskExecutionCompletedEvent;
import org.sejda.model.notification.event.TaskExecutionFailedEvent;
import org.sejda.model.parameter.base.TaskParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main tasks executor app
 */
public class App {
    private static Logger LOG = LoggerFactory.getLogger(App.class);

    /**
     * Required, so a missing -i makes parse throw ParameterException, which main sends to
     * failAndExit; the converter rejects blank values.
     */
    @Parameter(names = "-i", description = "Input file", converter = StringToPathParamsConverter.class, required = true)
    private Path in;

    /**
     * Destination of the result JSON; while this is still null, for example when parsing failed,
     * failures are printed to stderr instead.
     */
    @Parameter(names = "-o", description = "Output file", converter = StringToPathParamsConverter.class, required = true)
    private Path out;

    /**
     * One result instance is shared by the listeners in this class and in TaskExecutionController,
     * and writeResult serializes it as it stands.
     */
    private TaskResult result = new TaskResult();
    private TaskExecutionController executionController = new TaskExecutionController(new DefaultTaskExecutionService());
    /**
     * Numeric values for enums in the input are rejected, the result is pretty-printed, and null
     * or empty Optional fields are left out of it; PlanLimitsEnforcer reuses this mapper to parse
     * license tokens.
     */
    private ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true)
            .configure(SerializationFeature.INDENT_OUTPUT, true).setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
    private DefaultTaskParametersProvider parametersProvider = new DefaultTaskParametersProvider();
    private PlanLimitsEnforcer limits = new PlanLimitsEnforcer(mapper);

    public App() {
        // Only an IOException is caught here, so trouble reading the version only logs a warning
        // and construction goes on.
        try (InputStream stream = this.getClass().getResourceAsStream("/tasksexecutor.properties")) {
            Properties props = new Properties();
            props.load(stream);
            LOG.info("Tasks Executor ver. {}", props.getProperty("tasksexecutor.version"));
        } catch (IOException e) {
            LOG.warn("Unable to get version information", e);
        }
    }

    /**
     * entry point
     * 
     * @param argv
     */
    public static void main(String... argv) {
        // Prefixes the library-wide creator string before any task is built or run.
        Sejda.CREATOR = "PelvaVex Visual - "+Sejda.CREATOR;
        App main = new App();
        // Registered before argument parsing so an exception thrown on any thread, not only this
        // one, also records a failure and exits.
        main.registerDefaultUncaughtExceptionHandler();
        try {
            // Fills the annotated in/out fields and throws ParameterException for a missing or
            // invalid option.
            JCommander.newBuilder().addObject(main).build().parse(argv);
            main.run();
        } catch (IOException | ParameterException e) {
            main.failAndExit(e);
        }
    }

    /**
     * Validate and runs the task
     * 
     * @throws IOException
     */
    public void run() throws IOException {
        // Registered again so that calling run directly, without main, still gets the handler.
        registerDefaultUncaughtExceptionHandler();
        // failAndExit(String) ends the JVM, so the lines below run only for a readable file.
        if (!Files.isReadable(in)) {
            failAndExit(String.format("Cannot read task input parameters file: %s", in.getFileName()));
        }
        // The LocalTimeOffsetSupplier constructor starts its inner supplier asynchronously, so the
        // time lookup can proceed while the JSON is parsed.
        limits.setOffsetProvider(new LocalTimeOffsetSupplier(new NTPOffsetSupplier()));
        JsonNode root = mapper.readTree(Files.newInputStream(in));
        // Set before the parameters are built and the limits checked, so their localized messages
        // use it; defaults to "en".
        I18n.setLocale(JsonUtils.stringOption(root, "locale", "en"));
        TaskParameters params = parametersProvider.provide(root);
        // An exception here stops run before any listener is registered or the task starts.
        limits.assertCanExecute(params, root);
        // Listeners are added before execute so the events published during execution reach them.
        registerListeners(params);
        executionController.execute(params, result);
    }

    private void registerDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            failAndExit(e);
        });
    }

    /**
     * The completion listener picks the reported output: none gives the configured destination,
     * one file gives that file, and several, such as three split files, give the parent folder of
     * the first.
     */
    private void registerListeners(TaskParameters params) {
        GlobalNotificationContext.getContext().addListener(TaskExecutionFailedEvent.class, event -> {
            failExecution(event.getFailingCause());
        });
        GlobalNotificationContext.getContext().addListener(TaskExecutionCompletedEvent.class, event -> {
            List<File> output = event.getNotifiableTaskMetadata().taskOutput();
            if (output.isEmpty()) {
                // if the task didn't produce anything its cumbersome to get and understand the destination conflict resolution
                // policy and what did happen with it. In this scenario, we just assume the user want the result to go
                // directly under the output directory provided
                result.complete(params.getOutput().getDestination());
            } else if (output.size() == 1) {
                // it some files where generated we use that as output providing a result despite the instance used as output
                // parameter. 
                result.complete(output.get(0));
            } else {
                // if the task generated more than one outputs, typically more files, we transform the result into a folder
                // this is the generic scenario of split or burst in general. 
                result.complete(output.get(0).getParentFile());
            }
            // Written only on completion here; failures are written through failExecution.
            writeResult();
        });
    }

    /**
     * Marks the result failed and writes it, or prints the stack trace when no output path is
     * known.
     */
    private void failExecution(Throwable e) {
        result.fail(e);
        if (Objects.nonNull(out)) {
            writeResult();
        } else {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Anything thrown while recording the failure is only printed, and finally makes sure the JVM
     * exits with status 1 in every case.
     */
    private void failAndExit(Throwable e) {
        try {
            failExecution(e);
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
        } finally {
            System.exit(1);
        }
    }

    /**
     * For failures with a readable message and no exception, such as an unreadable input file.
     */
    private void failAndExit(String message) {
        result.failWithKnownReason(message, null);
        if (Objects.nonNull(out)) {
            writeResult();
        }
        System.exit(1);
    }

    /**
     * Creates or overwrites the output file; when that fails the result is logged so its content
     * is still visible.
     */
    private void writeResult() {
        try (BufferedWriter writer = Files.newBufferedWriter(out)) {
            LOG.debug("Writing result to file {}, execution status: {}", out, result.getStatus());
            mapper.writeValue(writer, result);
        } catch (IOException e) {
            LOG.error("Unable to write output file", e);
            LOG.error("Result was: {}", result);
        }
    }

}
