/*
 * Shows scan results in a RecyclerView. The constructor flattens groups 1 and 2 into one list. The
 * bind step fills each row from its VirusModel and wires the row's check box to the model's
 * selection flag, and removeItem takes rows out. getItem and removeItem use the same flat
 * positions that the list reports.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The results list: the rows of group 1 (malware) first, then those of group 2 (risks). The rows
 * are copied when the adapter is made, so later edits of the groups do not move them.
 */
public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ItemViewHolder> {

    /**
     * The flattened rows; an index here is the list's adapter position.
     */
    private final List<VirusModel> items = new ArrayList<>();

    public ScanResultAdapter(SparseArrayCompat<ArrayList<VirusModel>> groups) {
        // Only keys 1 and 2 are read, in that order; a missing group is skipped and any other key
        // is ignored. Example: two models in group 1 and three in group 2 give positions 0 and 1
        // for malware and 2 to 4 for risks.
        for (int key = 1; key <= 2; key++) {
            ArrayList<VirusModel> group = groups.get(key);
            if (group != null) {
                items.addAll(group);
            }
        }
    }

    public VirusModel getItem(int position) {
        return items.get(position);
    }

    /**
     * The position must lie within the list, or ArrayList.remove throws. With animate true, only
     * the one removal is announced, so the rows below slide up; otherwise the whole list is
     * redrawn. Example: removing position 1 of five rows moves the rows at 2 to 4 to positions 1
     * to 3.
     */
    public void removeItem(int position, boolean animate) {
        items.remove(position);
        if (animate) {
            notifyItemRemoved(position);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.antivirus_result_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final VirusModel model = items.get(position);
        // A model with no icon shows its secondary icon instead.
        holder.icon.setImageDrawable(model.getIcon() != null ? model.getIcon() : model.getSecondaryIcon());
        holder.title.setText(model.getTitle());
        holder.description.setText(model.getDescription());
        holder.status.setText(model.getStatus());
        // The listener is cleared first, so setting the bound value does not reach the old model.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(model.isSelected());
        // The listener captures this row's model, so ticking the box always updates the model the
        // row is showing.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setSelected(isChecked);
            }
        });
    }

    /**
     * Holds the row's views, found once when the row is inflated, so binding does not search the
     * view tree again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final TextView status;
        final CheckBox check;

        ItemViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.result_item_icon);
            title = view.findViewById(R.id.result_item_title);
            description = view.findViewById(R.id.result_item_description);
            status = view.findViewById(R.id.result_item_status);
            check = view.findViewById(R.id.result_item_check);
        }
    }
}
