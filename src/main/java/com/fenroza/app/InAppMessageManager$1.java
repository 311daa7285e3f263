package com.fenroza.app;

/**
 * Deferred show. Any exception from showMessage is logged, never rethrown to the thread running
 * it.
 */
public final class InAppMessageManager$1 implements Runnable {
    final InAppMessageManager manager;
    final InlineUiConfig config;

    public InAppMessageManager$1(InAppMessageManager inAppMessageManager, InlineUiConfig inlineUiConfig) {
        this.manager = inAppMessageManager;
        this.config = inlineUiConfig;
    }

    @Override
    public final void run() {
        try {
            InAppMessageManager.showMessage(this.manager, this.config);
        } catch (Exception e) {
            ApxController.getInstance().logError("IN_LINE_SHOWN_FAILED", e);
        }
    }
}
