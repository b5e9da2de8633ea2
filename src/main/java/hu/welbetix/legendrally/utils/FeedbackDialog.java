/*
 * Configures a dialog that asks the user to pick one of four feedback answers. On Send with an
 * answer chosen, it saves a waypoint for the active event. The waypoint carries the answer's text
 * and the latest location, speed, accuracy, time and current POI from UserState. The constructor
 * only sets up the builder; the caller must still create or show the dialog.
 */
package hu.welbetix.legendrally.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import hu.welbetix.legendrally.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackDialog extends AlertDialog.Builder {
    private Activity mActivity = null;
    private Context mContext = null;

    private SharedPrefsManager sharedPrefsManager = null;
    private DBManager dbManager = null;
    private UserState userState = null;

    /**
     * Read when Send is pressed to find which answer the user chose.
     */
    private RadioGroup rgFeedback;

    public FeedbackDialog(Context context, Activity activity) {
        super(context);
        mActivity = activity;
        mContext = context;

        sharedPrefsManager = SharedPrefsManager.getInstance();
        dbManager = DBManager.getInstance();
        userState = UserState.getInstance(mContext);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_feedback, null);
        rgFeedback = dialogView.findViewById(R.id.rgFeedback);

        setPositiveButton(mContext.getString(R.string.btn_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // -1 means no answer is checked, and then nothing is saved.
                if (rgFeedback.getCheckedRadioButtonId() != -1){
                    String feedback = null;
                    // The feedback text stays null for any checked id other than the four listed.
                    switch (rgFeedback.getCheckedRadioButtonId()) {
                        case R.id.feedback1:
                            feedback = context.getString(R.string.lb_feedback1);
                            break;
                        case R.id.feedback2:
                            feedback = context.getString(R.string.lb_feedback2);
                            break;
                        case R.id.feedback3:
                            feedback = context.getString(R.string.lb_feedback3);
                            break;
                        case R.id.feedback4:
                            feedback = context.getString(R.string.lb_feedback4);
                            break;
                    }
                    Double lat = userState.getLat();
                    Double lng = userState.getLng();
                    // Passed to new Date below, which takes milliseconds since the epoch.
                    long gpsTime = userState.getDate();
                    Double gpsSpeed = userState.getSpeed();
                    Double gpsAccuracy = userState.getAccuracy();
                    Integer currentPoi = null;
                    // A current POI of 0 is saved as null.
                    if (userState.getCurrentPoi() != 0){
                        currentPoi = userState.getCurrentPoi();
                    }
                    Integer actualId = sharedPrefsManager.getInt("eventId", 0);
                    // Formatted in GMT with the same pattern EventSyncWorker uses when it parses
                    // answer times.
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    myFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Without an active event (id 0 in preferences), the feedback is dropped.
                    if (actualId != 0){
                        dbManager.saveWayPoint(actualId, myFormat.format(new Date(gpsTime)), lat, lng, gpsSpeed, gpsAccuracy, 0, currentPoi, feedback);
                    }
                    dialog.cancel();
                }
            }
        });
        setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        setView(dialogView);
    }

}
