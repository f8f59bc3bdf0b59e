package app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for recycling view items
 */
class ViewHolder {
    /**
     * `dated` is filled only by log rows, and `phone` only by contact and call rows.
     */
    TextView name;
    TextView phone;
    ImageView picture;
    TextView dated;
    /**
     * Rewritten on every bind, so listeners created once per view read the current row.
     */
    int position;
}
