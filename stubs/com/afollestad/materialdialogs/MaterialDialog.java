/*
 * Stand-in for material-dialogs' com.afollestad.materialdialogs.MaterialDialog (0.9.x Builder
 * API). This is a stand-in: own code written from the app's callers, not copied or recalled from
 * the library's source. It is a small Builder over AndroidX's AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title, a message and up to three buttons. Each button dismisses the dialog
 * and then calls its callback, if one was set.
 */
public class MaterialDialog {

    private final AlertDialog dialog;

    private MaterialDialog(Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context);
        if (builder.title != null) {
            alert.setTitle(builder.title);
        }
        if (builder.content != null) {
            alert.setMessage(builder.content);
        }
        alert.setCancelable(builder.cancelable);
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText,
                    listener(builder.onPositive, DialogAction.POSITIVE));
        }
        if (builder.neutralText != null) {
            alert.setNeutralButton(builder.neutralText,
                    listener(builder.onNeutral, DialogAction.NEUTRAL));
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText,
                    listener(builder.onNegative, DialogAction.NEGATIVE));
        }
        dialog = alert.create();
    }

    private DialogInterface.OnClickListener listener(final SingleButtonCallback callback,
                                                     final DialogAction action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The AlertDialog has already dismissed itself when a button is pressed.
                if (callback != null) {
                    // The library calls the callback first and dismisses afterwards, and only when
                    // autoDismiss is on; this stub always dismisses first.
                    callback.onClick(MaterialDialog.this, action);
                }
            }
        };
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Called when a button of a dialog is pressed.
     */
    public interface SingleButtonCallback {

        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * Collects a dialog's texts and callbacks; {@link #build()} makes the dialog.
     */
    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence neutralText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNeutral;
        private SingleButtonCallback onNegative;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * Whether back and a touch outside close the dialog; true by default.
         */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder neutralText(CharSequence neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
