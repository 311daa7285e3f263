package com.fenroza.app;

/**
 * Same deferred show as InAppMessageManager$1, with the same catch-and-log of any failure.
 */
public final class InAppMessageManager$2 implements Runnable {
    final InAppMessageManager manager;
    final InlineUiConfig config;

    public InAppMessageManager$2(InAppMessageManager inAppMessageManager, InlineUiConfig inlineUiConfig) {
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
