/*
 * The callback that ItemClickHelper calls with the tapped row's view and adapter position.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.view.View;

/**
 * Hears a tap on a row of a RecyclerView; position is the row's adapter position.
 */
public interface ItemClickListener {
    void onItemClick(View v, int position);
}
