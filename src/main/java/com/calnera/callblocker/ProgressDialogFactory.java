/*
 * Builds a modal ProgressDialog in one of two styles, chosen by dialogType, with the given
 * message; neither style can be cancelled by the user.
 */
package com.calnera.callblocker;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogFactory {

    public ProgressDialog createProgressDialog(Activity context, int dialogType, String msg) {
        ProgressDialog pDialog = new ProgressDialog(context);
        switch (dialogType) {
            // A determinate bar that runs from 0 to 100 and starts at 0.
            case 1: { //*** For Horizontal ProgressBar ***/

                pDialog.setMessage(msg);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgress(0);

                break;
            }

            case 2: { //*** For Simple Spinner ProgressBar ***/

                pDialog.setMessage(msg);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.setIndeterminate(false);

                break;
            }
            // Any type other than 1 or 2 returns null, so callers must check the result.
            default:
                pDialog = null;
        }
        return pDialog;
    }
}
