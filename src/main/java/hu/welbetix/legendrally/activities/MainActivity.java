/*
 * Hosts the signed-in screens. onCreate wires the toolbar, drawer and navigation graph, asks for
 * permissions, starts the location foreground service, the waypoint and upload services and a
 * one-time event sync, then listens for local "alert" broadcasts and observes UserState. onResume
 * shows a message left as JSON under the "Notification" preference, and onDestroy removes the
 * receiver and observer that onCreate registered. When UserState reports a POI, update either
 * records a touch answer straight into the database or opens QuestActivity with the type and id
 * that screen needs. Permission results feed back into starting the location service and asking
 * for background location.
 */
package hu.welbetix.legendrally.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Notification;
import hu.welbetix.legendrally.services.LocationForegroundService;
import hu.welbetix.legendrally.services.UploadService;
import hu.welbetix.legendrally.services.WayPointService;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.EventSyncWorker;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Main screen: toolbar, drawer and the navigation host. It starts the location, waypoint and upload
 * services and the event sync, opens the quest screen when UserState enters a POI, and shows the
 * "alert" broadcasts and the stored "Notification".
 */
public class MainActivity extends AppCompatActivity implements Observer {

    /**
     * Request codes that let onRequestPermissionsResult tell the first permission batch from the
     * background-location request; only REQUEST_PERMISSIONS is acted on there.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_BACKGROUND_LOCATION = 2;

    private SharedPrefsManager sharedPrefsManager;
    private UserState userState;
    private AppBarConfiguration appBarConfiguration;
    private NavController navController;
    private NavigationView navigationView;
    private ImageView ivBackground;

    /**
     * Registered on the local broadcast manager for the "alert" action in onCreate and removed in
     * onDestroy; each broadcast becomes a dialog built from its title and message extras.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context through LocaleHelper makes resources load in the chosen
        // language; LoginFragment relies on this when it recreates the activity after a language
        // change.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefsManager = SharedPrefsManager.getInstance();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ivBackground = findViewById(R.id.ivBackground);
        navigationView = findViewById(R.id.nav_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The cast assumes the layout holds a NavHostFragment under this id; its controller then
        // drives both the action bar and the drawer menu.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        // These five destinations count as top level, so the action bar shows the drawer toggle on
        // them instead of an up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.eventRegistrationFragment,
                R.id.nav_team_settings, R.id.nav_permission, R.id.nav_emergency_email)
                .setOpenableLayout(drawer)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Fills the drawer header from the teamName preference stored at login; it is public so it
        // can be called again when that value changes.
        setNavigationHeaderText();

        // The permission request is asynchronous, so the next call starts the location service
        // only if fine location was already granted; otherwise onRequestPermissionsResult starts
        // it once the user answers.
        requestPermissions();
        startLocationService();
        sharedPrefsManager.setBoolean("runWayPointService", true);
        sharedPrefsManager.setBoolean("runUploadService", true);
        startService(new Intent(this, WayPointService.class));
        startService(new Intent(this, UploadService.class));
        // A one-time request, so the event sync is queued again on every onCreate, including when
        // a language change recreates this screen.
        WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(EventSyncWorker.class));

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alert"));
        // The observer is added last, so update cannot run before sharedPrefsManager and userState
        // are set.
        userState = UserState.getInstance(getApplicationContext());
        userState.addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A message that arrived in the background is shown once.
        String stored = sharedPrefsManager.getString("Notification", "");
        if (!stored.isEmpty()) {
            sharedPrefsManager.removeKey("Notification");
            // The key is removed before parsing, so each stored message is shown at most once,
            // even if the app is closed while the dialog is open.
            Notification notification = new Gson().fromJson(stored, Notification.class);
            showMessage(notification.title, notification.message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with onCreate; without it the local broadcast manager and the
        // UserState observer list would keep references to this destroyed activity and try to show
        // dialogs on it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        userState.deleteObserver(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The navigation controller handles up first, which opens the drawer on top-level
        // destinations; the default behaviour runs only if it declines.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    public void setActionBarTitle(String title) {
        // getSupportActionBar is set here because onCreate installs the toolbar as the action bar.
        getSupportActionBar().setTitle(title);
    }

    public void setNavigationHeaderText() {
        // Index 0 is the first header view of the navigation drawer.
        TextView tvTeamName = navigationView.getHeaderView(0).findViewById(R.id.tvNavHeaderTeamName);
        tvTeamName.setText(sharedPrefsManager.getString("teamName", ""));
    }

    public void changeBackgroundImage(byte[] image) {
        // The whole array is decoded as one image; if the bytes cannot be decoded, decodeByteArray
        // returns null and the view is cleared.
        ivBackground.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    /**
     * Called by UserState when the POI the user is in changes. Leaving a POI (0) is handled by the
     * quest screen itself.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The Observable argument is ignored; the current POI, its type and the position are read
        // back from UserState, and a POI id of 0 means no POI.
        Integer poiId = userState.getCurrentPoi();
        if (poiId == 0) {
            return;
        }
        // When nothing is stored, eventId defaults to 0 and email to an empty string.
        Integer eventId = sharedPrefsManager.getInt("eventId", 0);
        String email = sharedPrefsManager.getString("email", "");
        String type = userState.getType();

        if (type.equalsIgnoreCase("touch")) {
            // A touch point needs no screen: reaching it is the answer.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Data data = new Data();
            data.id = poiId;
            data.gpsLat = userState.getLat();
            data.gpsLng = userState.getLng();
            data.gpsTime = sdf.format(new Date(userState.getDate()));
            DBManager.getInstance().saveQuestAnswer(data, email);
            // The POI is taken out of UserState's list so the same touch point is not reported
            // again.
            userState.removePoiFromPoiList(poiId);

            // Sent as a normal broadcast, not through the local manager used for "alert", so only
            // receivers registered on a context for this action get it.
            Intent broadcastIntent = new Intent("hu.welbetix.legendrally.UPDATE_DATABASE");
            broadcastIntent.putExtra("updateRaceTimer", false);
            sendBroadcast(broadcastIntent);
            return;
        }

        // Every POI type other than touch opens QuestActivity: finished turns into the rating
        // screen for the event, and any other type passes its own type and the POI id.
        Intent questIntent = new Intent(this, QuestActivity.class);
        if (type.equalsIgnoreCase("finished")) {
            // The event is closed and waypoint collection switched off before the rating screen
            // opens, so position samples stop as soon as the finish is reached.
            userState.closeCurrentEvent(eventId, email);
            sharedPrefsManager.setBoolean("collectWaypoint", false);
            questIntent.putExtra("type", "rating");
            questIntent.putExtra("eventId", eventId);
        } else {
            if (type.equalsIgnoreCase("start")) {
                // Reaching the start POI turns waypoint collection on; other quest types leave the
                // flag as it is.
                sharedPrefsManager.setBoolean("collectWaypoint", true);
            }
            questIntent.putExtra("type", type);
            questIntent.putExtra("id", poiId);
        }
        startActivity(questIntent);
    }

    private void showMessage(String title, String message) {
        // The activity is passed both as the context and as the Activity that CustomAlertDialog
        // keeps.
        new CustomAlertDialog(this, this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setTitle(title)
                .create()
                .show();
    }

    private void requestPermissions() {
        // POST_NOTIFICATIONS exists from API 33; below that level WRITE_EXTERNAL_STORAGE is
        // requested in its place.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        }
    }

    /**
     * The location service may run in the foreground only with the location permission.
     */
    private void startLocationService() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(this, new Intent(this, LocationForegroundService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            // Tried again here because the user may have just granted fine location in the first
            // batch.
            startLocationService();
            // Background location can only be asked for once the foreground one is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION);
            }
        }
    }
}
