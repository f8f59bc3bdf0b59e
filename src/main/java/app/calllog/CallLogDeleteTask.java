/*
 * Copies the checked rows of a call log list into the database table named by the activity's
 * tableName, on a background thread, with a horizontal progress dialog. onPreExecute shows the
 * dialog sized to the number of checked keys, blockSelected inserts one entry per checked row and
 * publishes a running count, and both normal completion and cancellation end in finishBlocking.
 * The activity is reached only through a weak reference that is read again before each use.
 */
package app.calllog;

import app.adapter.BlacklistEntry;
import app.adapter.CallLogAdapter;
import app.events.ActivityGuard;
import app.events.ChangeNotifier;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.SparseBooleanArray;

import com.calnera.callblocker.CallBlockService;
import com.calnera.callblocker.CallLogsActivity;
import com.calnera.callblocker.ProgressDialogFactory;
import com.calnera.callblocker.R;

import java.lang.ref.WeakReference;

public class CallLogDeleteTask extends AsyncTask implements DialogInterface.OnCancelListener {
    private WeakReference<CallLogsActivity> activityRef;
    private CallLogAdapter lookup;
    /**
     * Static, so every instance of this class runs its insert loop one at a time, even when
     * several tasks run on a thread pool.
     */
    private static final Object lock = new Object();
    private ProgressDialog progressDialog;
    private SparseBooleanArray checkedItems;

    public CallLogDeleteTask(CallLogsActivity activity, SparseBooleanArray items, CallLogAdapter lookup) {
        activityRef = new WeakReference<>(activity);
        this.checkedItems = items;
        this.lookup = lookup;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return blockSelected((Void[]) params);
    }

    protected String blockSelected(Void... voids) {
        synchronized (lock) {
            CallLogsActivity activity;

            if (checkedItems.size() > 0) {
                // Walks the array from the last index down while cnt counts up; with three keys, i
                // goes 2, 1, 0 and cnt goes 0, 1, 2, so progress reads 1, 2, 3 and ends at the
                // dialog's max.
                for (int i = checkedItems.size() - 1, cnt = 0; i >= 0; i--, cnt++) {
                    activity = activityRef.get();

                    // When the activity is gone, the run stops; cancel(true) makes onCancelled run
                    // on the UI thread instead of onPostExecute.
                    if (ActivityGuard.isUnusable(activity)) {
                        cancel(true);
                        return null;
                    }

                    // Keys whose value is false are skipped but still counted toward progress,
                    // because setMax used the full array size.
                    if (checkedItems.valueAt(i)) {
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

                    publishProgress(new Integer[]{cnt + 1});

                    // Set when the user cancels the dialog, through onCancel, so the run stops
                    // after the current row.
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
        CallLogsActivity activity = activityRef.get();

        // The dialog exists only if the activity was usable here, so every later use checks
        // progressDialog for null.
        if (!ActivityGuard.isUnusable(activity)) {
            this.progressDialog = new ProgressDialogFactory().createProgressDialog(activity, ProgressDialog.STYLE_HORIZONTAL, activity.getResources().getString(R.string.wait));

            this.progressDialog.setCancelable(true);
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
        CallLogsActivity activity = activityRef.get();

        if (!ActivityGuard.isUnusable(activity)) {
            CallBlockService.launch(activity);

            if (activity.actionMode != null)
                activity.actionMode.finish();

            activity.finish();

            // Case is ignored; a table named neither blacklist nor whitelist still gets the
            // service launch and finish, but no change notice.
            if (activity.tableName.equalsIgnoreCase("blacklist")) {
                ChangeNotifier.getInstance().notifyChange(new Pair<>(5, 1));
            } else if (activity.tableName.equalsIgnoreCase("whitelist")) {
                ChangeNotifier.getInstance().notifyChange(new Pair<>(5, 2));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // publishProgress was given an Integer array, which Java passes as the varargs array
        // itself, so this cast holds.
        updateProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }
}
