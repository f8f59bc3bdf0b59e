/*
 * Shows the saved blacklist as a list whose rows can be selected. refresh clears the shown rows,
 * then loadBlacklist reads the database and contact photos on a worker thread, and showBlacklist
 * swaps in the rows and a new ContactListAdapter on the UI thread. Taps and long presses both
 * toggle a row's selection, and toggleSelection starts, retitles or finishes the host Main's
 * action mode from the adapter's selected count. onCreateView must run with an activity present,
 * since it sets the activity, database and views that every later step uses; onViewCreated then
 * loads the list and registers the fragment with the host.
 */
package com.calnera.callblocker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.adapter.BlacklistEntry;
import app.adapter.ContactListAdapter;
import database.CallBlockerDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BlacklistFragment extends android.support.v4.app.Fragment {

    private ListView listView;
    /**
     * Rows backing the adapter; only showBlacklist and clearList change it, both on the UI thread.
     */
    private ArrayList<BlacklistEntry> entries = new ArrayList<>();
    private CallBlockerDatabase database;
    private Main mainActivity;
    private ProgressBar progressBar;

    /**
     * Replaced by a new instance on every load and null until the first load reaches the UI
     * thread.
     */
    public ContactListAdapter adapter;

    /**
     * Set to this fragment in onCreateView; stays null if the view was created without an
     * activity.
     */
    public BlacklistFragment instance;

    /**
     * Reads the blacklist on a background thread into a list of its own, then hands the rows to
     * showBlacklist, which puts them in entries on the UI thread.
     */
    private void loadBlacklist() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Throws if called before onCreateView has set database, which happens when getActivity() was
                    // null at creation; the catch below hides the spinner and shows the error.
                    ArrayList<model.BlacklistEntry> listData = database.getBlacklistEntries(getActivity(), "blacklist");
                    ArrayList<BlacklistEntry> loaded = new ArrayList<>();

                    for (int i = 0; i < listData.size(); i++) {
                        String phone = listData.get(i).getPhone();
                        String name = listData.get(i).getName();
                        // The contact is looked up by the entry's general phone, not by the stored
                        // phone; the photo is the pair's second value and stays null when no
                        // contact matches.
                        android.support.v4.util.Pair contactResult = ThemeHelper.lookupContactInfo(mainActivity, listData.get(i).getGeneralPhone());
                        String photo = null;
                        if (contactResult != null)
                            photo = (String) contactResult.second;

                        if (name == null || name.length() < 0) name = phone;

                        // Skips a row when loaded already holds an entry equal to (name, phone) or
                        // to (phone, phone), so a number listed twice shows once. An empty name is
                        // replaced by the phone, e.g. name "" with phone 555 adds (555, 555,
                        // photo).
                        if (!loaded.contains(new BlacklistEntry(name, phone)) && !loaded.contains(new BlacklistEntry(phone, phone)))
                            if (name == null || name.equalsIgnoreCase(""))
                                loaded.add(new BlacklistEntry(phone, phone, photo));
                            else
                                loaded.add(new BlacklistEntry(name, phone, photo));
                    }

                    showBlacklist(loaded);
                } catch (Exception ex) {
                    // Any failure while loading ends with the spinner hidden, the list left as it
                    // was and the error shown.
                    new ThemeHelper(mainActivity).setViewVisibility(progressBar, View.GONE);
                    ThemeHelper.showToast(mainActivity, "Error, in blacklistFragment: " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Replaces the contents of entries with loaded, builds a new adapter over entries and sets
     * both click listeners again; it all runs on the UI thread because it touches views.
     */
    private void showBlacklist(final ArrayList<BlacklistEntry> loaded) {
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    entries.clear();
                    entries.addAll(loaded);
                    adapter = new ContactListAdapter(mainActivity, R.layout.contacts_list_item, entries);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            toggleSelection(position);
                        }

                    });
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and toggle the row back.
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        public boolean onItemLongClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                            toggleSelection(position);
                            return true;
                        }

                    });
                } catch (Exception ex) {
                    new ThemeHelper(mainActivity).setViewVisibility(progressBar, View.GONE);
                    AppLogger.log(ex.getMessage());
                }
            }
        });
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        boolean actionModeActive = adapter.getSelectedCount() > 0;

        // Starts the action mode on the first selection and finishes it when the count drops to
        // zero; the mode is stored on the host, so this fragment and LogsFragment share it.
        if (actionModeActive && mainActivity.actionMode == null)
            mainActivity.actionMode = mainActivity.startSupportActionMode(mainActivity.actionModeCallback);
        else if (!actionModeActive && mainActivity.actionMode != null)
            mainActivity.actionMode.finish();

        // The title is the selected label with the count appended directly, e.g. the label
        // followed by 3 when three rows are selected.
        if (mainActivity.actionMode != null)
            mainActivity.actionMode.setTitle(mainActivity.getResources().getString(R.string.selected) + adapter.getSelectedCount());
    }

    /**
     * Handles a null adapter or list view, so it can run before the first load or before the view
     * exists.
     */
    public void clearList() {
        entries.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (listView != null)
            listView.setAdapter(null);
    }

    /**
     * The catch only sees errors raised while starting the load; loadBlacklist handles errors on
     * the worker thread itself.
     */
    public void refresh() {
        try {
            clearList();
            loadBlacklist();
        } catch (Exception ex) {
            AppLogger.log("Blacklist fragment Error: " + ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.black_list, container, false);

        // Without an activity the view is returned with mainActivity, database and both views left
        // null.
        if (getActivity() == null || view == null) return view;

        instance = this;
        mainActivity = (Main) getActivity();
        database = new CallBlockerDatabase(mainActivity);

        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) return;

        refresh();

        // If the host does not implement FragmentAttachListener it only shows a toast; the list
        // has already started loading.
        try {
            ((FragmentAttachListener) getActivity()).registerFragment(this);
        } catch (ClassCastException e) {
            ThemeHelper.showToast(getActivity(), e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the base fragment's internal field "mChildFragmentManager" via reflection
        try {
            // If the field is missing or cannot be set, detaching ends in a RuntimeException.
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
