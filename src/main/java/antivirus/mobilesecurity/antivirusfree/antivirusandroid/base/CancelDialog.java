/*
 * Gives an AlertDialog buttons whose taps reach view listeners. Each setter creates its button
 * with no dialog listener and remembers the view listener and the emphasis. onCreate, which runs
 * on the first show, puts these on the real Button views. Both setters must run before the first
 * show, because onCreate binds both buttons.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * A dialog with a title, a message and two buttons. A button only runs its listener: it does not
 * dismiss the dialog by itself. An emphasized button's text is bold.
 */
public class CancelDialog extends AlertDialog {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private boolean positiveEmphasized;
    private boolean negativeEmphasized;

    public CancelDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener, boolean emphasized) {
        // The null listener only makes the dialog create the button; the tap is handled by the
        // view listener bound in onCreate.
        setButton(BUTTON_POSITIVE, getContext().getText(textId), (DialogInterface.OnClickListener) null);
        positiveListener = listener;
        positiveEmphasized = emphasized;
    }

    public void setNegativeButton(int textId, View.OnClickListener listener, boolean emphasized) {
        setButton(BUTTON_NEGATIVE, getContext().getText(textId), (DialogInterface.OnClickListener) null);
        negativeListener = listener;
        negativeEmphasized = emphasized;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist once the dialog is created; their own click handler would dismiss.
        bind(getButton(BUTTON_POSITIVE), positiveListener, positiveEmphasized);
        bind(getButton(BUTTON_NEGATIVE), negativeListener, negativeEmphasized);
    }

    private static void bind(Button button, View.OnClickListener listener, boolean emphasized) {
        // With a null listener the button does nothing when tapped, and the dialog stays open
        // until the caller dismisses it.
        button.setOnClickListener(listener);
        // A null typeface with a style picks the default font family in bold or normal.
        button.setTypeface(null, emphasized ? Typeface.BOLD : Typeface.NORMAL);
    }
}
