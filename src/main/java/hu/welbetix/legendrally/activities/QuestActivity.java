/*
 * Hosts a single quest step. onCreate reads the "type" extra, picks the matching fragment and
 * places it in the questFragment container, passing the same extras bundle on as the fragment's
 * arguments. While the screen is open it observes the UserState singleton and closes itself once
 * the current point drops to 0, except during rating or video steps. showVideo swaps in a
 * VideoFragment and marks the type as video, so that this closing does not happen. On destroy it
 * broadcasts a database update, cancels a notification and unregisters from UserState, and back
 * presses are ignored throughout.
 */
package hu.welbetix.legendrally.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.fragments.CountdownFragment;
import hu.welbetix.legendrally.fragments.PhotoFragment;
import hu.welbetix.legendrally.fragments.QRCodeFragment;
import hu.welbetix.legendrally.fragments.QuestionFragment;
import hu.welbetix.legendrally.fragments.RatingFragment;
import hu.welbetix.legendrally.fragments.StartFragment;
import hu.welbetix.legendrally.fragments.VideoFragment;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.UserState;

import java.util.Observable;
import java.util.Observer;

public class QuestActivity extends AppCompatActivity implements Observer {

    private final static String TAG = "QuestActivity";

    /**
     * Holds the name of the step shown now, compared without regard to case. update reads it to
     * decide whether leaving the point should close the screen.
     */
    private String type;
    private UserState userState;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quest);

        Bundle bundle = getIntent().getExtras();
        // The whole extras bundle becomes the chosen fragment's arguments, so it must carry every
        // value that fragment reads.
        this.type = bundle.getString("type");

        FragmentManager fgm = getSupportFragmentManager();
        FragmentTransaction ft = fgm.beginTransaction();
        // Matching ignores case, so "Photo" and "photo" both select PhotoFragment. A type that
        // matches none of these branches commits an empty transaction and leaves the container as
        // the layout defines it.
        if (type.equalsIgnoreCase("start")) {
            StartFragment startFragment = new StartFragment();
            startFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, startFragment);
        } else if (type.equalsIgnoreCase("photo")) {
            PhotoFragment photoFragment = new PhotoFragment();
            photoFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, photoFragment);
        } else if (type.equalsIgnoreCase("qrcode")) {
            QRCodeFragment qrCodeFragment = new QRCodeFragment();
            qrCodeFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, qrCodeFragment);
        } else if (type.equalsIgnoreCase("countdown")) {
            CountdownFragment countdownFragment = new CountdownFragment();
            countdownFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, countdownFragment);
        } else if (type.equalsIgnoreCase("question")) {
            QuestionFragment questionFragment = new QuestionFragment();
            questionFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, questionFragment);
        } else if (type.equalsIgnoreCase("rating")) {
            RatingFragment ratingFragment = new RatingFragment();
            ratingFragment.setArguments(bundle);
            ft.replace(R.id.questFragment, ratingFragment);
        }

        // commitNow runs the transaction synchronously, so the fragment is attached before this
        // activity registers as a UserState observer below.
        ft.commitNow();

        userState = UserState.getInstance(getApplicationContext());
        userState.addObserver(this);
    }

    public void showVideo(String videoUrl) {
        // The type is set first so that update does not finish the activity when the user leaves
        // the point while the video plays.
        this.type = "video";
        Bundle bundle = new Bundle();
        // The VideoFragment receives only the URL and none of the original quest extras.
        bundle.putString("url", videoUrl);
        FragmentManager fgm = getSupportFragmentManager();
        FragmentTransaction ft = fgm.beginTransaction();
        VideoFragment videoFragment = new VideoFragment();
        videoFragment.setArguments(bundle);
        ft.replace(R.id.questFragment, videoFragment);
        ft.commitNow();
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.e(TAG, "Observer called");
        if (o instanceof UserState) {
            // Example: with type "photo" and getCurrentPoi() returning 0, the screen closes. With
            // type "rating" or "video" and the same 0, it stays open.
            if (((UserState) o).getCurrentPoi() == 0 && !type.equalsIgnoreCase("rating") && !type.equalsIgnoreCase("video")) {
                Log.e(TAG, "Leave point");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This broadcast is sent on every destroy, including the one that follows the finish call
        // in update, with updateRaceTimer set to false.
        Intent broadcastIntent = new Intent("hu.welbetix.legendrally.UPDATE_DATABASE");
        broadcastIntent.putExtra("updateRaceTimer", false);
        this.sendBroadcast(broadcastIntent);
        // Cancels notification id 321 through the system NotificationManager. The null check below
        // covers the case where the service is not available.
        this.removeNotification(getApplicationContext(), 321);
        // java.util.Observable keeps a reference to each registered observer. Without this call,
        // UserState would keep notifying the destroyed activity.
        userState.deleteObserver(this);
    }

    private void removeNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notificationId);
        }
    }

    /**
     * Leaving out the super call is what discards the press.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled while a quest is open
    }
}
