/*
 * Backs an Android list of blacklist entries. Each row shows the entry's name and either a contact
 * photo or a generated letter tile, and rows can be multi-selected by position. getView reads the
 * SparseBooleanArray of selected positions to grey out selected rows and replace their picture
 * with a tinted check icon. getFilter copies the full list into originalItems on first use and
 * then replaces items with each filter result, so add and remove update both lists while positions
 * index the list currently shown. Photos come from ImageCache keyed by phone number; on a cache
 * miss an asynchronous load is started.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.letter.LetterTileFactory;
import app.letter.LetterTileStyle;

import com.calnera.callblocker.AppLogger;
import com.calnera.callblocker.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BlacklistEntry> items;
    private SparseBooleanArray selectedItems;
    private Drawable checkIcon;
    private Drawable defaultPicture;
    private LetterTileStyle displayMode;
    private int pictureSize;
    /**
     * Null until the first filter pass, then the unfiltered list. Once an empty-constraint result
     * is published, items is this same object, so add and remove compare references to avoid
     * changing it twice.
     */
    private List<BlacklistEntry> originalItems;

    public ContactListAdapter(Context c, int resId, ArrayList<BlacklistEntry> items) {
        super(c, resId, items);
        this.context = c;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        selectedItems = new SparseBooleanArray();

        checkIcon = ContextCompat.getDrawable(c, R.drawable.ic_check_circle_white_48dp);
        checkIcon = DrawableCompat.wrap(checkIcon);
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource. An alpha of 200 out of 255 leaves the icon
        // slightly see-through.
        DrawableCompat.setTint(checkIcon.mutate(), resolveThemeColor(c, R.attr.colorAccent));
        checkIcon.setAlpha(200);

        defaultPicture = ContextCompat.getDrawable(c, R.drawable.ic_contact_picture);

        this.pictureSize = c.getResources().getDimensionPixelSize(R.dimen.circular_picture_size);
        this.displayMode = LetterTileStyle.DEFAULT;
    }

    /**
     * With resolveRefs true, a colour attribute resolves to its final ARGB value in tv.data. An
     * attribute the theme lacks leaves data at 0.
     */
    private static int resolveThemeColor(Context context, int attrColor) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attrColor, tv, true);
        return tv.data;
    }

    /**
     * Builds a square tile pictureSize pixels on each side and falls back to the generic contact
     * drawable if the builder returns null.
     */
    private Drawable loadPicture(String name, int color) {
        Drawable bmp = LetterTileFactory.builder().beginConfig()
                .width(pictureSize)
                .height(pictureSize)
                .endConfig()
                .build(name, color);

        if(bmp == null) {
            return defaultPicture;
        } else {
            return bmp;
        }
    }

    public BlacklistEntry getContact(int position) {
        return items.get(position);
    }

    /**
     * Allocates a new array rather than clearing the old one, so an array obtained earlier from
     * getSelectedPositions keeps its old contents.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int position, boolean selected) {
        if(selected) {
            selectedItems.put(position, true);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public void addContact(BlacklistEntry entry) {
        items.add(entry);
        if (originalItems != null && originalItems != items) originalItems.add(entry);
        notifyDataSetChanged();
    }

    /**
     * Clearing first drops selections beyond the current list size. With false, the loop only
     * deletes keys that are already gone, so the set ends empty.
     */
    public void selectAll(boolean isSelected) {
        selectedItems.clear();
        for (int i=0; i < items.size(); i++)
        {
            if (isSelected) {
                selectedItems.put(i, true); //selecting item
            }
            else {
                selectedItems.delete(i);
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final List<BlacklistEntry> results = new ArrayList<BlacklistEntry>();
                // The first filter call copies the current list, and every later call matches
                // against that copy instead of the narrowed list.
                if (originalItems == null)
                    originalItems = new ArrayList<BlacklistEntry>(items);
                if (constraint != null && constraint.length() != 0) {
                    // Matching ignores case and finds the constraint anywhere in the name. For
                    // example, "An" becomes "an", which matches "Joanne" but not "Bob".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        final String data = originalItems.get(i).getName();

                        if (data.toLowerCase().contains(constraint.toString())) {
                            results.add(originalItems.get(i));
                        }
                    }
                    oReturn.count = results.size();
                    oReturn.values = results;
                } else {
                    // A null or empty constraint returns the snapshot itself, not a copy, so
                    // publishing it makes items and originalItems the same list.
                    oReturn.count = originalItems.size();
                    oReturn.values = originalItems;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the backing list with the filter result, so positions, selection and
                // add/remove calls from here on refer to the filtered list (add/remove also to the
                // unfiltered copy).
                items = (ArrayList<BlacklistEntry>)results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void add(Object object) {
        addContact((BlacklistEntry) object);
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public int getSelectedCount() {
        // Counts only true entries, because deselecting deletes the key instead of storing false.
        return selectedItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void toggleSelection(int position) {
        // get returns false for an absent position, so the first toggle selects the row.
        setSelected(position, !selectedItems.get(position));
    }

    public void removeContact(BlacklistEntry entry) {
        items.remove(entry);
        if (originalItems != null && originalItems != items) originalItems.remove(entry);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        removeContact((BlacklistEntry) object);
    }

    /**
     * Returns the live array, which setSelected and selectAll change in place until clearSelection
     * replaces it.
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedItems;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        // reuse
        if (v == null) {
            v = inflater.inflate(R.layout.mode_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.position = position;
            viewHolder.picture = (ImageView) v.findViewById(R.id.picture);
            viewHolder.name = (TextView) v.findViewById(R.id.contact_name);

            v.setTag(viewHolder);
            // The picture view is re-tagged with the entry now at this position, both here and
            // when a row is recycled.
            viewHolder.picture.setTag(items.get(position));
        } else {
            viewHolder = (ViewHolder) v.getTag();
            viewHolder.picture.setTag(items.get(position));
        }

        // A recycled holder still carries the position of the row it showed before, so the
        // position is reset on every bind.
        viewHolder.position = position;

        String name = items.get(position).getName();
        String number = items.get(position).getPhone();
        String uri = items.get(position).getPhotoUri();

        viewHolder.name.setText(name);

        // Load picture/cached picture
        if (uri == null) {
            // No photo: draw the first letter of the name instead
            String firstLetter = name.substring(0, 1);
            // This expects a non-empty name, since substring(0, 1) throws on an empty one. The
            // tile colour is chosen by displayMode from that letter.
            Drawable pic = loadPicture(firstLetter, displayMode.getColor(firstLetter));
            viewHolder.picture.setImageDrawable(pic);
        } else {
            // Because the cache is keyed by phone number, entries that share a number also share a
            // cached picture.
            Bitmap bmp = (Bitmap) ImageCache.getInstance()
                                   .get(number);

            if (bmp == null) {
                AppLogger.log("Loading new bitmap");
                ContactImageTask.loadImage(context, uri, number, viewHolder.picture);
            } else {
                AppLogger.log("Bitmap from cache");
                viewHolder.picture.setImageBitmap(bmp);
            }
        }

        // Runs after the picture is set, so a selected row always shows the check icon. The
        // transparent branch resets the grey background that a recycled row may still have from an
        // earlier selection.
        if(selectedItems.get(position)) {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_300));
            viewHolder.picture.setImageDrawable(checkIcon);

        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;
    }
}
