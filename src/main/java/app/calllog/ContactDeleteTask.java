/*
 * Inserts each checked contact of the contacts list into the table named by the activity's
 * tableName on a background thread, with a horizontal progress dialog that counts processed keys.
 * onPreExecute opens the dialog, blockSelected does the inserts and publishes counts, and
 * onPostExecute or onCancelled dismisses the dialog and calls finishBlocking. finishBlocking calls
 * CallBlockService.launch, ends the action mode and the activity, and posts a change notice.
 */
package app.calllog;

import app.adapter.BlacklistEntry;
import app.adapter.ContactAdapter;
import app.events.ActivityGuard;
import app.events.ChangeNotifier;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.SparseBooleanArray;

import com.calnera.callblocker.CallBlockService;
import com.calnera.callblocker.ContactsActivity;
import com.calnera.callblocker.ProgressDialogFactory;
import com.calnera.callblocker.R;

import java.lang.ref.WeakReference;

public class ContactDeleteTask extends AsyncTask implements DialogInterface.OnCancelListener {
    private WeakReference<ContactsActivity> activityRef;
    private ContactAdapter lookup;
    /**
     * Shared by all instances of this class, so concurrent runs do their inserts one after
     * another.
     */
    private static final Object lock = new Object();
    private ProgressDialog progressDialog;
    private SparseBooleanArray checkedItems;

    public ContactDeleteTask(ContactsActivity activity, SparseBooleanArray items, ContactAdapter lookup) {
        this.activityRef = new WeakReference<>(activity);
        this.checkedItems = items;
        this.lookup = lookup;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return blockSelected((Void[]) params);
    }

    protected String blockSelected(Void... voids) {
        synchronized (lock) {
            ContactsActivity activity;

            if (checkedItems.size() > 0) {
              // i runs from size minus one down to zero while cnt runs up from zero; with two
              // keys, progress reads 1 and then 2.
              for (int i = checkedItems.size() - 1, cnt = 0; i >= 0; i--, cnt++) {
                activity = activityRef.get();

                if (ActivityGuard.isUnusable(activity)) {
                  cancel(true);
                  return null;
                }

                if (checkedItems.valueAt(i)) {
                  // The adapter looks up the stored key, not the index i; if it finds no entry,
                  // nothing is inserted for that key.
                  BlacklistEntry contact = lookup.getContact(checkedItems.keyAt(i));

                  if (contact != null) {
                    String phone = contact.getPhone();
                    String name = contact.getName();

                    try {
                      activity.database.insertContact(phone, name, activity.tableName);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                }

                // Progress is published for every key, inserted or not, so the bar reaches the max
                // set in onPreExecute.
                publishProgress(new Integer[]{cnt + 1});

                if (isCancelled()) {
                  return null;
                }
              }
            }
            return null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (progressDialog != null)
            progressDialog.dismiss();

        this.finishBlocking();
    }

    @Override
    protected void onPreExecute() {
        ContactsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity)) {
            this.progressDialog = new ProgressDialogFactory().createProgressDialog(activity, ProgressDialog.STYLE_HORIZONTAL, activity.getResources().getString(R.string.wait));

            // The back key cannot cancel this dialog, so the listener set below fires only if
            // something calls cancel on the dialog itself.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMax(checkedItems.size());
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
        }
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);

        if (progressDialog != null)
            progressDialog.setProgress(values[0]);
    }

    protected void handleResult(String result) {
        if (progressDialog != null)
            progressDialog.dismiss();

        this.finishBlocking();
    }

    private void finishBlocking() {
        ContactsActivity activity = activityRef.get();

        // Unlike the other activity checks in this class, this one tests only for null, so these
        // calls run whenever the weak reference still holds the activity.
        if (activity != null) {
            CallBlockService.launch(activity);

            if (activity.actionMode != null)
                activity.actionMode.finish();

            activity.finish();

            if (activity.tableName.equalsIgnoreCase("blacklist")) {
                // Pair(5, 1) is sent for a blacklist table and Pair(5, 2) for a whitelist table;
                // the names are compared without regard to case.
                ChangeNotifier.getInstance().notifyChange(new Pair<>(5, 1));
            } else if (activity.tableName.equalsIgnoreCase("whitelist")) {
                ChangeNotifier.getInstance().notifyChange(new Pair<>(5, 2));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object o) {
        // blockSelected always returns null, so the result carries nothing and handleResult only
        // tears down.
        handleResult((String) o);
    }
}
