/*
 * Holds the mutable outcome of one task: its lifecycle status, the output file on success, or a
 * failure message, stack and flags. processing, complete and the fail methods each set the status
 * and return this, so calls can be chained. fail turns any throwable into a localized message by
 * testing a fixed sequence of cases, and the first one that matches wins. Warnings are collected
 * alongside the status and are not cleared by any status change.
 */
package org.pelvavex.tasksexecutor.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.exception.UpgradeRequiredException;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.sejda.conversion.exception.ConversionException;
import org.sejda.model.exception.InvalidTaskParametersException;
import org.sejda.model.exception.TaskOutputVisitException;
import org.sejda.sambox.pdmodel.PageNotFoundException;

/**
 * Stores the result of a task
 * 
 *
 */
public class TaskResult {

    /**
     * Every new result starts QUEUED, and only the methods below move it to PROCESSING, COMPLETED
     * or FAILED.
     */
    private TaskStatus status = TaskStatus.QUEUED;
    private boolean timedout;
    private boolean upgradeRequired;
    private String failureReason;
    private String failureStack;
    /**
     * A LinkedHashSet keeps warnings in first-added order and drops repeats, so adding the same
     * text twice stores it once.
     */
    private Set<String> warnings = new LinkedHashSet<>();
    private File taskOutput;

    public TaskStatus getStatus() {
        return status;
    }

    public boolean isTimedout() {
        return timedout;
    }

    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getFailureStack() {
        return failureStack;
    }

    /**
     * This returns the set itself rather than a copy, so callers see, and can change, the live
     * warnings.
     */
    public Set<String> getWarnings() {
        return warnings;
    }

    public File getTaskOutput() {
        return taskOutput;
    }

    public TaskResult processing() {
        status = TaskStatus.PROCESSING;
        return this;
    }

    /**
     * Null, empty or whitespace-only warnings are ignored.
     */
    public void addWarning(String warning) {
        if (StringUtils.isNotBlank(warning)) {
            warnings.add(warning);
        }
    }

    /**
     * Only status and output change here, and any failure fields set earlier stay as they were.
     */
    public TaskResult complete(File output) {
        status = TaskStatus.COMPLETED;
        this.taskOutput = output;
        return this;
    }

    /**
     * A null throwable is allowed and leaves the stack null while the reason is still recorded.
     */
    public TaskResult failWithKnownReason(String reason, Throwable e) {
        status = TaskStatus.FAILED;
        this.failureReason = reason;
        this.failureStack = Optional.ofNullable(e).map(ExceptionUtils::getStackTrace).orElse(null);
        return this;
    }

    /**
     * The message is read from e before the Optional is reached, so e must be non-null here; the
     * reason is the exception's own message, not a localized one.
     */
    public TaskResult failWithKnownReason(Throwable e) {
        status = TaskStatus.FAILED;
        this.failureReason = e.getMessage();
        this.failureStack = Optional.ofNullable(e).map(ExceptionUtils::getStackTrace).orElse(null);
        return this;
    }

    /**
     * This is the fallback when fail recognises nothing; it records a generic localized message
     * plus the full stack.
     */
    public TaskResult failWithUnknownReason(Throwable e) {
        return failWithKnownReason(I18n.localize("The task has ended unexpectedly, please report this bug"), e);
    }

    /**
     * This sets the upgradeRequired flag and takes the exception's message, but records no stack
     * trace.
     */
    public TaskResult failWithUpgradeRequired(UpgradeRequiredException e) {
        status = TaskStatus.FAILED;
        this.failureReason = e.getMessage();
        this.upgradeRequired = true;
        return this;
    }

