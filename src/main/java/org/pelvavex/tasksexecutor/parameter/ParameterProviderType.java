/*
 * Identifies the task kind a provider builds; each provider's type() returns one of these
 * constants.
 */
package org.pelvavex.tasksexecutor.parameter;

public enum ParameterProviderType {
    ALTERNATE_MIX, CROP, EXTRACT_PAGES, DELETE_PAGES, SPLIT_BY_TEXT, SPLIT_BY_SIZE, SPLIT_BY_BOOKMARKS, SPLIT, MERGE, COMBINE_REORDER,
    EXTRACT_TEXT, REPAIR, GRAYSCALE, DECRYPT, ENCRYPT, ROTATE, HTML_TO_PDF
}
