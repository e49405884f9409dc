/*
 * Callback for the action button, receiving the snackbar whose button was tapped.
 */
package com.galvano.platform.common.permission.snackbar.listeners;

import com.galvano.platform.common.permission.snackbar.Snackbar;

/**
 * Called when the snackbar's action button is tapped; the snackbar is dismissed right after.
 */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