    /**
     * The order of the checks decides the message. For example, a TaskExecutionFailure whose text
     * mentions "No space left on device" still reports its own message, because its type check
     * comes before the disk-space phrase check.
     */
    public TaskResult fail(Throwable e) {
        if (e instanceof UpgradeRequiredException) {
            return failWithUpgradeRequired((UpgradeRequiredException) e);
        }
        if (e instanceof TaskExecutionFailure || e instanceof ConversionException) {
            return failWithKnownReason(e);
        }
        // The message gives the page number and only the file name of the source. Page 3 of source
        // path "/tmp/in/a.pdf" gives "Unable to read page 3 of a.pdf", because localize returns
        // the pattern and String.format fills it.
        if (e instanceof PageNotFoundException) {
            PageNotFoundException pnf = (PageNotFoundException)e;
            return failWithKnownReason(
                    String.format(I18n.localize("Unable to read page %d of %s"), pnf.getPage(), Paths.get(pnf.getSourcePath()).getFileName()),
                    e);
        }
        // Only the immediate cause is inspected; a PageNotFoundException nested deeper is not
        // matched here.
        if (e.getCause() instanceof PageNotFoundException) {
	            PageNotFoundException pnf = (PageNotFoundException)e.getCause();
	            return failWithKnownReason(
	                    String.format(I18n.localize("Unable to read page %d of %s"), pnf.getPage(), Paths.get(pnf.getSourcePath()).getFileName()),
	                    e);
	        }
        if (e instanceof TimeoutException) {
            return failWithKnownReason(I18n.localize("Task took too long to process"), e);
        }
        if (e instanceof OutOfMemoryError) {
            return failWithKnownReason(I18n.localize("Out of memory"), e);
        }
        if (e instanceof FileNotFoundException) {
            return failWithKnownReason(String.format(I18n.localize("File not found: %s"), e.getMessage()), e);
        }
        // The path shown comes from the cause's message, while the stored stack is that of the
        // outer exception.
        if (e.getCause() instanceof FileNotFoundException) {
            return failWithKnownReason(
                    String.format(I18n.localize("File not found: %s"), e.getCause().getMessage()), e);
        }
        // These phrase checks rely on the project helper to decide whether e's text contains any
        // listed phrase, and the first group that matches picks a fixed localized message.
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"no page number given", "No page has been selected")) {
                return failWithKnownReason(I18n.localize("No matching pages found, please correct your input and try again"), e);
        }
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"PDF header signature not found", "Error: End-of-File, expected",
                    "Catalog cannot be found", "Unable to find expected file header", "root cannot be null",
                    "Expected line but was end of file")) {
                return failWithKnownReason(I18n.localize("Unable to read PDF file"), e);
        }    
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"Unknown encryption type", "Illegal key size",
                    "No security handler for filter", "Security Provider Not Found")) {
                return failWithKnownReason(I18n.localize("Unsupported encryption"), e);
        }
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"There is not enough space on the disk",
                "No space left on device")) {
            return failWithKnownReason(I18n.localize("There is not enough space on the disk"), e);
        }
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"Unable to repair and recover any page from")) {
            return failWithKnownReason(I18n.localize("Unable to recover any page"), e);
        }
        if (org.pelvavex.tasksexecutor.util.ExceptionUtils.contains(e,"Could not extract PDF contents", "No text could be extracted")) {
            return failWithKnownReason(I18n.localize("No text found (scanned PDF files not supported)"), e);
        }
        // This covers only the destination-exists text. An InvalidTaskParametersException with any
        // other message gets null here and falls through to the pattern chain below.
        if (e instanceof InvalidTaskParametersException) {
            TaskResult newResult = org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e, "File destination already exists: (.+)")
                    .map(m -> String.format(I18n.localize("Unable to overwrite existing file %s"), m.group(1)))
                    .map(m -> failWithKnownReason(m, e)).orElse(null);
            if (Objects.nonNull(newResult)) {
                return newResult;
            }
        }

        // Each Optional.or runs only if every earlier pattern failed, and the regex group chosen
        // selects the path or numbers shown. "The page 7 was requested but the document has only 5
        // pages" yields "Page 7 was requested but the document has only 5 pages", while for the
        // access-denied pattern group 1 is everything before " (Access is denied)".
        TaskResult newResult = org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e, "Image type not supported (.+)$")
                .map(m -> String.format(I18n.localize("Unsupported image: %s"), m.group(1)))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "(.*)An error occurred creating PDImageXObject from file source: (.+)$")
                        .map(m -> String.format(I18n.localize("Unsupported image: %s"), m.group(2))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e, "(.+) \\(Access is denied\\)")
                        .map(m -> String.format(I18n.localize("Access denied to %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e, "(.+) \\(Operation not permitted\\)")
                        .map(m -> String.format(I18n.localize("Access denied to %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "Unable to write (.+) to the already existing file destination (.+). \\(policy is FAIL\\)")
                        .map(m -> String.format(I18n.localize("Unable to overwrite existing file %s"), m.group(2))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "(.+)\\: The process cannot access the file because it is being used by another process")
                        .map(m -> String.format(I18n.localize("Access denied to %s (in use by another process)"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "A not null File instance that isFile is expected. Path: (.+)")
                        .map(m -> String.format(I18n.localize("File not found: %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "A not null directory instance is expected. Path: (.+)")
                        .map(m -> String.format(I18n.localize("Directory not found: %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "Destination '(.+)' directory cannot be created")
                        .map(m -> String.format(I18n.localize("Destination directory cannot be created: %s"),
                                m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "Wrong output destination (.+), must be a directory")
                        .map(m -> String.format(I18n.localize("Destination must be a directory: %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "Wrong output destination (.+), must be a file")
                        .map(m -> String.format(I18n.localize("Destination must be a file: %s"), m.group(1))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "The page (\\d+) was requested but the document has only (\\d+) pages")
                        .map(m -> String.format(
                                I18n.localize("Page %s was requested but the document has only %s pages"),
                                m.group(1), m.group(2))))
                .or(() -> org.pelvavex.tasksexecutor.util.ExceptionUtils.matches(e,
                        "Unable to open '(.+)' due to a wrong password")
                        .map(m -> String.format(I18n.localize("Invalid password for %s"), m.group(1))))
                .map(m -> failWithKnownReason(m, e)).orElse(null);
        // A null result means none of the patterns matched, so classification continues.
        if (Objects.nonNull(newResult)) {
            return newResult;
        }
        // The file named is the one carried by the exception, not text parsed from the message.
        if (e instanceof FileAlreadyExistsException) {
            return failWithKnownReason(
                    String.format(I18n.localize("Could not overwrite file: %s"), ((FileAlreadyExistsException) e).getFile()),
                    e);
        }
        if(e.getCause() instanceof FileAlreadyExistsException) {
        	 return failWithKnownReason(
                     String.format(I18n.localize("Could not overwrite file: %s"), ((FileAlreadyExistsException) e.getCause()).getFile()),
                     e);
        }
        // Both conditions must hold, and then the cause's message is used as it is, without
        // localization.
        if (e instanceof TaskOutputVisitException && e.getCause() instanceof FileSystemException) {
            return failWithKnownReason(e.getCause().getMessage(), e);
        }
        // Anything unrecognised ends as FAILED with the generic bug message and the full stack.
        return failWithUnknownReason(e);
    }

    @Override
    public String toString() {
        // The reflection-based output lists every field, including warnings and the stack text,
        // without the class name.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.NO_CLASS_NAME_STYLE);
    }

}
