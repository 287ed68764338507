/*
 * Caches one ignore-list row's name, icon and restore button so recycled rows skip view lookups.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
  public TextView name;
  public ImageView icon;
  public ImageButton restoreButton;
}
