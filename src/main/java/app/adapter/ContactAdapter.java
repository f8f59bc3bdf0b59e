/*
 * Backs the filterable, selectable contacts list of BlacklistEntry rows. contacts holds what is
 * shown. allContacts, made on the first filter run, holds the full list that later queries search,
 * and each filter result replaces contacts. Rows show name, phone and a picture. Unlike the
 * call-log adapter, a photo that is not in the cache is decoded here inside getView, straight from
 * its URI, and then cached under the phone number. Checked positions in selectedItems grey the row
 * and swap the picture for a check icon.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the contacts list
 */
public class ContactAdapter extends ArrayAdapter implements Filterable
{

    private LayoutInflater inflater;
    /**
     * Null until the first filter. The identity check in addContact and removeContact exists
     * because this can be the same list as contacts.
     */
    private List<BlacklistEntry> allContacts;
    private SparseBooleanArray selectedItems;
    /**
     * The list that getCount, getItem and getView read. Each filter result replaces it.
     */
    private ArrayList<BlacklistEntry> contacts;
    private Context context;

    private LetterTileStyle imageStyle;
    private Drawable defaultPicture;
    private Drawable checkedIcon;
    private int pictureSize;

    public ContactAdapter(Context context, int layoutResourceId, ArrayList<BlacklistEntry> data)
    {
        super(context, layoutResourceId, data);

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contacts = data;
        selectedItems = new SparseBooleanArray();

        checkedIcon = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp);
        checkedIcon = DrawableCompat.wrap(checkedIcon);
        // Tinted on a mutated copy so the accent colour stays off other users of the same
        // resource. The alpha of 200 of 255 leaves the icon slightly see-through.
        DrawableCompat.setTint(checkedIcon.mutate(), getThemeColor(context, R.attr.colorAccent));
        checkedIcon.setAlpha(200);


        // Letter tile
        defaultPicture = ContextCompat.getDrawable(context, R.drawable.ic_contact_picture);
        pictureSize = context.getResources().getDimensionPixelSize(R.dimen.circular_picture_size);
        imageStyle = LetterTileStyle.DEFAULT;
    }

    private static int getThemeColor(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private Drawable getLetterDrawable(String name, int bg_color) {

        Drawable letterDrawable = LetterTileFactory.builder()
              .beginConfig()
              .width(pictureSize)
              .height(pictureSize)
              .endConfig()
              .build(name, bg_color);

         // The generic contact picture stands in when the factory returns null.
         return (letterDrawable != null ? letterDrawable : defaultPicture);

    }

    public BlacklistEntry getContact(int position){
        return contacts.get(position);
    }

    public void clearSelection() {
        // Swapped for a new array, leaving any earlier getSelectedItems result unchanged.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            selectedItems.put(position, true);
        } else {

            // Deleting instead of storing false keeps size() equal to the checked count.
            selectedItems.delete(position);

        }
        notifyDataSetChanged();
    }


    public void addContact(BlacklistEntry contact){
        contacts.add(contact);
        // Skipped when both fields point at one list, as after an empty query, so the entry is not
        // added twice. It is also skipped before the first filter.
        if (allContacts != null && allContacts != contacts) allContacts.add(contact);
        notifyDataSetChanged();
    }

    public void selectAll(boolean checked){
        // The in-place clear already empties the selection, so checked false leaves nothing
        // selected.
        selectedItems.clear();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked) {
                selectedItems.put(i, true);
            } else {
                selectedItems.delete(i);
            }
            notifyDataSetChanged();
        }
    }


    @Override
    public void add(Object object) {
        addContact((BlacklistEntry) object);
    }


    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void toggleSelection(int position) {
        // Unknown positions read false, so toggling one checks it.
        setItemChecked(position, !selectedItems.get(position));
    }

    public void removeContact(BlacklistEntry contact){
        contacts.remove(contact);
        // List.remove uses BlacklistEntry.equals, so the first entry with the same name and phone
        // is removed.
        if (allContacts != null && allContacts != contacts) allContacts.remove(contact);
        notifyDataSetChanged();
    }


    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public int getCount() {
        return contacts.size();
    }


    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // From here on `contacts` is the filtered list. getCount, getItem and addContact
                // all act on it; addContact and removeContact also keep the snapshot in step.
                contacts = (ArrayList<BlacklistEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<BlacklistEntry> FilteredArrList = new ArrayList<>();

                if (allContacts == null) {
                    // Copies contacts on the first run only. Later filters always search this
                    // snapshot, kept up to date by later adds and removes.
                    allContacts = new ArrayList<>(contacts); // Saves the original data in allContacts
                }


                if (constraint == null || constraint.length() == 0) {
                    // Set the Original related contacts to add in Filtered List
                    results.count = allContacts.size();
                    // A null or empty query returns the snapshot list itself, so after publishing,
                    // contacts and allContacts are one list.
                    results.values = allContacts;
                } else {
                    // The query is lower-cased in the default locale and matched as a substring of
                    // the lower-cased name. For example, "ar" keeps "Mark" and "Arthur".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < allContacts.size(); i++) {
                        String name = allContacts.get(i).getName();
                        if (name.toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(allContacts.get(i));
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }

                return results;
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	@SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.contacts_list_item, null);
            holder = new ViewHolder();

            holder.position = position;

            holder.picture = (ImageView)view.findViewById(R.id.picture);

            holder.name = (TextView)view.findViewById(R.id.contact_name);
            holder.phone = (TextView)view.findViewById(R.id.phone_number);
            view.setTag(holder);

            // The picture view's tag is the entry it shows, set on both new and recycled rows.
            holder.picture.setTag(contacts.get(position));

        } else {
            holder = (ViewHolder)view.getTag();
            holder.picture.setTag(contacts.get(position));
        }

        // Rewritten on each bind, since a recycled view may have held another row.
        holder.position = position;

        final String name = contacts.get(position).getName();
        final String phone = contacts.get(position).getPhone();
        final String photo_uri = contacts.get(position).getPhotoUri();

        holder.name.setText(name);
        holder.phone.setText(phone);


        if (photo_uri == null) {
            // Letter tile from the name's first character; the style picks the colour from that
            // character.
            String letter =  name.substring(0, 1);
            int bgcolor = imageStyle.getColor(letter);
            Drawable tile = getLetterDrawable(letter, bgcolor);
            holder.picture.setImageDrawable(tile);

        } else {
            // Cached bitmaps are keyed by phone number.
            Bitmap bitmap = (Bitmap) ImageCache.getInstance().get(phone);



            if (bitmap == null) {

                try {
                    // Decodes the full image inside getView, without scaling, then shows it and
                    // caches it under the phone number.
                    Bitmap img = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photo_uri));
                    holder.picture.setImageBitmap(img);
                    // ImageCache.put stores only when the key is absent, so an existing entry is
                    // kept.
                    ImageCache.getInstance().put(phone, img);
                    AppLogger.log("Bitmap added");

                } catch (IOException ioe){
                    // An unreadable URI shows the generic picture and caches nothing, so the next
                    // bind tries again.
                    holder.picture.setImageDrawable(defaultPicture);
                }

            } else {
                holder.picture.setImageBitmap(bitmap);
            }

        }


        if (selectedItems.get(position)) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_300));
            // Set last so a checked row shows the check icon over whatever picture was chosen
            // above.
            holder.picture.setImageDrawable(checkedIcon);

        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

       return view;
    }



    public void remove(Object object) {
        removeContact((BlacklistEntry) object);
    }
}
