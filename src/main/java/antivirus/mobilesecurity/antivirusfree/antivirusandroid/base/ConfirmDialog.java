/*
 * Wraps each view listener in a DialogInterface listener for AlertDialog's own buttons, so even a
 * null listener leaves the tap closing the dialog. show recolours the confirm button once the
 * dialog's buttons exist.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;

/**
 * A dialog with a title, a message, a confirm and a cancel button. A button runs its listener,
 * then dismisses the dialog.
 */
public class ConfirmDialog extends AlertDialog {

    /**
     * Style 1 draws the confirm button in the warning colour; any other keeps the theme's.
     */
    private int confirmStyle;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setConfirmButton(int textId, View.OnClickListener listener, int style) {
        confirmStyle = style;
        setButton(BUTTON_POSITIVE, getContext().getText(textId), toDialogListener(listener));
    }

    public void setCancelButton(int textId, View.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getText(textId), toDialogListener(listener));
    }

    private DialogInterface.OnClickListener toDialogListener(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The listener receives the tapped Button view, looked up by the which code
                    // the dialog reports.
                    listener.onClick(getButton(which));
                }
            }
        };
    }

    @Override
    public void show() {
        super.show();
        // The buttons exist only after super.show has created the dialog, so the colour is set
        // here, on every show.
        if (confirmStyle == 1) {
            getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(),
                    R.color.antivirus_suggestion_malicious));
        }
    }
}
