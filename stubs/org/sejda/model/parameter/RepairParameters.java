/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;

/**
 * Parameters of a task rewriting PDF files read by a recovering parser.
 */
public class RepairParameters extends MultiplePdfSourceMultipleOutputParameters {
}
