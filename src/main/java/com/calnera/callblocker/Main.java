/*
 * Hosts three tabs in a ViewPager (blacklist at position 0, whitelist at 1, logs at 2) plus one
 * contextual action mode they share, the options menu and the back-key prompt. Fragments report
 * themselves through registerFragment, which fills the fields that the action mode, notifyAdapters
 * and update read, so those check for null or pick the current tab's fragment. Changing tab
 * finishes any open mode, which clears every selection, and rebuilds the menu. As an Observer of
 * the ChangeNotifier singleton it refreshes one tab per notification, and it removes itself in
 * onDestroy.
 */
package com.calnera.callblocker;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import app.adapter.ContactListAdapter;
import app.adapter.LogEntry;
import app.events.ChangeNotifier;
import database.CallBlockerDatabase;
import database.DatabaseManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Start activity: the Blacklist, Whitelist and Logs tabs, the action mode their selections share,
 * the menu and the exit prompt. Refreshes a tab when ChangeNotifier reports its table changed.
 */
public class Main extends AppCompatActivity implements FragmentAttachListener, Observer {

    /**
     * Null while no mode is open. onDestroyActionMode resets it.
     */
    public ActionMode actionMode;
    public LogsFragment blockLogsFragment;
    private BlacklistFragment blacklistFragment;
    private WhiteListFragment whiteListFragment;
    private ViewPager viewPager;
    private ThemeHelper themeHelper;
    private CallBlockerDatabase database;

