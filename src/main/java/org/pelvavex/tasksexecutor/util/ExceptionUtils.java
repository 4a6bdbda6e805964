package org.pelvavex.tasksexecutor.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Looks into the messages of an exception and of its causes.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return true if any message of the exception or of its causes contains any of the texts
     */
    public static boolean contains(Throwable e, String... texts) {
        // An empty texts array never matches, and null messages are skipped, so an exception
        // without messages gives false.
        return messages(e).anyMatch(m -> Arrays.stream(texts).anyMatch(m::contains));
    }

    /**
     * @return the matcher of the first message of the exception or of its causes where the regex is found
     */
    public static Optional<Matcher> matches(Throwable e, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // find() accepts a match anywhere in a message, and the returned matcher keeps the groups
        // of that match.
        return messages(e).map(pattern::matcher).filter(Matcher::find).findFirst();
    }

    private static Stream<String> messages(Throwable e) {
        // The exception itself comes first, then its causes in order.
        return org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(e).stream().map(Throwable::getMessage)
                .filter(Objects::nonNull);
    }
}
