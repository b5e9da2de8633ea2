/*
 * Shows one event's details: cover image, title, description, activity background, a list of
 * panels split into untouched and touched, an answered/required count and a race timer that ticks
 * every second. onCreate reads the event id and stored email, which key every database query.
 * onViewCreated binds the views, onStart loads the data, onResume registers the update receiver
 * and starts the timer, and onPause stops both. The selected list type lives in shared preferences
 * under "EventDetailListType" and is read by the loaders, the menu, the click listener and the
 * receiver.
 */
package hu.welbetix.legendrally.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.adapters.EventDetailAdapter;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.util.Base64;
import java.util.Calendar;

public class EventDetailFragment extends Fragment {

    private final static int MENU_UNTOUCHED = 1;
    private final static int MENU_TOUCHED = 2;

    private DBManager dbManager;
    /**
     * Singleton shared with the rest of the app; the list type stored through it survives leaving
     * and re-entering this fragment.
     */
    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

    private RecyclerView recyclerView;
    private EventDetailAdapter recyclerViewAdapter;

    //  Event detail controls
    private ImageView ivEventDetailEventThumb;
    private TextView lbListType;
    private TextView tvEventDetailEventTitle;
    private TextView lbRaceTime;
    private TextView tvRaceTime;
    private TextView tvEventDetailEventDescription;
    private TextView tvRequired;

    /**
     * A new receiver is made on every resume and unregistered on pause, so registrations stay
     * paired one to one.
     */
    private Receiver receiver;

    //  Event timers
    private Handler raceTimerHandler;
    /**
     * Reposts itself every second; the handler callbacks must be removed before the reference is
     * replaced, or an orphaned chain keeps ticking.
     */
    private RaceTimeRunnable raceTimeRunnable;

    //  Extra arguments
    private Integer eventId;
    /**
     * Empty string when no email is stored.
     */
    private String email;

    public EventDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle; a missing "eventId" reads as 0.
        eventId = getArguments().getInt("eventId", 0);
        email = sharedPrefsManager.getString("email", "");

        // Without this the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //  Bind up togheter the recyclerViewAdapter
        recyclerView = view.findViewById(R.id.rwEventDetailList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ivEventDetailEventThumb = view.findViewById(R.id.ivEventDetailEventThumb);
        tvEventDetailEventTitle = view.findViewById(R.id.tvEventDetailEventTitle);
        tvEventDetailEventDescription = view.findViewById(R.id.tvEventDetailEventDescription);
        lbListType = view.findViewById(R.id.lbListType);
        lbRaceTime = view.findViewById(R.id.lbRaceTime);
        tvRaceTime = view.findViewById(R.id.tvRaceTime);
        tvRequired = view.findViewById(R.id.tvRequired);

        //  Timer
        raceTimerHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();

        //  Lekérdezzük az aktuális eseményt
        dbManager = DBManager.getInstance();
        loadEventDetail();
        loadEventDetailList();
    }

    @Override
    public void onResume() {
        super.onResume();

        //  Create the broadcast receiver
        IntentFilter filter = new IntentFilter("hu.welbetix.legendrally.UPDATE_DATABASE");
        receiver = new Receiver();

        getActivity().registerReceiver(receiver, filter);

        initRaceTimer();
    }

    /**
     * Stops both the receiver and the timer so neither updates views while the fragment is not in
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        //  Remove broadcastReceiver
        getActivity().unregisterReceiver(receiver);

        //  Stop the timer
        raceTimerHandler.removeCallbacks(raceTimeRunnable);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first replaces any items already in the menu with this fragment's event_detail
        // menu each time it is prepared.
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.event_detail, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Icons in the overflow menu are only shown when the menu is appcompat's MenuBuilder,
        // which exposes setOptionalIconsVisible.
        if (menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Each option stores the new list type before swapping the adapter's cursor, so later
        // reads of the preference match the list on screen.
        switch (item.getItemId()){
            case R.id.optionMenuUntouched:
                sharedPrefsManager.setString("EventDetailListType", "untouched");
                recyclerViewAdapter.swapCursor(DBManager.getInstance().getEventDetailUntouchedList(eventId, email), "untouched");
                break;

            case R.id.optionMenuTouched:
                sharedPrefsManager.setString("EventDetailListType", "touched");
                recyclerViewAdapter.swapCursor(DBManager.getInstance().getEventDetailTouchedList(eventId, email), "touched");
                break;
        }

        // Reads back the preference just written to refresh the list label.
        updateListType();

        return false;
    }

    /**
     * Gets and fills the detail field of the current selected event
     */
    public void loadEventDetail(){
        // Expects at least one row for this event and email; all fields come from the first row.
        Cursor cursor = dbManager.getEvent(eventId, email);
        cursor.moveToFirst();

        byte[] coverBytes;
        byte[] bgBytes;

        //  Decode cover and background images
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            coverBytes = Base64.getDecoder().decode(cursor.getString(cursor.getColumnIndex("cover")));
            bgBytes = Base64.getDecoder().decode(cursor.getString(cursor.getColumnIndex("bg")));
        } else {
            coverBytes = android.util.Base64.decode(cursor.getString(cursor.getColumnIndex("cover")), android.util.Base64.DEFAULT);
            bgBytes = android.util.Base64.decode(cursor.getString(cursor.getColumnIndex("bg")), android.util.Base64.DEFAULT);
        }

