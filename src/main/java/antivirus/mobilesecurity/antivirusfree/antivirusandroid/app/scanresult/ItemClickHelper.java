/*
 * Makes RecyclerView rows clickable without any work in the adapter. One shared click listener is
 * put on each row view when it is attached to the window and removed when it is detached. On a
 * click, the listener looks up the row's adapter position and passes it on.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every row the list attaches a click listener that reports the row's adapter position.
 */
public class ItemClickHelper {

    public static void attach(final RecyclerView recyclerView, final ItemClickListener listener) {
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position reflects the adapter's latest changes, so it indexes the
                // adapter's data directly.
                int position = recyclerView.getChildAdapterPosition(v);
                // A row that is being removed has no position any more.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            }
        };
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }
}
