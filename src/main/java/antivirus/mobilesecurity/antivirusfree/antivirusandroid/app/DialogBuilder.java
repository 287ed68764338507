/*
 * Chain-builds one ActionDialog: the constructor makes the dialog, each setter configures it
 * directly, and show displays it. Because the setters write straight into the dialog, every setter
 * call must come before show to be in place when the dialog appears.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds and shows an ActionDialog.
 */
public class DialogBuilder {

    /**
     * Each builder owns exactly one dialog, so calling show twice shows the same dialog.
     */
    private final ActionDialog dialog;

    public DialogBuilder(Context context) {
        dialog = new ActionDialog(context);
    }

    /**
     * The view fills the dialog's body, inset by the given pixels.
     */
    public DialogBuilder setCustomView(View view, int left, int top, int right, int bottom) {
        dialog.setView(view, left, top, right, bottom);
        return this;
    }

    /**
     * The label is a string resource id, resolved through the dialog's context.
     */
    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
        return this;
    }

    public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(listener);
        return this;
    }

    /**
     * The dialog is returned so the caller can dismiss it later.
     */
    public ActionDialog show() {
        dialog.show();
        return dialog;
    }
}
