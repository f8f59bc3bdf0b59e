/*
 * Backs a selectable, filterable list of BlacklistEntry contacts and shows each row's name, phone
 * and picture. contacts is the list the adapter shows. The first filter run copies it into
 * allContacts, and each result then replaces contacts, so add and remove keep both lists in step.
 * Pictures come from a letter tile, the image cache keyed by phone, or an asynchronous
 * ContactImageTask load. Checked positions live in selectedItems and turn a row grey with a check
 * icon.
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

/**
 * Adapter for call log list
 */
public class CallLogAdapter extends ArrayAdapter implements Filterable
{

    private LayoutInflater inflater;
    /**
     * Null until the first filter run. After that it is the full list that every later filter
     * searches.
     */
    private List<BlacklistEntry> allContacts;
    private SparseBooleanArray selectedItems;
    /**
     * The rows on screen. After filtering this is the result list, or allContacts itself when the
     * query was empty.
     */
    private ArrayList<BlacklistEntry> contacts;
    private Context context;
    private LetterTileStyle imageStyle;
    private Drawable defaultPicture;
    private Drawable checkedIcon;
    private int pictureSize;

    public CallLogAdapter(Context context, int layoutResourceId, ArrayList<BlacklistEntry> data)
    {
        super(context, layoutResourceId, data);

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contacts = data;
        selectedItems = new SparseBooleanArray();

        checkedIcon = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp);
        checkedIcon = DrawableCompat.wrap(checkedIcon);
        // mutate gives this drawable its own state, so the tint and the alpha of 200 of 255 don't
        // reach other uses of the resource.
        DrawableCompat.setTint(checkedIcon.mutate(), getThemeColor(context, R.attr.colorAccent));
        checkedIcon.setAlpha(200);


        // Letter tile
        defaultPicture = ContextCompat.getDrawable(context, R.drawable.ic_contact_picture);
        pictureSize =  context.getResources().getDimensionPixelSize(R.dimen.circular_picture_size);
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


         // A null from the factory falls back to the generic contact picture.
         if(letterDrawable != null){
             return letterDrawable;
         } else {
            return  defaultPicture;
         }
    }

    public BlacklistEntry getContact(int position){
        return contacts.get(position);
    }

    public void clearSelection() {
        // A fresh array, so an array returned earlier by getSelectedItems is left as it was.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            selectedItems.put(position, true);
        } else {

            // Unchecked positions are removed, not stored as false, so getSelectedCount counts
            // only checked rows.
            selectedItems.delete(position);

        }
        notifyDataSetChanged();
    }


    public void addContact(BlacklistEntry contact){
        contacts.add(contact);
        // After an empty-query filter, contacts and allContacts are the same list, and the
        // identity check stops the entry being added twice. Before any filter allContacts is null
        // and only contacts changes.
        if (allContacts != null && allContacts != contacts) allContacts.add(contact);
        notifyDataSetChanged();
    }

    public void selectAll(boolean checked){
        // Clears in place, so with checked false the loop only confirms an empty selection.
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
        // An unseen position reads as false, so the first toggle checks it.
        setItemChecked(position, !selectedItems.get(position));
    }

    
    public void removeContact(BlacklistEntry contact){
        // Removal goes by BlacklistEntry.equals, so the first entry with the same name and phone
        // is removed, whichever object it is.
        contacts.remove(contact);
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
                // `contacts` now points at the result list; later adds and removes act on it and the snapshot.
                contacts = (ArrayList<BlacklistEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<BlacklistEntry> FilteredArrList = new ArrayList<>();

                if (allContacts == null) {
                    // performFiltering runs off the UI thread. This copy is made on the first
                    // filter only, so the snapshot is whatever contacts held at that moment.
                    allContacts = new ArrayList<>(contacts); // Saves the original data in allContacts
                }


                if (constraint == null || constraint.length() == 0) {
                    // Set the Original related contacts to add in Filtered List
                    results.count = allContacts.size();
                    // Hands back the snapshot itself, not a copy, which is why add and remove test
                    // for identity.
                    results.values = allContacts;
                } else {
                    // Matching is a case-insensitive substring test on the name in the default
                    // locale. For example, "an" matches "Anna" and "Dan" but not "Ada".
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
        // The position doubles as the id.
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

            // Each picture view carries the entry it currently shows, and this is refreshed on
            // every bind, including binds of recycled rows.
            holder.picture.setTag(contacts.get(position));

        } else {
            holder = (ViewHolder)view.getTag();
            holder.picture.setTag(contacts.get(position));
        }

        holder.position = position;

        final String name = contacts.get(position).getName();
        final String phone = contacts.get(position).getPhone();
        final String photo_uri = contacts.get(position).getPhotoUri();

        holder.name.setText(name);
        holder.phone.setText(phone);


        if (photo_uri == null) {
            // With no photo, the row shows a tile made from the first character of the name and
            // coloured by that character.
            String letter =  name.substring(0, 1);
            int bgcolor = imageStyle.getColor(letter);
            Drawable tile = getLetterDrawable(letter, bgcolor);
            holder.picture.setImageDrawable(tile);

        } else {
            // Looked up by phone number, the same key ContactImageTask stores under.
            Bitmap bitmap = (Bitmap) ImageCache.getInstance().get(phone);



            if (bitmap == null) {
                AppLogger.log("Loading new bitmap");

                // Puts a placeholder tied to a new task into the view and starts the load. Nothing
                // happens when a load for the same URI is already attached.
                ContactImageTask.loadImage(context, photo_uri, phone, holder.picture);

            } else {
                AppLogger.log("Bitmap from cache");
                holder.picture.setImageBitmap(bitmap);
            }

        }


        if (selectedItems.get(position)) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_300));
            // Comes after the picture so a checked row always shows the icon. Replacing the
            // placeholder also stops a finishing load from drawing its bitmap here.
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
