/*
 * Shows one quest point's cover image, name and description, and lets the user start it or send
 * feedback. onViewCreated reads the point id from the fragment arguments into poiId, binds the
 * views and calls loadQuestDataIntoUI, which fills them from DBManager. Tapping start records the
 * user's current position and time for that id and marks the stored event as started. It then
 * drops the point from UserState's list and closes the host activity. The feedback button opens a
 * FeedbackDialog. onClick reads poiId, so onViewCreated must have set it before any click.
 */
package hu.welbetix.legendrally.fragments;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StartFragment extends Fragment implements View.OnClickListener {

    Gson gson;
    DBManager dbManager;

    ImageView iwStartCover;
    TextView tvStartName, tvStartDescription;

    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
    private String email;
    /**
     * Point id taken from the "id" argument, or 0 when the key is absent; the loader and the start
     * handler both use it.
     */
    Integer poiId;
    public StartFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        email = sharedPrefsManager.getString("email","");
        dbManager = DBManager.getInstance();
        gson = new Gson();

        iwStartCover = view.findViewById(R.id.iwStartCover);
        tvStartName = view.findViewById(R.id.tvStartName);
        tvStartDescription = view.findViewById(R.id.tvStartDescription);

        // getArguments must return a bundle here, so the fragment has to be created with arguments
        // set.
        poiId = this.getArguments().getInt("id",0);

        Button btnQuestStart = view.findViewById(R.id.btnQuestStart);
        Button btnStartFeedback = view.findViewById(R.id.btnStartFeedback);

        btnQuestStart.setOnClickListener(this);
        btnStartFeedback.setOnClickListener(this);

        loadQuestDataIntoUI(poiId);
    }

    /**
     * Any exception from the database load is logged and handled like a missing row: the method
     * returns and the views keep their inflated state.
     */
    public void loadQuestDataIntoUI(Integer questId){
        Poi poi = null;
        try {
            poi = dbManager.loadQuestData(questId);
        }catch(Exception e){
            Log.e("SQL", e.toString());
        }
        if (poi == null) {
            return;
        }
        // cover, name and description must be non-null, since isEmpty is called on each. An empty
        // value hides the matching view with GONE, so it takes no space in the layout.
        if (!poi.cover.isEmpty()) {
            byte[] decodedString;
            // From API 26 the java.util basic decoder is used; it throws IllegalArgumentException
            // on characters outside the Base64 alphabet, such as line breaks. Older releases use
            // the Android decoder with DEFAULT flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedString = Base64.getDecoder().decode(poi.cover);
            }else{
                decodedString = android.util.Base64.decode(poi.cover, android.util.Base64.DEFAULT);
            }
            iwStartCover.setVisibility(View.VISIBLE);
            // decodeByteArray returns null for bytes that are not a supported image, so the view
            // is shown but empty.
            iwStartCover.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        } else {
            iwStartCover.setVisibility(View.GONE);
        }
        if (!poi.name.isEmpty()) {
            tvStartName.setVisibility(View.VISIBLE);
            tvStartName.setText(poi.name);
        } else {
            tvStartName.setVisibility(View.GONE);
        }
        if (!poi.description.isEmpty()) {
            tvStartDescription.setVisibility(View.VISIBLE);
            tvStartDescription.setText(poi.description);
        } else {
            tvStartDescription.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnQuestStart:
                UserState userState = UserState.getInstance(this.getContext());
                Integer eventId = sharedPrefsManager.getInt("eventId",0);
                String email = sharedPrefsManager.getString("email","");

                // Times are written in GMT, not local time; for example a UserState date of 0 ms
                // formats as 1970-01-01 00:00:00.
                SimpleDateFormat gpsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    gpsDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                Data poiData = new Data();
                    poiData.id = poiId;
                    poiData.gpsLat = userState.getLat();
                    poiData.gpsLng = userState.getLng();
                    poiData.gpsTime = gpsDateFormat.format(new Date(userState.getDate()));

                // Both writes share one try block. If either throws, the poi stays in the list and
                // the screen stays open, so the start can be tapped again.
                try{
                    dbManager.saveQuestAnswer(poiData, email);
                    dbManager.updateEventStatus(eventId, email, "Started");

                } catch(Exception e){
                    Log.e("SQL",e.toString());
                    return;
                }

                // Reached only after both writes succeed; finish then closes the host activity.
                userState.removePoiFromPoiList(poiId);

                getActivity().finish();
                break;

            case R.id.btnStartFeedback:
                FeedbackDialog feedbackDialog = new FeedbackDialog(this.getContext(),this.getActivity());
                feedbackDialog.create().show();
                break;
        }

    }
}
