/*
 * Builds a confirm dialog by applying each setter at once to a single dialog made in the builder's
 * constructor. Message and button text are read from the dialog's context resources, and create
 * returns that same dialog.
 */
package amazon.fluid.app;

import android.content.Context;

/**
 * A confirm dialog: a title, a message and two buttons that call their listeners.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * Shared by every setter and every create call, so a setter used after create still
         * changes the dialog already returned.
         */
        private final AlertDialog mDialog;

        public Builder(Context context) {
            mDialog = new AlertDialog(context);
        }

        public Builder setTitle(int titleId) {
            mDialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mDialog.setMessage(mDialog.getContext().getText(messageId));
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            mDialog.setButton(BUTTON_POSITIVE, mDialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            mDialog.setButton(BUTTON_NEGATIVE, mDialog.getContext().getText(textId), listener);
            return this;
        }

        public AlertDialog create() {
            return mDialog;
        }
    }
}
