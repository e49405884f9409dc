/*
 * Gives the text's line limit for a snackbar type; MULTI_LINE allows four lines.
 */
package com.galvano.platform.common.permission.snackbar.enums;

/**
 * How many lines the snackbar text may take before it is cut.
 */
public enum SnackbarType {
    MULTI_LINE(4);

    private final int mMaxLines;

    SnackbarType(int maxLines) {
        mMaxLines = maxLines;
    }

    public int getMaxLines() {
        return mMaxLines;
    }
}
