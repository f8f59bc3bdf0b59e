/*
 * Backs the block-log list with LogEntry rows and a set of checked positions. getView fills each
 * row with the name, a formatted date and a picture. The picture is a letter tile when there is no
 * photo URI, a cached bitmap keyed by number, or an asynchronous ContactImageTask load. A checked
 * row gets a grey background and the tinted check icon. Tapping a picture passes the row's
 * position to the activity's blockLogsFragment and then refreshes the activity's adapters.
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
import android.widget.ImageView;
import android.widget.TextView;

import app.letter.LetterTileFactory;
import app.letter.LetterTileStyle;

import com.calnera.callblocker.AppLogger;
import com.calnera.callblocker.Main;
import com.calnera.callblocker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for the log list
 */
public class BlockLogAdapter extends ArrayAdapter
{

    private LayoutInflater inflater;
    /**
     * Keyed by list position, not by entry. Unchecked positions are deleted rather than stored as
     * false, so size() equals the number of checked rows.
     */
    private SparseBooleanArray selectedItems;
    private ArrayList<LogEntry> logs;
    /**
     * Typed as Main because picture clicks reach its blockLogsFragment and notifyAdapters.
     */
    private Main activity;
    private LetterTileStyle imageStyle;
    private Drawable defaultPicture;
    private Drawable checkedIcon;
    private int pictureSize;

    public BlockLogAdapter(Main activity, int layoutResourceId, ArrayList<LogEntry> data)
    {
        super(activity, layoutResourceId, data);

        this.activity = activity;
        logs = data;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Letter tile
        defaultPicture = ContextCompat.getDrawable(activity, R.drawable.ic_contact_picture);
        pictureSize = activity.getResources().getDimensionPixelSize(R.dimen.circular_picture_size);

        selectedItems = new SparseBooleanArray();

        checkedIcon = ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_white_48dp);
        // Wrapped and mutated before tinting, so the accent tint and the alpha of 200 of 255 stay
        // on this copy and not on the resource's shared drawable state.
        checkedIcon = DrawableCompat.wrap(checkedIcon);
        DrawableCompat.setTint(checkedIcon.mutate(), getThemeColor(activity, R.attr.colorAccent));
        checkedIcon.setAlpha(200);

        imageStyle = LetterTileStyle.DEFAULT;
    }

    private static int getThemeColor(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private Drawable getLetterDrawable(String name, int bg_color) {

        Drawable letterDrawable = LetterTileFactory.builder().beginConfig()
              .width(pictureSize)
              .height(pictureSize)
              .endConfig()
              .build(name, bg_color);


         // Falls back to the generic contact picture when the factory builds nothing.
         return (letterDrawable != null ? letterDrawable : defaultPicture);

    }

    public LogEntry getLog(int position){
        return logs.get(position);
    }

    public void clearSelection() {
        // Replaces the array instead of clearing it, so an array handed out earlier by
        // getSelectedItems keeps its old content.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            selectedItems.put(position, true);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }


    public void addLog(LogEntry contact){
        logs.add(contact);
        notifyDataSetChanged();
    }

    public void selectAll(boolean checked){

        // Clears in place, unlike clearSelection, so with checked false every position ends up
        // unselected.
        selectedItems.clear();

        for (int i = 0; i < logs.size(); i++) {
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
        addLog((LogEntry) object);
    }


    public int getSelectedCount() {
        return selectedItems.size();
    }


    public void toggleSelection(int position) {
        // get returns false for a position that is not stored, so toggling an unseen position
        // checks it.
        setItemChecked(position, !selectedItems.get(position));
    }

    public void removeLog(LogEntry log){
        // Removes the first entry equal by date, name and number, which need not be this same
        // object.
        logs.remove(log);
        notifyDataSetChanged();
    }


    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    
    public int getCount() {
        return logs.size();
    }


    public Object getItem(int position) {
        return getLog(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	@SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.logs_list_item, null);
            holder = new ViewHolder();

            holder.position = position;
            holder.picture = (ImageView)view.findViewById(R.id.picture);

            final ViewHolder finalHolder = holder;

            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time. Because the position is rewritten
                    // on every bind, a recycled row reports the row it shows now.
                    activity.blockLogsFragment.selectItem(finalHolder.position);
                    activity.notifyAdapters();
                }
            });

            holder.name = (TextView)view.findViewById(R.id.contact_name);
            holder.dated = (TextView)view.findViewById(R.id.dated);

            view.setTag(holder);

        } else {
            holder = (ViewHolder)view.getTag();
        }

        holder.position = position;

        final String name = logs.get(position).getName();
        final String number = logs.get(position).getNumber();
        final String photo_uri = logs.get(position).getPhotoUri();

        holder.name.setText(name);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formats with a 24-hour clock and zero-padded fields in the default time zone, using a
        // new formatter for each bind.
        holder.dated.setText(formatter.format(logs.get(position).getDate()));

        if (photo_uri == null) {
            // The tile uses only the name's first character, so "Ann" gives "A", and the style
            // picks the colour from that letter.
            String letter =  name.substring(0, 1);
            int bgcolor = imageStyle.getColor(letter);
            Drawable tile = getLetterDrawable(letter, bgcolor);
            holder.picture.setImageDrawable(tile);

        } else {
            // The cache key is the phone number, the same key the other adapters use.
            Bitmap bitmap = (Bitmap) ImageCache.getInstance().get(number);

            if (bitmap == null) {
                AppLogger.log("Loading new bitmap");

                // Puts an empty placeholder tied to a new task into the view and fills the view
                // later. Nothing happens if a load for the same URI is already pending on this
                // view.
                ContactImageTask.loadImage(activity, photo_uri, number, holder.picture);

            } else {
                AppLogger.log("Bitmap from cache");
                holder.picture.setImageBitmap(bitmap);
            }
        }

        if (selectedItems.get(position)) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_300));
            // Set after the picture so the check icon wins. It also replaces any pending
            // placeholder, so a later async result no longer matches the view and is not drawn
            // over the icon.
            holder.picture.setImageDrawable(checkedIcon);

        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

       return view;
    }



    public void remove(Object object) {
        removeLog((LogEntry) object);
    }
}
