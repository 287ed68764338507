/*
 * Flattens the fragment's three lists into one list of rows for a PinnedHeaderListView. buildRows
 * puts a header row before each non-empty list, and getView inflates the header or item layout by
 * row kind. configurePinnedHeader titles the pinned header with the section the given position
 * falls in. The fragment's lists are read only in buildRows, which runs at construction and on
 * every notifyDataSetChanged.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail list: the fragment's threats, risks and requested permissions, each non-empty
 * section under its header. The current section's header stays pinned at the top of the list.
 */
public class DetailAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Two view types are declared so the list never hands a header view to an item row or the
     * reverse; that is what lets getView reuse convertView without checking its layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final VirusDetailFragment fragment;
    private final LayoutInflater inflater;
    /**
     * Header rows hold their title's string id (an Integer), item rows their DetailItem.
     */
    private final List<Object> rows = new ArrayList<Object>();

    public DetailAdapter(VirusDetailFragment fragment, Context context,
                         PinnedHeaderListView listView) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        // The pinned header uses the same layout as the section headers, so configurePinnedHeader
        // finds the same title view in it.
        listView.setPinnedHeaderView(inflater.inflate(R.layout.item_virus_detail_header,
                listView, false));
        buildRows();
    }

    private void buildRows() {
        rows.clear();
        addSection(R.string.virus_detail_threats, fragment.threatItems);
        addSection(R.string.virus_detail_risks, fragment.riskItems);
        addSection(R.string.virus_detail_permissions, fragment.permissionItems);
    }

    /**
     * An empty list adds nothing, so it gets no header either. Example: two threats, no risks and
     * one permission give the rows header, threat, threat, header, permission.
     */
    private void addSection(int titleId, List<DetailItem> items) {
        if (!items.isEmpty()) {
            rows.add(titleId);
            rows.addAll(items);
        }
    }

    /**
     * Because the rows are rebuilt first, a caller only needs to change the fragment's lists and
     * then call this.
     */
    @Override
    public void notifyDataSetChanged() {
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever rows are rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so rows can't be tapped or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof Integer) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_virus_detail_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.virus_detail_header_title))
                    .setText((Integer) row);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_virus_detail, parent, false);
        }
        DetailItem item = (DetailItem) row;
        setTextOrHide(convertView.findViewById(R.id.virus_detail_item_name), item.name);
        setTextOrHide(convertView.findViewById(R.id.virus_detail_item_description),
                item.description);
        return convertView;
    }

    /**
     * Empty or null text hides the view with GONE, so it takes no space in the row.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isSectionHeader(int position) {
        return rows.get(position) instanceof Integer;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        // Walks back to the nearest header. Row 0 is always a header whenever there are rows, so
        // the walk always ends on one. Example: with rows header, threat, threat, header, risk,
        // position 4 stops at 3 and shows the risks title.
        int i = position;
        while (i > 0 && !isSectionHeader(i)) {
            i--;
        }
        ((TextView) header.findViewById(R.id.virus_detail_header_title))
                .setText((Integer) rows.get(i));
    }
}
