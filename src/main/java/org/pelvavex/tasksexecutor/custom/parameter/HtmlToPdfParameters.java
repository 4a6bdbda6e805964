package org.pelvavex.tasksexecutor.custom.parameter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.sejda.model.output.SingleOrMultipleTaskOutput;
import org.sejda.model.parameter.base.AbstractParameters;
import org.sejda.model.parameter.base.SingleOrMultipleOutputTaskParameters;
import org.sejda.model.validation.constraint.NotEmpty;

/**
 * Parameters for storing HTML inputs already rendered to local files; each entry maps an input
 * address to its rendered file and becomes one output document.
 */
public class HtmlToPdfParameters extends AbstractParameters
        implements SingleOrMultipleOutputTaskParameters {

    @Valid
    @NotNull
    private SingleOrMultipleTaskOutput output;
    @NotEmpty
    private Map<String,Path> converted = new ConcurrentHashMap<>();
    /**
     * Starts empty rather than null so name generation always receives a string.
     */
    private String prefix = "";
    private List<String> warnings = new ArrayList<>();

    @Override
    public SingleOrMultipleTaskOutput getOutput() {
        return output;
    }

    @Override
    public void setOutput(SingleOrMultipleTaskOutput output) {
        this.output = output;
    }

    /**
     * @return the prefix to use for the output files
     */
	public String getOutputPrefix() {
		return prefix;
	}

    /**
     * Sets the prefix to use for the output files
     * @param prefix
     */
	public void setOutputPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Adds a map between a input address (URL or file path)
	 * and a local file path, intended as render of the input
	 * @param origin
	 * @param converted
	 *      a local readable path
	 * @return the path previously mapped to the origin, if any
	 */
	public Path addConverted(String origin,Path converted) {
		// Blank origins, null paths and unreadable files are silently ignored and return null, the
		// same as a first insertion, so callers cannot tell a rejected entry from a new one.
		if(StringUtils.isNotBlank(origin) && Objects.nonNull(converted) && Files.isReadable(converted)) {
			return this.converted.put(origin, converted);
		}
		return null;
	
	}
	
	/**
	 * Adds a warning
	 */
	public boolean addWarning(String warning) {
		// Blank warnings are dropped; duplicates are kept, in insertion order.
		if(StringUtils.isNotBlank(warning)) {
			return warnings.add(warning);
		}
		return false;
	}

	public Map<String, Path> getConverted() {
		// Read-only views, so entries can only be added through the checked add methods.
		return Collections.unmodifiableMap(converted);
	}
	
	public List<String> getWarnings() {
		return Collections.unmodifiableList(warnings);
	}

    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(output).append(converted)
                .append(prefix).append(warnings).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HtmlToPdfParameters)) {
            return false;
        }
        HtmlToPdfParameters parameter = (HtmlToPdfParameters) other;
        // The inherited state, output, conversions, prefix and warnings all take part, matching
        // the fields used in hashCode.
        return new EqualsBuilder().appendSuper(super.equals(other)).append(output, parameter.output)
                .append(converted, parameter.converted).append(prefix, parameter.prefix)
                .append(warnings, parameter.warnings).isEquals();
    }
}
