/*
 * Shows and hides one blocking progress dialog; hideLoadingDialog does nothing until
 * showLoadingDialog has run.
 */
package hu.welbetix.legendrally.utils;

import android.app.Activity;
import android.app.AlertDialog;

import hu.welbetix.legendrally.R;

/**
 * A modal progress dialog shown while a request runs.
 */
public class LoadingDialog {
    private AlertDialog dialog = null;

    public void showLoadingDialog(Activity activity) {
        // Each show builds a new dialog and replaces the field, so hide dismisses only the latest
        // one; setCancelable(false) keeps the back button from closing it.
        dialog = new AlertDialog.Builder(activity)
                .setView(activity.getLayoutInflater().inflate(R.layout.dialog_loading, null))
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public void hideLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
