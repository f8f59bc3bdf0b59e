/*
 * Reads the device contacts that have a phone number into the activity's entries list, then binds
 * that list to the activity's list view through a ContactAdapter. onPreExecute opens the contacts
 * cursor on the UI thread, sorted by display name, and shows a progress dialog sized to its row
 * count. loadContacts walks that cursor in the background, queries each contact's phone rows and
 * adds one entry per new number. onLoaded then dismisses the dialog and sets the adapter. The
 * cursor field carries state between the phases, and loadContacts closes it on every path out.
 */
package app.calllog;

import app.adapter.BlacklistEntry;
import app.adapter.ContactAdapter;
import app.events.ActivityGuard;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.calnera.callblocker.ContactsActivity;
import com.calnera.callblocker.ProgressDialogFactory;
import com.calnera.callblocker.R;

import java.lang.ref.WeakReference;

public class ContactLoadTask extends AsyncTask {
    private WeakReference<ContactsActivity> activityRef;
    private ContentResolver resolver;
    /**
     * These names must match the ContactsContract constants passed to getColumnIndex below; a
     * column missing here gives an index of -1.
     */
    private String[] contactProjection = new String[]{"display_name", "has_phone_number", "_id"};
    private String[] phoneProjection = new String[]{"contact_id", "data1"};
    private Cursor cursor;
    private ProgressDialog progressDialog;

    public ContactLoadTask(ContactsActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.resolver = activity.getContentResolver();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadContacts((Void[]) params);
    }

    /**
     * The cursor is opened in onPreExecute on the UI thread. If the query fails, this does
     * nothing; if the activity is gone by now, it only closes the cursor.
     */
    protected String loadContacts(Void... voids) {
        ContactsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity) && cursor != null) {
            String contactId, name, phone;
            Cursor phoneCursor;

            // i counts contact rows for the progress bar, so row n publishes n and the last row
            // equals the max set from getCount.
            for (int i = 0; cursor.moveToNext(); ++i) {
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // The selection is built by concatenation, so a contact whose _ID is 42 gives
                // contact_id=42 and only that contact's phone rows.
                phoneCursor = this.resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, "contact_id=" + contactId, null, null);

                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {
                        phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if (phone != null) {
                            // Removes spaces and dashes, so 555 123-4567 becomes 5551234567 before
                            // the duplicate check.
                            phone = phone.replaceAll(" ", "").replaceAll("-", "");

                            // A contact with no display name is listed under its number; name
                            // keeps this value for that contact's later phone rows.
                            if (TextUtils.isEmpty(name)) {
                                name = phone;
                            }

                            // Both the name-and-number form and the number-only form are looked
                            // up, so BlacklistEntry equality decides what counts as a duplicate;
                            // entries is changed here on the background thread.
                            if (!activity.entries.contains(new BlacklistEntry(name, phone)) && !activity.entries.contains(new BlacklistEntry(phone, phone))) {

                                if (TextUtils.isEmpty(name)) {
                                    activity.entries.add(new BlacklistEntry(phone, phone));
                                } else {
                                    activity.entries.add(new BlacklistEntry(name, phone));
                                }
                            }
                        }
                    }
                    phoneCursor.close();
                }

                // Rows are read only when getCount was above zero, which is when onPreExecute
                // created the dialog, so it is not null here; a dialog that is no longer showing,
                // for example after the user cancels it, ends the load.
                if (!progressDialog.isShowing()) {
                    cursor.close();
                    return null;
                }

                publishProgress(new Integer[]{i + 1});

                if (isCancelled()) {
                    cursor.close();
                    return null;
                }
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (progressDialog != null)
            progressDialog.dismiss();

        ContactsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity))
            activity.finish();
    }

    @Override
    protected void onPreExecute() {
        ContactsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity)) {
            String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0";
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            this.cursor = this.resolver.query(uri, contactProjection, where, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED");

            // An empty or failed query shows no dialog, and onLoaded still builds the adapter from
            // whatever entries already holds.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                this.progressDialog = new ProgressDialogFactory().createProgressDialog(activity, ProgressDialog.STYLE_HORIZONTAL, activity.getResources().getString(R.string.wait));

                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ContactLoadTask.this.cancel(true);
                    }
                });
                this.progressDialog.setCancelable(true);
                this.progressDialog.setMax(cursor.getCount());
                this.progressDialog.show();
            }
        } else {
            // No cursor is opened in this case, so loadContacts finds nothing to read.
            this.cancel(true);
        }
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null)
            progressDialog.setProgress(values[0]);
    }

    protected void onLoaded(String result) {
        if (progressDialog != null)
            progressDialog.dismiss();

        ContactsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity)) {
            activity.adapter = new ContactAdapter(activity, R.layout.list_item, activity.entries);
            activity.listView.setAdapter(activity.adapter);
            // The activity itself handles item clicks on the list.
            activity.listView.setOnItemClickListener(activity);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object o) {
        onLoaded((String) o);
    }
}
