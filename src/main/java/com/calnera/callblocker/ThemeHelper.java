/*
 * Shared UI and device helpers for the app. One group applies one of ten colour themes, chosen by
 * an index stored as the string preference savedTheme, and showThemePicker writes that index.
 * Another posts toasts and visibility changes onto the main thread, mutes or unmutes audio streams
 * for CallBlockService, and queries the contacts provider by phone number. The rest shows rate and
 * progress dialogs. The theme methods call setTheme, which only affects views inflated afterwards,
 * so they must run before an activity builds its layout.
 */
package com.calnera.callblocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThemeHelper {
	public static boolean rateEnabled = true;
	/**
	 * This is instance state, so showProgress and dismissProgress must be called on the same
	 * ThemeHelper.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Builds a Prefs from the context and drops the instance; the other members here use Prefs
	 * only through static calls.
	 */
	public ThemeHelper(Context context) {
		new Prefs(context);
	}

	public static void applyBackgroundTheme(final Activity activity, View view) {
		// savedTheme is stored as a string, and a missing value parses as 0, the blue background.
		// Indices 0 to 9 must match applyBaseTheme, applyAppTheme and the picker array; any other
		// value leaves the background unchanged.
		int savedTheme = Prefs.getIntFromString("savedTheme", "0");
		switch (savedTheme) {
		case 0:
			view.setBackgroundResource(R.drawable.back_blue);
			break;
		case 1:
			view.setBackgroundResource(R.drawable.back_red);
			break;
		case 2:
			view.setBackgroundResource(R.drawable.back_orange);
			break;
		case 3:
			view.setBackgroundResource(R.drawable.back_green);
			break;
		case 4:
			view.setBackgroundResource(R.drawable.back_yellow);
			break;
		case 5:
			view.setBackgroundResource(R.drawable.back_pink);
			break;
		case 6:
			view.setBackgroundResource(R.drawable.back_teal);
			break;
		case 7:
			view.setBackgroundResource(R.drawable.back_purple);
			break;
		case 8:
			view.setBackgroundResource(R.drawable.back_choco);
			break;
		case 9:
			view.setBackgroundResource(R.drawable.back_grey);
			break;
		default:
			break;
		}
	}

	/**
	 * Posting to the main looper lets worker threads, such as the whitelist loader, call this; the
	 * toast appears once the main thread runs the post.
	 */
	public static void showToast(final Context context, final String message) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.M)
	public static void unmuteStream(CallBlockService _service, int streamName) {
		// From API 23 the stream is unmuted with adjustStreamVolume and no flags, so no volume UI
		// is shown; older releases use setStreamMute(false).
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			((AudioManager) _service.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(streamName, AudioManager.ADJUST_UNMUTE, 0);
		}else{
			((AudioManager) _service.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(streamName, false);			
		}		
	}

	public static String currentDateTime() {
		// A new formatter is built on each call, so callers never share one; HH gives 24-hour
		// time, so strings from one day sort in time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				java.util.Locale.getDefault());
		return sdf.format(new Date());
	}

	public static void restartActivity(Activity activity) {
		// Before API 11 there is no recreate, so the activity is finished and restarted with its
		// own intent, with transitions suppressed so it looks like an in-place reload.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Intent intent = activity.getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.finish();
			activity.overridePendingTransition(0, 0);
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);

		} else {
			activity.recreate();
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.M)
	public static void muteStream(CallBlockService _service, int streamName) {
		// Mirrors unmuteStream; nothing here records which streams were muted, so the caller
		// decides when to unmute.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			((AudioManager) _service.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(streamName, AudioManager.ADJUST_MUTE, 0);
		}else{
			((AudioManager) _service.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(streamName, true);			
		}
	}

	/**
	 * Returns the first matching contact's display name, or null when there is no cursor, no
	 * match, or any exception, since every exception is swallowed.
	 */
	public static String lookupContactName(Context c, String phoneNumber) {
		Cursor cursor = null;
		String contactName = null;
		try {
			ContentResolver contentResolver = c.getContentResolver();
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			cursor = contentResolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);

			if (cursor == null) {
				return contactName;
			}

			if (cursor.moveToFirst()) {
				int nameIdx = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				contactName = cursor.getString(nameIdx);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception ex) {
			}
		}

		return contactName;
	}

	public static void applyBaseTheme(Activity activity) {
		// Uses the same index as applyBackgroundTheme, mapped to a style; for example "3" selects
		// GreenTheme and an unknown value keeps the current theme.
		int savedTheme = Prefs.getIntFromString("savedTheme", "0");
		switch (savedTheme) {
		case 0:
			activity.setTheme(R.style.MyMaterialTheme);
			break;
		case 1:
			activity.setTheme(R.style.RedTheme);
			break;
		case 2:
			activity.setTheme(R.style.OrangeTheme);
			break;
		case 3:
			activity.setTheme(R.style.GreenTheme);
			break;
		case 4:
			activity.setTheme(R.style.YellowTheme);
			break;
		case 5:
			activity.setTheme(R.style.PinkTheme);
			break;
		case 6:
			activity.setTheme(R.style.TealTheme);
			break;
		case 7:
			activity.setTheme(R.style.PurpleTheme);
			break;
		case 8:
			activity.setTheme(R.style.ChocolateTheme);
			break;
		case 9:
			activity.setTheme(R.style.GreyTheme);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a Pair of display name and contact URI string (or null for the URI), or null when
	 * nothing matches or there is no cursor; WhiteListFragment reads second as the photo URI.
	 */
	public static Pair lookupContactInfo(
			Context c, String phoneNumber) {
		Pair contactLookup = null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor contactCursor = c.getContentResolver().query(uri,
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
						PhoneLookup.PHOTO_ID }, null, null, null);
		if (contactCursor != null) {
			if (contactCursor.moveToFirst()) {
				String contactId = contactCursor.getString(contactCursor
						.getColumnIndex(PhoneLookup._ID));
				String displayName = contactCursor.getString(contactCursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				String photoId = contactCursor.getString(contactCursor
						.getColumnIndex(PhoneLookup.PHOTO_ID));
				String imageUri = null;
				if (contactId != null && photoId != null
						&& photoId.length() > 0) {
					imageUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
							Long.valueOf(contactId)).toString();
				}
				contactLookup = new Pair<String, String>(displayName,
						imageUri);
			}
			contactCursor.close();
		}
		return contactLookup;
	}

	public static void applyAppTheme(Activity activity) {
		// Uses the same index mapped to the app-level styles, e.g. "5" gives PinkThemeAppTheme.
		int savedTheme = Prefs.getIntFromString("savedTheme", "0");
		switch (savedTheme) {
		case 0:
			activity.setTheme(R.style.AppTheme);
			break;
		case 1:
			activity.setTheme(R.style.RedAppTheme);
			break;
		case 2:
			activity.setTheme(R.style.OrangeAppTheme);
			break;
		case 3:
			activity.setTheme(R.style.GreenAppTheme);
			break;
		case 4:
			activity.setTheme(R.style.YellowAppTheme);
			break;
		case 5:
			activity.setTheme(R.style.PinkThemeAppTheme);
			break;
		case 6:
			activity.setTheme(R.style.TealThemeAppTheme);
			break;
		case 7:
			activity.setTheme(R.style.PurpleThemeAppTheme);
			break;
		case 8:
			activity.setTheme(R.style.ChocolateThemeAppTheme);
			break;
		case 9:
			activity.setTheme(R.style.GreyThemeAppTheme);
			break;
		default:
			break;
		}
	}

	public static boolean isContact(Context ctx, String targetNumber) {
		if (TextUtils.isEmpty(targetNumber)) {
			return false;
		}
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(targetNumber));
			String[] projection = new String[] { PhoneLookup._ID,
					PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
			cursor = ctx.getContentResolver().query(uri, projection, null,
					null, null);
			// Any matching row counts; unlike lookupContactName, query exceptions reach the
			// caller, while finally still closes the cursor.
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void showRateDialog(final Activity activity) {
		// There are two variants, keyed on isRateMeDialogStyle, which defaults to true. The first
		// variant's rate button sets the key false, so later calls show the second variant with a
		// more-apps button. Each of the three buttons finishes the activity.
		if (Prefs.getBoolean("isRateMeDialogStyle", true)) {
			// Rate dialog 1

			DialogInterface.OnClickListener rateUs = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						activity.finish();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						Prefs.setBoolean("isRateMeDialogStyle", false);
						rateEnabled = true;

						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://play.google.com/store/apps/details?id=com.calnera.callblocker"));
						activity.startActivity(myIntent);
						activity.finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:

						// Never only clears exitPrompt; whether the prompt appears again is up to
						// code that reads that flag.
						Prefs.setBoolean("exitPrompt", false);
						activity.finish();
						break;
					}
				}
			};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					activity);
			builder.setTitle(activity.getString(R.string.common_dialog_rate_us))
					.setMessage(activity.getString(R.string.common_give_5_start_prompt))
					.setPositiveButton(activity.getString(android.R.string.yes), rateUs)
					.setNeutralButton(activity.getString(R.string.common_dialog_rate_us),
							rateUs)
					.setNegativeButton(activity.getString(R.string.common_dialog_never),
							rateUs);
			android.support.v7.app.AlertDialog alert = builder.create();
			if (alert.getWindow() != null)
				alert.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			alert.show();

		} else {
			// Rate dialog 2
			DialogInterface.OnClickListener rateUs = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						activity.finish();
						break;
					case DialogInterface.BUTTON_NEUTRAL:

						rateEnabled = true;
						// Opens a market search URI; this variant leaves the style preference
						// unchanged, so it keeps appearing.
						Intent googleintent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://search?q=pub:%22Sample.Studio%22"));
						activity.startActivity(googleintent);
						activity.finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:

						Prefs.setBoolean("exitPrompt", false);
						activity.finish();
						break;
					}
				}
			};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					activity);
			builder.setTitle(activity.getString(R.string.common_dialog_rate_us))
					.setMessage(activity.getString(R.string.common_give_5_start_prompt))
					.setPositiveButton(activity.getString(android.R.string.yes), rateUs)
					.setNeutralButton(activity.getString(R.string.common_more_apps), rateUs)
					.setNegativeButton(activity.getString(R.string.common_dialog_never),
							rateUs);
			android.support.v7.app.AlertDialog alert = builder.create();
			if (alert.getWindow() != null)
				alert.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			alert.show();
		}
	}

	public void setViewVisibility(final View view, final int visible) {
		// Runs on the main thread so worker threads can hide views; a null view is checked when
		// the post runs and is then ignored.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(view!=null){		
					view.setVisibility(visible);
				}
			}
		});
	}

	public void showThemePicker(final Main main, int item, boolean restartActivity) {
		final boolean finalRestartActivity = restartActivity;
		// Only the theme_select id opens the picker; any other id does nothing.
		switch (item) {
		case R.id.theme_select:
			int selectedTheme = Prefs.getIntFromString("savedTheme", "0");
			String[] themeArray = main.getResources().getStringArray(
					R.array.savedTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			builder.setTitle(main.getResources().getString(R.string.change_skin));
			// The current index preselects the radio item, so the array order must match the theme
			// indices.
			builder.setSingleChoiceItems(themeArray, selectedTheme,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The clicked index is stored as its decimal string; for example item
							// 7 stores "7", which later loads PurpleTheme. An index above 9 stores
							// nothing, but the dialog still closes and may restart.
							switch (item) {
							case 0:
								Prefs.setString("savedTheme", "0");
								break;
							case 1:
								Prefs.setString("savedTheme", "1");
								break;
							case 2:
								Prefs.setString("savedTheme", "2");
								break;
							case 3:
								Prefs.setString("savedTheme", "3");
								break;
							case 4:
								Prefs.setString("savedTheme", "4");
								break;
							case 5:
								Prefs.setString("savedTheme", "5");
								break;
							case 6:
								Prefs.setString("savedTheme", "6");
								break;
							case 7:
								Prefs.setString("savedTheme", "7");
								break;
							case 8:
								Prefs.setString("savedTheme", "8");
								break;
							case 9:
								Prefs.setString("savedTheme", "9");
								break;
							default:
								break;
							}
							dialog.dismiss();
							// Restarting rebuilds the activity so it can pick up the new theme;
							// without it, screens already built keep the old one.
							if (finalRestartActivity)
								restartActivity(main);
						}
					});
			AlertDialog alert = builder.create();
			if (alert.getWindow() != null)
				alert.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			alert.show();
			break;
		}
	}

	public void showProgress(Context c, String message) {
		// Each call creates a new indeterminate dialog and overwrites the field, so
		// dismissProgress can only reach the latest one.
		progressDialog = new ProgressDialog(c);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

}
