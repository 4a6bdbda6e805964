/*
 * JCommander converter turning the -i and -o option strings into Path values, rejecting blank
 * strings first.
 */
package org.pelvavex.tasksexecutor;

import com.beust.jcommander.IStringConverter;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.pelvavex.tasksexecutor.util.Requires;

/**
 * Converts from String file name to {@link Path}
 */
public class StringToPathParamsConverter implements IStringConverter<Path> {

    @Override
    public Path convert(String value) {
        Requires.requireNotBlank(value, "Cannot convert to Path a blank string");
        return Paths.get(value);
    }

}
