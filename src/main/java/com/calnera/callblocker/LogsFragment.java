/*
 * Shows the call log stored in the database as a list whose rows can be selected, newest first.
 * refresh clears the rows, then loadLogs reads logs and contact photos on a worker thread, removes
 * duplicates and sorts by date, and showLogs installs the rows with a new BlockLogAdapter on the
 * UI thread. Taps, long presses and selectItem all go through toggleSelection, which drives the
 * host Main's action mode from the adapter's selected count. onCreateView must have run with an
 * activity present, since it sets the activity, helper, database and views that the rest depends
 * on.
 */
package com.calnera.callblocker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.adapter.BlockLogAdapter;
import app.adapter.LogEntry;
import database.CallBlockerDatabase;
import model.CallLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LogsFragment extends android.support.v4.app.Fragment {

	public BlockLogAdapter adapter;

	private ListView listView;
	private Main mainActivity;
	private ThemeHelper uiHelper;
	private CallBlockerDatabase database;
	/**
	 * Rows backing the adapter; only showLogs and clearList change it, both on the UI thread.
	 */
	private ArrayList<LogEntry> logs = new ArrayList<>();

	private ProgressBar progressBar;

	/**
	 * Reads the call logs off the UI thread into a list of its own, dedupes them, sorts them and
	 * then shows them; showLogs puts them in logs on the UI thread.
	 */
	private void loadLogs() {
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<CallLog> list = database.getCallLogs(getActivity());
					ArrayList<LogEntry> loaded = new ArrayList<>();
					for (int i = 0; i < list.size(); i++) {
						int id = list.get(i).getId();
						String phone = list.get(i).getPhone();
						String name = list.get(i).getName();
						Date date = list.get(i).getDate();
						String photo = null;
						// The photo comes from the contact matching the stored phone and stays
						// null when none matches.
						android.support.v4.util.Pair contactResult = ThemeHelper.lookupContactInfo(mainActivity, phone);
						if (contactResult != null)
							photo = (String) contactResult.second;

						if (name == null || name.length() < 0)
							name = phone;

						// Skips an entry when loaded already holds one equal to (id, date, name,
						// phone) or to (id, date, phone, phone). An empty name is shown as the
						// phone, e.g. name "" with phone 555 adds (id, date, 555, 555, photo).
						if (!loaded.contains(new LogEntry(id, date, name, phone)) && !loaded.contains(new LogEntry(id, date, phone, phone)))
							if (name == null || name.equalsIgnoreCase(""))
								loaded.add(new LogEntry(id, date, phone, phone, photo));
							else
								loaded.add(new LogEntry(id, date, name, phone, photo));
					}

					// Descending by date, for example 10:05 before 09:30; a null date makes the
					// sort throw and the catch hides the spinner and shows the error.
					Collections.sort(loaded, new Comparator<LogEntry>() {
						public int compareByDate(LogEntry h1, LogEntry h2) {
							return h2.getDate().compareTo(h1.getDate());
						}

						@Override
						public int compare(LogEntry arg0, LogEntry arg1) {
							return compareByDate(arg0, arg1);
						}
					});

					showLogs(loaded);
				} catch (Exception ex) {
					// uiHelper is set only in onCreateView; without it this line itself throws.
					uiHelper.setViewVisibility(progressBar, View.GONE);
					ThemeHelper.showToast(mainActivity, "Error, in logsFragment: " + ex.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Replaces the contents of logs with loaded, builds a new adapter and sets both click
	 * listeners again; it runs on the UI thread because it touches views.
	 */
	private void showLogs(final ArrayList<LogEntry> loaded) {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (progressBar != null) progressBar.setVisibility(View.GONE);
					logs.clear();
					logs.addAll(loaded);
					adapter = new BlockLogAdapter(mainActivity, R.layout.logs_list_item, logs);
					listView.setAdapter(adapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							toggleSelection(position);
						}

					});
					// Returning true consumes the long press, so the click listener does not fire
					// as well and undo the toggle.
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

	/**
	 * Starts the shared action mode on the first selection, finishes it at zero and shows the
	 * selected label followed directly by the count.
	 */
	private void toggleSelection(int position) {
		adapter.toggleSelection(position);
		boolean actionModeActive = adapter.getSelectedCount() > 0;

		if (actionModeActive && mainActivity.actionMode == null)
			mainActivity.actionMode = mainActivity.startSupportActionMode(mainActivity.actionModeCallback);
		else if (!actionModeActive && mainActivity.actionMode != null)
			mainActivity.actionMode.finish();

		if (mainActivity.actionMode != null)
			mainActivity.actionMode.setTitle(mainActivity.getResources().getString(R.string.selected) + adapter.getSelectedCount());
	}

	/**
	 * Handles a null adapter or list view, so it can run before the first load or before the view
	 * exists.
	 */
	public void clearList() {
		logs.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (listView != null)
			listView.setAdapter(null);
	}

	/**
	 * Errors raised while starting the load are shown as a toast; errors on the worker thread are
	 * handled inside loadLogs.
	 */
	public void refresh() {
		try {
			clearList();
			loadLogs();
		} catch (Exception ex) {
			ThemeHelper.showToast(mainActivity, "Error, in logsFragment: " + ex.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logs, container, false);

		// Without an activity the view is returned with mainActivity, uiHelper, database and both
		// views left null.
		if (getActivity() == null || view == null)
			return view;

		mainActivity = (Main) getActivity();
		uiHelper = new ThemeHelper(mainActivity);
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
		// If the host does not implement FragmentAttachListener it only shows a toast; loading has
		// already started.
		try {
			((FragmentAttachListener) getActivity()).registerFragment(this);
		} catch (ClassCastException e) {
			ThemeHelper.showToast(getActivity(), e.getMessage());
		}
	}

	/**
	 * Toggles a row as a tap would; adapter must already be set, which happens only after the
	 * first showLogs.
	 */
	public void selectItem(int position) {
		toggleSelection(position);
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
