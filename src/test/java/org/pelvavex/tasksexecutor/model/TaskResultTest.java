/*
 * Checks how TaskResult.fail turns an exception into a FAILED result with a reason for the user.
 * Upgrade-required failures are flagged, and user-facing messages are kept as they are. Known
 * library messages, also when found in a cause, are rewritten into shorter or localized text.
 * Anything else gets a generic bug message, with the stack kept.
 */
package org.pelvavex.tasksexecutor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.pelvavex.tasksexecutor.exception.UpgradeRequiredException;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.sejda.conversion.exception.ConversionException;
import org.sejda.model.exception.InvalidTaskParametersException;
import org.sejda.model.exception.TaskException;

class TaskResultTest {

    /**
     * Fails a fresh result with e, checks that the status is FAILED and returns the reason text.
     */
    private static String reason(Throwable e) {
        TaskResult result = new TaskResult().fail(e);
        assertEquals(TaskStatus.FAILED, result.getStatus());
        return result.getFailureReason();
    }

    @Test
    void upgradeRequired() {
        TaskResult result = new TaskResult().fail(new UpgradeRequiredException("Your license key has expired"));
        assertTrue(result.isUpgradeRequired());
        assertEquals("Your license key has expired", result.getFailureReason());
        // The flag comes from UpgradeRequiredException. A ConversionException fails without it.
        assertFalse(new TaskResult().fail(new ConversionException("bad")).isUpgradeRequired());
    }

    @Test
    void messagesForTheUserAreKept() {
        assertEquals("Unable to parse page range 'x'", reason(new ConversionException("Unable to parse page range 'x'")));
    }

    @Test
    void libraryMessagesAreFoundInTheCauses() {
        // Here the recognised IOException is the cause, not the thrown exception, so the lookup
        // has to walk the causes. The wrong-password case is two TaskExceptions deep and still
        // keeps the file name a.pdf.
        assertEquals("Unable to read PDF file",
                reason(new TaskException("Failed", new IOException("PDF header signature not found"))));
        assertEquals("Invalid password for a.pdf",
                reason(new TaskException("Failed", new TaskException("Unable to open 'a.pdf' due to a wrong password."))));
        assertEquals("Page 5 was requested but the document has only 3 pages",
                reason(new TaskException("The page 5 was requested but the document has only 3 pages")));
        assertEquals("Unable to overwrite existing file /tmp/x.pdf", reason(new InvalidTaskParametersException(
                "Input parameters are not valid: (output=/tmp/x.pdf) File destination already exists: /tmp/x.pdf", null)));
    }

    @Test
    void localizedMessages() {
        // The locale is global state, so the finally block resets it to en. Without that reset,
        // later tests would see French messages.
        try {
            I18n.setLocale("fr");
            assertEquals("Fichier introuvable : /tmp/x.pdf", reason(new FileNotFoundException("/tmp/x.pdf")));
            assertEquals("Impossible d'écraser le fichier existant /tmp/x.pdf", reason(new TaskException(
                    "Unable to write a to the already existing file destination /tmp/x.pdf. (policy is FAIL)")));
        } finally {
            I18n.setLocale("en");
        }
    }

    @Test
    void unknownFailure() {
        TaskResult result = new TaskResult().fail(new IllegalStateException("boom"));
        assertEquals("The task has ended unexpectedly, please report this bug", result.getFailureReason());
        // The generic reason hides "boom", but the stack text still carries it.
        assertTrue(result.getFailureStack().contains("boom"));
    }
}
