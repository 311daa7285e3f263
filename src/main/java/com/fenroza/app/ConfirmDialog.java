/*
 * Callback holder whose onConfirm runs when ConfirmClickListener handles a tap.
 */
package com.fenroza.app;

public abstract class ConfirmDialog {
    public abstract void onConfirm();
}
