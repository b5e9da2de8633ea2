/*
 * Wraps AlertDialog.Builder so that the message, icon and button setters return this subclass,
 * letting call chains go on to setTitle, create and show without a cast.
 */
package hu.welbetix.legendrally.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog. Its setters return CustomAlertDialog, so the callers' chains keep the
 * type.
 */
public class CustomAlertDialog extends AlertDialog.Builder {
    private Activity mActivity = null;

    public CustomAlertDialog(Context context, Activity m) {
        super(context);
        mActivity = m;
    }

    /**
     * Each override passes its arguments to the builder and returns this, and the covariant return
     * type keeps chained calls typed as CustomAlertDialog.
     */
    @Override
    public CustomAlertDialog setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public CustomAlertDialog setIcon(int iconId) {
        super.setIcon(iconId);
        return this;
    }

    @Override
    public CustomAlertDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public CustomAlertDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }
}
