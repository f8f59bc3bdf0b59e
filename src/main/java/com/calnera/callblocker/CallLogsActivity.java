/*
 * Picker screen that reads the phone's call log, newest call first, and lists each distinct number
 * once, under its cached name or else the number. Tapping rows toggles their selection in
 * CallLogAdapter and opens a contextual action mode whose title tracks the count. Its action
 * passes the selected items and the adapter to a CallLogDeleteTask, and closing the mode clears
 * the selection. The search box filters the adapter on every text change. The target table comes
 * from the tableName extra and sits in a public field, next to the database.
 */
package com.calnera.callblocker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.BlacklistEntry;
import app.adapter.CallLogAdapter;
import app.calllog.CallLogDeleteTask;
import database.CallBlockerDatabase;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the numbers of the phone's call log, newest first, one row a number; the selected ones
 * are added to the table named by the intent extra "tableName".
 */
public class CallLogsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public CallBlockerDatabase database;
    public String tableName;
    public ActionMode actionMode;
    private CallLogAdapter adapter;

    /**
     * Lives as long as the activity, so each new action mode reuses the same menu and handlers.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.picker_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never needs updating after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The item id is not checked, so any item in the mode's menu starts the task with the
            // current selection.
            new CallLogDeleteTask(CallLogsActivity.this, adapter.getSelectedItems(), adapter).execute(new Void[0]);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and nulling actionMode lets the next tap start a fresh mode.
            adapter.clearSelection();
            actionMode = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefs and the theme come before super.onCreate and setContentView, so the inflated views
        // take the theme and Prefs' static methods work from here on.
        new Prefs(this);
        ThemeHelper.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        database = new CallBlockerDatabase(this);
        DatabaseManager.initializeInstance(database);
        setContentView(R.layout.picker);
        tableName = getIntent().getStringExtra("tableName");

        // The cached name stands for the number, else the number itself.
        ArrayList<BlacklistEntry> entries = new ArrayList<>();
        // Rows arrive newest first, and the set's add returns false for a number already seen, so
        // each number keeps its newest call. Calls from 555 at 10:00 and 9:00 give one row, using
        // the 10:00 name. Numbers are compared as exact strings, so differently formatted forms of
        // one number stay separate rows.
        HashSet<String> numbers = new HashSet<>();
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME}, null, null, CallLog.Calls.DATE + " DESC");
        // A null cursor leaves the list empty instead of failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                String name = cursor.getString(1);
                // Null or empty numbers are skipped and never enter the set.
                if (!TextUtils.isEmpty(number) && numbers.add(number))
                    entries.add(new BlacklistEntry(TextUtils.isEmpty(name) ? number : name, number));
            }
            // Closes the cursor once every row has been read.
            cursor.close();
        }
        adapter = new CallLogAdapter(this, R.layout.contacts_list_item, entries);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * A tap toggles the row; the first selection starts the action mode, titled with the count.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If this toggle leaves nothing selected, finish runs onDestroyActionMode, which sets
        // actionMode to null, so the title step below is skipped.
        adapter.toggleSelection(position);
        if (adapter.getSelectedCount() > 0 && actionMode == null)
            actionMode = startSupportActionMode(actionModeCallback);
        else if (adapter.getSelectedCount() == 0 && actionMode != null)
            actionMode.finish();
        // The title is the selected string followed by the count, for example that string plus 3.
        if (actionMode != null)
            actionMode.setTitle(getResources().getString(R.string.selected) + adapter.getSelectedCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker, menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submitted query to SearchView's default handling.
                // Filtering already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The filter runs asynchronously, and the list updates when its results are
                // published.
                adapter.getFilter().filter(text);
                return true;
            }
        });
        return true;
    }
}
