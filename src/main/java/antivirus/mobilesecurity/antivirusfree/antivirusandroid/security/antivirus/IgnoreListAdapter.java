/*
 * Backs the ignore list screen, binding each trusted app to a row with its name, an icon from the
 * activity's appIcons map and a restore button. The same list object is handed to ArrayAdapter and
 * kept in items, so direct edits to items change what the adapter shows once notifyDataSetChanged
 * runs. Restoring an app removes it from the scan result database, from items and from
 * ScanWhitelist. Tapping a row opens the virus detail screen with the entry found in the
 * activity's scanResults map.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.TrustedApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;

import java.util.List;

// Adapter for the ignore list
class IgnoreListAdapter extends ArrayAdapter<TrustedApp> {

    final List<TrustedApp> items;
    private final LayoutInflater inflater;
    final Context context;
    final VirusIgnoreListActivity activity;

    /**
     * items is a raw List and must hold only TrustedApp objects, or getView fails when it reads an
     * element as TrustedApp.
     */
    public IgnoreListAdapter(VirusIgnoreListActivity activity, Context context, List items) {
        super(context, 0, items);
        this.activity = activity;
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the contents in place rather than swapping the list, so items and the adapter's
     * backing list stay the same object; null or an empty list leaves it empty.
     */
    public void replaceItems(List<TrustedApp> items) {
        setNotifyOnChange(false);

        this.items.clear();
        if (null != items && items.size() > 0) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows are inflated once and their views are cached in a ViewHolder tag; recycled rows
        // reuse that tag instead of searching the layout again.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.av_ignore_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.ignore_list_item_name);
            holder.icon = convertView.findViewById(R.id.ignore_list_item_icon);
            holder.restoreButton = convertView.findViewById(R.id.ignore_list_item_restore_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TrustedApp trustedApp = items.get(position);
        holder.name.setText(trustedApp.getAppName());
        // An app with no cached icon gets a null drawable, which clears any icon left over from a
        // recycled row.
        holder.icon.setImageDrawable(activity.appIcons.get(trustedApp.getPackageName()));

        // Listeners are reattached on every bind, because a recycled row would otherwise act on
        // the app it showed before.
        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is dropped from the database, the shown list and the whitelist before
                // the redraw, so the removed row does not reappear.
                ScanResultDatabase.getInstance(context).removeTrustedApp(trustedApp.getPackageName());
                items.remove(trustedApp);
                // update the whitelist
                ScanWhitelist.getInstance().removeEntry(trustedApp.getPackageName());

                notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apps with no entry in scanResults open nothing.
                ScanResultEntry entry = activity.scanResults.get(trustedApp.getPackageName());

                if (entry != null) {
                    Bundle bundle = new Bundle();
                    // The detail screen reads the scan entry and the origin code from a bundle
                    // nested under the "argument" extra.
                    bundle.putSerializable("extra_virus_detail_item", entry);
                    bundle.putInt("extra_virus_detail_from_type", 2);
                    Intent intent = new Intent(activity, VirusDetailActivity.class);
                    intent.putExtra("argument", bundle);
                    activity.startActivity(intent);
                }
            }
        });

        return convertView;
    }
}