    /**
     * Delete and select all act on the tab that shows; closing the mode clears every selection.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Positions follow the addFragment order in onCreate: 0 blacklist, 1 whitelist, 2
            // logs.
            int tab = viewPager.getCurrentItem();
            if (item.getItemId() == R.id.action_delete) {
                if (tab == 2) {
                    SparseBooleanArray selected = blockLogsFragment.adapter.getSelectedItems();
                    for (int i = 0; i < selected.size(); i++) {
                        // A log entry's type holds its row id.
                        LogEntry log = blockLogsFragment.adapter.getLog(selected.keyAt(i));
                        // Deletes by the entry's type, which holds the row id, together with its
                        // number.
                        database.deleteCallLog(log.getType(), log.getNumber());
                    }
                    // Finishing runs onDestroyActionMode, which clears every adapter's selection
                    // before the list reloads, so old positions are not carried over to the new
                    // rows.
                    mode.finish();
                    blockLogsFragment.refresh();
                } else {
                    ContactListAdapter adapter = listAdapter();
                    SparseBooleanArray selected = adapter.getSelectedPositions();
                    for (int i = 0; i < selected.size(); i++)
                        database.deleteBlacklistNumber(adapter.getContact(selected.keyAt(i)).getPhone(), tab == 0 ? "blacklist" : "whitelist");
                    mode.finish();
                    if (tab == 0) blacklistFragment.refresh();
                    else whiteListFragment.refresh();
                }
                return true;
            } else if (item.getItemId() == R.id.action_select_all) {
                int count;
                if (tab == 2) {
                    // Selects every row the adapter reports and titles the mode with the new
                    // count, for example 12 rows give the selected string plus 12.
                    blockLogsFragment.adapter.selectAll(true);
                    count = blockLogsFragment.adapter.getSelectedCount();
                } else {
                    listAdapter().selectAll(true);
                    count = listAdapter().getSelectedCount();
                }
                mode.setTitle(getResources().getString(R.string.selected) + count);
                return true;
            }
            // Returning false leaves any other item unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Each adapter is null-checked, because a fragment may not have registered yet or
            // built its adapter.
            if (blacklistFragment != null && blacklistFragment.adapter != null) blacklistFragment.adapter.clearSelection();
            if (whiteListFragment != null && whiteListFragment.adapter != null) whiteListFragment.adapter.clearSelection();
            if (blockLogsFragment != null && blockLogsFragment.adapter != null) blockLogsFragment.adapter.clearSelection();
            actionMode = null;
        }
    };

    /**
     * Tab 0 gives the blacklist adapter and any other tab the whitelist one. Callers reach this
     * only for tabs 0 and 1, either by checking the tab first or from the non-logs branch.
     */
    private ContactListAdapter listAdapter() {
        return viewPager.getCurrentItem() == 0 ? blacklistFragment.adapter : whiteListFragment.adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeHelper = new ThemeHelper(this);
        // The base theme is applied before super.onCreate, so the window and the inflated layout
        // use it.
        ThemeHelper.applyBaseTheme(this);
        super.onCreate(savedInstanceState);
        database = new CallBlockerDatabase(this);
        DatabaseManager.initializeInstance(database);
        setContentView(R.layout.activity_main);

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new BlacklistFragment(), getString(R.string.blacklist));
        pagerAdapter.addFragment(new WhiteListFragment(), getString(R.string.whitelist));
        pagerAdapter.addFragment(new LogsFragment(), getString(R.string.logs));
        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps both neighbours of any page alive, so all three fragments and their
        // adapters stay in place while another tab shows.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Finishing the mode clears selections in all three tabs, so a selection does not
                // carry over to the new tab.
                if (actionMode != null) actionMode.finish();
                // Rebuilds the menu so the search item's visibility follows the new tab.
                supportInvalidateOptionsMenu();
            }
        });
        ThemeHelper.applyBackgroundTheme(this, findViewById(R.id.pager_tab_strip));

        // Paired with deleteObserver in onDestroy. Otherwise the singleton would keep calling a
        // destroyed activity.
        ChangeNotifier.getInstance().addObserver(this);
        // Asks for the phone, call, contacts and call log permissions on every create, with
        // request code 1.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG}, 1);
        // The service starts right away, without waiting for the permission answer.
        CallBlockService.launch(this);
    }

    @Override
    protected void onDestroy() {
        ChangeNotifier.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void registerFragment(Fragment fragment) {
        // Each fragment type fills its own field. Any other fragment is ignored.
        if (fragment instanceof BlacklistFragment) blacklistFragment = (BlacklistFragment) fragment;
        else if (fragment instanceof WhiteListFragment) whiteListFragment = (WhiteListFragment) fragment;
        else if (fragment instanceof LogsFragment) blockLogsFragment = (LogsFragment) fragment;
    }

    /**
     * Redraws the three lists, for example after a log row's picture toggled its selection.
     */
    public void notifyAdapters() {
        if (blacklistFragment != null && blacklistFragment.adapter != null) blacklistFragment.adapter.notifyDataSetChanged();
        if (whiteListFragment != null && whiteListFragment.adapter != null) whiteListFragment.adapter.notifyDataSetChanged();
        if (blockLogsFragment != null && blockLogsFragment.adapter != null) blockLogsFragment.adapter.notifyDataSetChanged();
    }

    /**
     * (5, 0) refreshes the logs, (5, 1) the blacklist and (5, 2) the whitelist.
     */
    @Override
    public void update(Observable observable, Object data) {
        // data must be a Pair, or the cast throws. Only its second value is read, and it is
        // compared with the boxed Integers 0, 1 and 2, so a Long 1 would match nothing.
        Object which = ((Pair) data).second;
        if (which.equals(0) && blockLogsFragment != null) blockLogsFragment.refresh();
        else if (which.equals(1) && blacklistFragment != null) blacklistFragment.refresh();
        else if (which.equals(2) && whiteListFragment != null) whiteListFragment.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The checkbox shows the stored blockCall setting, which defaults to true.
        menu.findItem(R.id.block_calls).setChecked(Prefs.isBlockCall());
        MenuItem search = menu.findItem(R.id.action_search);
        // Search is hidden on the logs tab, since only the two number lists are filtered.
        search.setVisible(viewPager.getCurrentItem() < 2);
        ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The tab is checked again because the text can change after the user switches
                // tab.
                if (viewPager.getCurrentItem() < 2 && listAdapter() != null) listAdapter().getFilter().filter(text);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_from_contacts:
            case R.id.add_from_call_log:
                // Both add items share this path; the item id picks the picker activity.
                Class<?> picker = item.getItemId() == R.id.add_from_contacts ? ContactsActivity.class : CallLogsActivity.class;
                // Only the whitelist tab targets whitelist. The blacklist and logs tabs both add
                // to blacklist.
                startActivity(new Intent(this, picker).putExtra("tableName", viewPager.getCurrentItem() == 1 ? "whitelist" : "blacklist"));
                return true;
            case R.id.block_calls:
                // Flips the check mark, then stores the new state under blockCall, the key
                // isBlockCall reads.
                item.setChecked(!item.isChecked());
                Prefs.setBoolean("blockCall", item.isChecked());
                return true;
            case R.id.theme_select:
                themeHelper.showThemePicker(this, item.getItemId(), true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // exitPrompt defaults to true, so the rate dialog replaces the normal back action unless
        // that setting is false.
        if (Prefs.getBoolean("exitPrompt", true))
            themeHelper.showRateDialog(this);
        else
            super.onBackPressed();
    }
}
