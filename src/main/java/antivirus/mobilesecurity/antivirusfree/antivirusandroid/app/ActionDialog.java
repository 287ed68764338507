/*
 * An AlertDialog with no behaviour of its own; DialogBuilder fills in its view and buttons and
 * then shows it.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog DialogBuilder shows: a custom view above an OK and a Cancel button.
 */
public class ActionDialog extends AlertDialog {

    public ActionDialog(Context context) {
        super(context);
    }
}
