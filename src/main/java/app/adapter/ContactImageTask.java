/*
 * Loads a contact photo off the UI thread and puts it into an ImageView if that view is still
 * waiting for it. loadImage first asks cancelPotentialWork whether the view already has a load for
 * the same URI. If not, it sets an AsyncDrawable placeholder that links the view to the new task
 * and starts the task. doInBackground reads and scales the photo and caches it by key, and
 * onPostExecute sets the result only when the view's drawable still points to this task. Both
 * links are weak references.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.calnera.callblocker.AppLogger;
import com.calnera.callblocker.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * AsyncTask used to load contact images
 */
public class ContactImageTask extends AsyncTask{


    /**
     * Weak so a pending load does not keep a discarded row view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
    private Context context;
    /**
     * Set from params[0] only when fetchPhoto runs on the background thread. cancelPotentialWork
     * compares against this value.
     */
    private String contactUri = "";
    private String cacheKey = null;

    public ContactImageTask(Context applicationContext, ImageView imageView){

        imageViewRef = new WeakReference<>(imageView);
        this.context = applicationContext;
    }


    // Returns the task for the current load
    private static ContactImageTask getImageTask(ImageView imageView){


        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                // May be null once the task has been collected, since the drawable holds it
                // weakly.
                return asyncDrawable.getTask();
            }

        }
        return null;
    }


    private Bitmap loadContactPhoto(Uri contactUri){

        Bitmap photo = null;

        // try-with-resources closes the stream. Any exception is printed and leaves photo null.
        try (InputStream input_stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {

            if (input_stream != null) {
                Bitmap set_bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input_stream));
                int size = context.getResources().getDimensionPixelSize(R.dimen.circular_picture_size);
                // Scaled to the square picture size without filtering.
                photo = Bitmap.createScaledBitmap(set_bitmap, size ,size, false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return photo;
    }


    public static void loadImage(Context context, String uri, String key, ImageView imageView){

        if (cancelPotentialWork(uri, imageView)) {
            final ContactImageTask task = new ContactImageTask(context, imageView);
            // A placeholder with no bitmap whose only job is to tie the view to this task.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            // params[0] is the URI to load and params[1] the cache key.
            task.execute(new String[]{uri, key});
        }

    }


    // Cancels any pending task
    public static boolean cancelPotentialWork(String contactUri, ImageView imageView) {

        final ContactImageTask task = getImageTask(imageView);

        if (task != null) {
            final String bitmapUri = task.contactUri;

            // A different URI means the view was rebound, so the old load is cancelled and a new
            // one may start.
            if (!bitmapUri.equals(contactUri)) {
                // Cancel previous task
                task.cancel(true);
            } else {
                // Same work already in progress
                return false;
            }
        }

        // No task associated
        return true;
    }

    protected Bitmap fetchPhoto(String... params){

        Bitmap image = null;
        contactUri = params[0];
        cacheKey = params[1];

        image = loadContactPhoto(Uri.parse(contactUri));

        if(image != null){
            // Only real photos are cached. The fallback below is not, so a later bind loads again.
            ImageCache.getInstance().put(cacheKey, image);
            AppLogger.log("BitmapWorkerTask => Adding bitmap: " + cacheKey);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_contact_picture);
            // Falls back to the bitmap of the generic contact picture resource.
            image = ((BitmapDrawable)drawable).getBitmap();
        }

        return image;
    }

    protected void displayBitmap(Bitmap bitmap){
        // Once complete, see if ImageView is still around and set bitmap.
        if (isCancelled()) {
            // A cancelled task shows nothing.
            bitmap = null;
        }

        if (imageViewRef != null && bitmap != null) {
            final ImageView imageView = imageViewRef.get();
            final ContactImageTask viewTask = getImageTask(imageView);

            // If another load or drawable has since taken the view, or the view is gone, this
            // result is dropped.
            if (this == viewTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPhoto((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        displayBitmap((Bitmap)result);
    }


    // Tag the task to the imageview
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ContactImageTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ContactImageTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<ContactImageTask>(task);
        }

        public ContactImageTask getTask() {
            return taskReference.get();
        }
    }
}
