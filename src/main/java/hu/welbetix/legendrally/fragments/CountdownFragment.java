package hu.welbetix.legendrally.fragments;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.FeedbackDialog;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Detail data page with countdown timer
 */
public class CountdownFragment extends Fragment implements View.OnClickListener {

    private String email;

    ImageView iwCountdownCover;
    TextView tvCountdownName;
    TextView tvCountdownDescription;
    TextView tvCountdownTimer;
    Button btnQuestCountdown;
    Button btnCountdownSendFeedback;

    long duration;
    Integer poiId;

    DBManager dbManager;
    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
    Gson gson;
    private Handler timerHandler;
    private TimerRunnable timerRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_countdown, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize variables
        this.email = sharedPrefsManager.getString("email", "");
        dbManager = DBManager.getInstance();
        gson = new Gson();
        timerHandler = new Handler();

        iwCountdownCover = view.findViewById(R.id.iwCountdownCover);
        tvCountdownName = view.findViewById(R.id.tvCountdownName);
        tvCountdownDescription = view.findViewById(R.id.tvCountdownDescription);
        tvCountdownTimer = view.findViewById(R.id.tvCountdownTimer);

        // Get poiId from arguments
        poiId = getArguments().getInt("id", 0);

        btnQuestCountdown = view.findViewById(R.id.btnQuestCountdown);
        btnCountdownSendFeedback = view.findViewById(R.id.btnCountdownSendFeedback);

        btnQuestCountdown.setOnClickListener(this);
        btnCountdownSendFeedback.setOnClickListener(this);

        loadQuestDataIntoUI(poiId);
    }

    /**
     * Handle on resume state
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // This reposts the tick that onStop removed. It stays null until the countdown has
            // been started, so resuming never starts it by itself.
            if (timerRunnable!=null)
                timerHandler.postDelayed(timerRunnable, 0);
        } catch (Exception e) {
            Log.e("InitCountdownTimer", e.toString());
        }
    }

    /**
     * Handle on stop state
     */
    @Override
    public void onStop() {
        super.onStop();
        // This stops the ticks while the page is hidden. The countdown keeps running against the
        // wall clock, so it is not paused.
        if (timerRunnable!=null)
            timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Load data to UI
     * @param id: quest id
     */
    public void loadQuestDataIntoUI(Integer id) {

        Poi quest = null;
        // Load quest data
        try {
            quest =  dbManager.loadQuestData(id);
        } catch (Exception e) {
            Log.e("SQL", e.toString());
        }
        if (quest == null) {
            getActivity().finish();
            return;
        }
        // Covers with an empty string hide the image instead of trying to decode nothing.
        if (!quest.cover.isEmpty()) {
            byte[] decodedBytes = null;
            // java.util.Base64 exists only from API 26 (O), so older devices fall back to the
            // Android decoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedBytes = Base64.getDecoder().decode(quest.cover);
            } else {
                decodedBytes = android.util.Base64.decode(quest.cover, android.util.Base64.DEFAULT);
            }
            iwCountdownCover.setVisibility(View.VISIBLE);
            iwCountdownCover.setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));
        } else {
            iwCountdownCover.setVisibility(View.GONE);
        }

        // Set data to UI
        if (!quest.name.isEmpty()) {
            tvCountdownName.setVisibility(View.VISIBLE);
            tvCountdownName.setText(quest.name);
        } else {
            tvCountdownName.setVisibility(View.GONE);
        }
        if (!quest.description.isEmpty()) {
            tvCountdownDescription.setVisibility(View.VISIBLE);
            tvCountdownDescription.setText(quest.description);
        } else {
            tvCountdownDescription.setVisibility(View.GONE);
        }

        // Count quest duration time and show the remaining time
        duration =  quest.duration==null?60:quest.duration*60;
        tvCountdownTimer.setText(humanReadableTime(duration * 1000));

        // Decide if quest will start on click or on page load
        if (quest.manual!=null && quest.manual==1) {
            btnQuestCountdown.setVisibility(View.VISIBLE);
            btnQuestCountdown.setOnClickListener(this);
        } else {
            btnQuestCountdown.setVisibility(View.INVISIBLE);
            btnQuestCountdown.setOnClickListener(null);
            startCountdown();
        }
    }

    /**
     * Handle button clicks
     * @param v: view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCountdownSendFeedback: // Go to feedback form
                FeedbackDialog feedbackDialog = new FeedbackDialog(getContext(), getActivity());
                feedbackDialog.create().show();
                break;
            case R.id.btnQuestCountdown: // Start quest
                startCountdown();
                btnQuestCountdown.setVisibility(View.INVISIBLE);
                btnQuestCountdown.setOnClickListener(null);
                break;
        }
    }

    /**
     * Init the countdown timer and start it
     */
    public void startCountdown() {
        try {
            // The guard keeps a single countdown per fragment, even if the button and auto-start
            // both call this. Its start time is never reset.
            if (timerRunnable!=null) return;
            timerRunnable = new TimerRunnable(duration);
            timerHandler.postDelayed(timerRunnable, 0);
        } catch (Exception e) {
            Log.e("InitCountdownTimer", e.toString());
        }
    }

    /**
     * Quest done, save parameters the this is done
     */
    public void saveDataAndExit() {
        // Ticks are removed first so no further run fires while the activity is finishing.
        timerHandler.removeCallbacks(timerRunnable);
        UserState userState = UserState.getInstance(getContext());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The GPS time is stored as UTC in "yyyy-MM-dd HH:mm:ss", whatever the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Data data = new Data();
        data.id = poiId;
        data.gpsLat = userState.getLat();
        data.gpsLng = userState.getLng();
        data.gpsTime = sdf.format(new Date(userState.getDate()));

        // Save data to the database
        try {
            dbManager.saveQuestAnswer(data, email);
        } catch (Exception e) {
            // A failed save keeps the POI and the screen; the expired countdown saves again when
            // the screen resumes.
            Log.e("SQL", e.toString());
            return;
        }
        userState.removePoiFromPoiList(poiId);
        getActivity().finish();
    }

    /**
     * Show time in a human redable format (h:mm:ss)
     * @param milliseconds: time in milliseconds
     * @return the formatted time
     */
    public String humanReadableTime(long milliseconds) {
        // Hours are not wrapped at 24. For example, 3,725,000 ms gives 1 h, 2 min and 5 s, shown
        // as "1:02:05".
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Timer runnable class to get current time and calculate duration time.
     */
    class TimerRunnable implements Runnable {
        private long startTime;
        private long durationTime;

        /**
         * Timer class constructor
         * @param duration: the duration time of the quest in seconds
         */
        public TimerRunnable(long duration) {
            // The start time is fixed when the countdown starts. Time spent stopped still counts
            // against it.
            this.startTime = Calendar.getInstance().getTimeInMillis();
            // The duration is given in seconds and held in milliseconds to match the clock values.
            this.durationTime = duration * 1000;
        }

        /**
         * Check current time and the start time, calculate duration time and if there is time left then start the timer again.
         */
        @Override
        public void run() {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long remaining = durationTime - (currentTime - startTime);
            tvCountdownTimer.setText(humanReadableTime(remaining));
            // The quest ends only once remaining drops below zero. If the page resumes after
            // expiry, the first tick saves and closes.
            if (remaining < 0) {
                saveDataAndExit();
            } else {
                timerHandler.postDelayed(this, 1000);
            }
        }
    }

}
