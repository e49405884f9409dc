/*
 * Four life-cycle callbacks, each passed the snackbar the event belongs to.
 */
package com.galvano.platform.common.permission.snackbar.listeners;

import com.galvano.platform.common.permission.snackbar.Snackbar;

/**
 * Snackbar life cycle: onShow when it is added, onShown once it is on screen, onDismiss when it
 * starts to go away and onDismissed once it is removed.
 */
public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
