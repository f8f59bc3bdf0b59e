/*
 * Shows the whitelist stored in CallBlockerDatabase as a selectable contact list. onCreateView
 * takes the host Main, the database and the views, and onViewCreated calls refresh. refresh clears
 * the list and starts loadWhiteList on a worker thread, which passes its rows to populateList to
 * bind on the UI thread. Taps and long presses toggle selection, and toggleSelection starts or
 * finishes Main's shared action mode from the selected count.
 */
package com.calnera.callblocker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.adapter.ContactListAdapter;
import database.CallBlockerDatabase;
import model.BlacklistEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WhiteListFragment extends Fragment {
	private ListView listView;
	/**
	 * populateList replaces this list's contents in place and hands the same object to each new
	 * adapter.
	 */
	private ArrayList<app.adapter.BlacklistEntry> entries = new ArrayList<app.adapter.BlacklistEntry>();
	public ContactListAdapter adapter;
	private Main mainActivity;
	private CallBlockerDatabase database;
	private ProgressBar progressBar;
	public WhiteListFragment fragmentRef;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.white_list, container, false);
		// Without a host activity these fields stay null; onViewCreated also checks the host
		// before refreshing.
		if (getActivity() != null && rootView != null) {
			fragmentRef = this;
			// The cast throws ClassCastException unless the host is Main, whose action mode fields
			// toggleSelection uses.
			mainActivity = (Main) getActivity();
			database = new CallBlockerDatabase(mainActivity);
			listView = (ListView) rootView.findViewById(R.id.listView);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_layout);
		}
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() != null) {
			refresh();
			try {
				((FragmentAttachListener) getActivity()).registerFragment(this);
			} catch (ClassCastException e) {
				ThemeHelper.showToast(getActivity(), e.getMessage());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	

	private void loadWhiteList() {
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		// Database and contact lookups run off the UI thread. The rows are gathered here, then
		// populateList puts them in entries on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					ArrayList<BlacklistEntry> result = database.getBlacklistEntries(getActivity(), "whitelist");
					ArrayList<app.adapter.BlacklistEntry> loaded = new ArrayList<app.adapter.BlacklistEntry>();
					for (int i = 0; i < result.size(); i++) {
						String phone = result.get(i).getPhone();
						String name = result.get(i).getName();
						String photoUri = null;
						// The lookup uses the stored general phone rather than the shown one;
						// second holds the photo URI or null.
						Pair cachedContact = ThemeHelper.lookupContactInfo(mainActivity, result.get(i).getGeneralPhone());
						if (cachedContact != null) {
							photoUri = (String) cachedContact.second;
						}
						if (name == null || name.length() < 0)
							name = phone;
						// contains relies on app.adapter.BlacklistEntry equality. A number already listed under
						// its name, or under itself as the label, is not added twice.
						if (!loaded.contains(new app.adapter.BlacklistEntry(name, phone)) && !loaded.contains(new app.adapter.BlacklistEntry(phone, phone))) {
							// An empty name falls back to the phone number as the label.
							if (name == null || name.equalsIgnoreCase("")) {
								loaded.add(new app.adapter.BlacklistEntry(phone, phone, photoUri));
							} else {
								loaded.add(new app.adapter.BlacklistEntry(name, phone, photoUri));
							}
						}
					}
					populateList(loaded);
				} catch (Exception e) {
					new ThemeHelper(mainActivity).setViewVisibility(progressBar, View.GONE);
					ThemeHelper.showToast(mainActivity, "Error, in White list fragment: " + e.getMessage());
				}
			}
		}).start();
	}

	private void populateList(final ArrayList<app.adapter.BlacklistEntry> loaded) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressBar != null)
					progressBar.setVisibility(View.GONE);
					entries.clear();
					entries.addAll(loaded);
					// Each load creates a new adapter and new listeners; long press returns true
					// so the event is consumed.
					adapter = new ContactListAdapter(getActivity(),
							R.layout.contacts_list_item, entries);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							toggleSelection(position);
						}
					});
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							toggleSelection(position);
							return true;
						}
					});
				} catch (Exception e) {
					new ThemeHelper(mainActivity).setViewVisibility(progressBar, View.GONE);
					AppLogger.log(e.getMessage());
				}
			}
		});
	}

	private void toggleSelection(int position) {
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		// For example, the first tap selects one item while no action mode exists, so one starts
		// with the title "selected" plus 1; deselecting it brings the count to 0 and finishes the
		// mode.
		if (hasCheckedItems && mainActivity.actionMode == null) {
			// there are some selected items, start the actionMode
			mainActivity.actionMode = mainActivity
					.startSupportActionMode(mainActivity.actionModeCallback);
		} else if (!hasCheckedItems && mainActivity.actionMode != null) {
			// there are no selected items, finish the actionMode
			mainActivity.actionMode.finish();
		}
		if (mainActivity.actionMode != null) {
			mainActivity.actionMode.setTitle(mainActivity.getResources().getString(R.string.selected) + adapter.getSelectedCount());
		}
	}

	public void clearEntries() {
		entries.clear();
		// The adapter is notified and then detached, so nothing is drawn until populateList binds
		// a new one.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (listView != null)
			listView.setAdapter(null);
	}

	public void refresh() {
		// Only exceptions raised while starting the load are logged here; errors in the worker
		// thread are handled inside it.
		try {
			clearEntries();
			loadWhiteList();
		} catch (Exception e) {
			Log.i("CallBlocker", "Error, in White list fragment"
					+ e.getMessage());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// After detach, the support Fragment's private mChildFragmentManager is set to null by
			// reflection; if the field is missing or inaccessible, the error is rethrown as a
			// RuntimeException.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