        // decodeByteArray returns null when the bytes are not a decodable image, which leaves the
        // thumbnail empty.
        ivEventDetailEventThumb.setImageBitmap(BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length));
        tvEventDetailEventTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
        tvEventDetailEventDescription.setText(cursor.getString(cursor.getColumnIndex("description")));

        //  Set actionbar title
        ((MainActivity) getActivity()).setActionBarTitle(cursor.getString(cursor.getColumnIndex("name")));
        // Closing here is safe because both images were already decoded into byte arrays.
        cursor.close();

        // An empty background value keeps the activity's current background.
        if (bgBytes.length > 0){
            ((MainActivity) getActivity()).changeBackgroundImage(bgBytes);
        }

        updateListType();
    }

    /**
     *  Loads the panels of the selected event
     */
    public void loadEventDetailList(){
        // Defaults to the untouched list when no type has been stored yet.
        String listType = sharedPrefsManager.getString("EventDetailListType", "untouched");

        try {
            if (listType.equalsIgnoreCase("touched")){
                recyclerViewAdapter = new EventDetailAdapter(getContext(), dbManager.getEventDetailTouchedList(eventId, email), listType);
            } else {
                recyclerViewAdapter = new EventDetailAdapter(getContext(), dbManager.getEventDetailUntouchedList(eventId, email), listType);
            }

            // The listener is attached to the new adapter before it is set on the RecyclerView.
            recyclerViewAdapter.setOnItemClickListener(onItemClickListener);
            recyclerView.setAdapter(recyclerViewAdapter);

            //  Update the required info field
            Cursor dbCursor = dbManager.getEventRequiredPointStat(eventId, email);
            dbCursor.moveToFirst();

            // Each row overwrites the text, so the last row wins; with no rows the field keeps its
            // previous text.
            while (!dbCursor.isAfterLast()) {
                tvRequired.setText(String.format("%s / %s",
                                                    dbCursor.getString(dbCursor.getColumnIndex("answered")),
                                                    dbCursor.getString(dbCursor.getColumnIndex("required")))
                );

                dbCursor.moveToNext();
            }

            if (!dbCursor.isClosed()){
                dbCursor.close();
            }
        } catch (Exception e){
            Log.e("SQL", e.toString());
        }
    }

    /**
     * Setup timer runnable
     */
    public void initRaceTimer(){
        try {
            // Removing the old runnable keeps a single one-second chain; without it each resume
            // would add another chain.
            if (raceTimeRunnable != null) {
                raceTimerHandler.removeCallbacks(raceTimeRunnable);
            }

            //  Get timer configs
            raceTimeRunnable = new RaceTimeRunnable(
                    dbManager.getEventStartTime(eventId, email),
                    dbManager.getEventEndTime(eventId, email),
                    dbManager.getEventDuration(eventId, email));

            // A zero delay runs the first tick on the next pass of the main looper.
            raceTimerHandler.postDelayed(raceTimeRunnable, 0);
        } catch (Exception e){
            // On failure the timer is not started and the label keeps its last text.
            Log.e("InitRacerTimer", e.toString());
        }
    }

    /**
     * Refresh selected item text
     */
    public void updateListType(){
        // Falls back to the untouched label when no type is stored.
        String listType = sharedPrefsManager.getString("EventDetailListType", "untouched");

        if (listType.equalsIgnoreCase("untouched")){
            lbListType.setText(getString(R.string.lb_untouched));
        } else {
            lbListType.setText(getString(R.string.lb_touched));
        }
    }

    /**
     * Starts Google Maps navigation to the tapped panel when the untouched list is shown
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the untouched list opens navigation; taps in the touched list do nothing.
            String listType = sharedPrefsManager.getString("EventDetailListType", "untouched");

            if (listType.equalsIgnoreCase("untouched")) {
                view.setFocusable(true);

                // The row's tag must hold its ViewHolder; its adapter position indexes the
                // adapter's coordinates.
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
                int id = viewHolder.getAdapterPosition();

                //  Get lat and lng
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + recyclerViewAdapter.getLat(id) + "," + recyclerViewAdapter.getLng(id));

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the package makes the intent resolve only to Google Maps; if it is
                // not installed, startActivity throws ActivityNotFoundException.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        }
    };

    /**
     * Runnable to display the race timer
     */
    class RaceTimeRunnable implements Runnable {

        /**
         * Held in milliseconds; zero means the value was not set.
         */
        private long startTime = 0;
        private long endTime = 0;
        private long durationTime = 0;

        /**
         * Start and end arrive in seconds and the duration in minutes; a 90-minute duration
         * becomes 5,400,000 ms.
         */
        public RaceTimeRunnable(long s, long e, long d){
            startTime = s * 1000;
            endTime = e * 1000;
            durationTime = d * 60 * 1000;
        }

        @Override
        public void run() {
            long timeToDisplay = 0;

            // A zero start means the race has not begun and a negative end is treated the same, so
            // both show the full duration.
            if (startTime == 0){
                timeToDisplay = durationTime;
                lbRaceTime.setText(getText(R.string.duration_time));
            } else if (endTime < 0) {
                timeToDisplay = durationTime;
                lbRaceTime.setText(getText(R.string.duration_time));
            } else if (endTime == 0){
                // With a zero end the race is running: for a start at 10:00, a 60-minute duration
                // and now 10:20, the elapsed time is 1,200,000 ms and the countdown shows 0:40:00.
                // Once the duration is used up, the elapsed time is shown under the race time
                // label instead.
                timeToDisplay = Calendar.getInstance().getTime().getTime() - startTime;
                if (durationTime - timeToDisplay > 0){
                    timeToDisplay = durationTime - timeToDisplay;
                    lbRaceTime.setText(getText(R.string.duration_time));
                } else {
                    lbRaceTime.setText(getText(R.string.race_time));
                }
            } else {
                // With both ends set the race is over and the total race time is shown.
                timeToDisplay = endTime - startTime;
                lbRaceTime.setText(getText(R.string.race_time));
            }

            // Hours are not wrapped at 24; for 5,400,000 ms this gives 1 hour, 30 minutes and 0
            // seconds, shown as "1:30:00".
            long millisecond = timeToDisplay;
            long hours = (millisecond / (60 * 60 * 1000));
            millisecond = millisecond % (60 * 60 * 1000);
            long minutes = millisecond / (60 * 1000);
            millisecond = millisecond % (60 * 1000);
            long seconds = millisecond / 1000;

            tvRaceTime.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
            // Reposts itself every second until onPause or initRaceTimer removes it.
            raceTimerHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Broadcast receiver reloading the data after a database update
     */
    class Receiver extends BroadcastReceiver {
        /**
         * Every broadcast must carry extras; "updateRaceTimer" set to true rebuilds the timer from
         * fresh database values. The list is refreshed by swapping the cursor into the adapter
         * made in onStart, which keeps the click listener, and the required field is recomputed
         * with the same last-row rule as in loadEventDetailList.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            //  Check if should restart timer
            if (intent.getExtras().getBoolean("updateRaceTimer", false)){
                initRaceTimer();
            }

            //  Reload data
            String listType = sharedPrefsManager.getString("EventDetailListType", "untouched");
            // Any stored value other than "touched" reloads the untouched list.
            if (listType.equalsIgnoreCase("touched")){
                recyclerViewAdapter.swapCursor(DBManager.getInstance().getEventDetailTouchedList(eventId, email), listType);
            } else {
                recyclerViewAdapter.swapCursor(DBManager.getInstance().getEventDetailUntouchedList(eventId, email), listType);
            }

            //  Update the required info field
            Cursor dbCursor = dbManager.getEventRequiredPointStat(eventId, email);
            dbCursor.moveToFirst();

            while (!dbCursor.isAfterLast()) {
                tvRequired.setText(String.format("%s / %s",
                        dbCursor.getString(dbCursor.getColumnIndex("answered")),
                        dbCursor.getString(dbCursor.getColumnIndex("required")))
                );

                dbCursor.moveToNext();
            }

            if (!dbCursor.isClosed()){
                dbCursor.close();
            }
        }
    };
}
