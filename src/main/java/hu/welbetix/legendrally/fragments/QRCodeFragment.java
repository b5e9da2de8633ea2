/*
 * Shows one QR-code quest in the same way as the photo quest, but the answer is the text of a
 * scanned QR code. Tapping the quest button launches the scanner. The launcher callback packs the
 * scanned text into Data.secret, together with the user's last position and GMT time, and saves it
 * through DBManager. After a successful save the POI is removed, and the callback either plays the
 * POI's video through QuestActivity or closes the activity. loadQuestDataIntoUI sets the video
 * field that the callback later reads, so the view must be created before a scan result arrives.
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.QRCodeActivity;
import hu.welbetix.legendrally.activities.QuestActivity;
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

public class QRCodeFragment extends Fragment implements View.OnClickListener {

    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
    private String email;
    DBManager dbManager;
    Gson gson;
    Integer poiId;
    ImageView iwQRCodeCover;
    TextView tvQRCodeName, tvQRCodeDescription;
    /**
     * This field is null unless the loaded POI has a video; the scan callback reads it to decide
     * between playing the video and closing the activity.
     */
    String video;

    /**
     * registerForActivityResult must be called before the fragment is created, which is why the
     * launcher is registered as a field initialiser.
     */
    private final ActivityResultLauncher<ScanOptions> fragmentLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents means the scan was cancelled or produced nothing, so nothing is
                // saved.
                if (result.getContents() != null) {
                    Data quest = new Data();
                    UserState userState = UserState.getInstance(getContext());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    quest.id = poiId;
                    quest.gpsLat = userState.getLat();
                    quest.gpsLng = userState.getLng();
                    quest.gpsTime = sdf.format(new Date(userState.getDate()));
                    // The raw scanned text is sent as the answer; it is not checked here.
                    quest.secret = result.getContents();

                    try {
                        dbManager.saveQuestAnswer(quest, email);
                    } catch (Exception e) {
                        // On failure the POI stays and the screen stays open, so the user can scan
                        // again.
                        Log.e("SQL", e.toString());
                        return;
                    }

                    userState.removePoiFromPoiList(poiId);
                    // The host activity is cast to QuestActivity, so when a video is set the
                    // fragment must be hosted by one.
                    if (video != null && !video.isEmpty()) {
                        ((QuestActivity) getActivity()).showVideo(video);
                    } else {
                        getActivity().finish();
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty string stands in when no email is stored.
        email = sharedPrefsManager.getString("email", "");
        dbManager = DBManager.getInstance();
        gson = new Gson();
        iwQRCodeCover = view.findViewById(R.id.iwQRCodeCover);
        tvQRCodeName = view.findViewById(R.id.tvQRCodeName);
        tvQRCodeDescription = view.findViewById(R.id.tvQRCodeDescription);
        // A missing "id" argument yields 0, which is looked up like any other id.
        poiId = getArguments().getInt("id", 0);
        Button btnQuestQRCode = view.findViewById(R.id.btnQuestQRCode);
        Button btnQRCodeFeedback = view.findViewById(R.id.btnQRCodeFeedback);

        btnQuestQRCode.setOnClickListener(this);
        btnQRCodeFeedback.setOnClickListener(this);

        loadQuestDataIntoUI(poiId);
    }

    public void loadQuestDataIntoUI(Integer poiId) {
        Poi poi = null;
        try {
            poi = dbManager.loadQuestData(poiId);
        } catch (Exception e) {
            Log.e("SQL", e.toString());
        }
        // With no POI, the whole host activity closes rather than showing an empty screen.
        if (poi == null) {
            getActivity().finish();
            return;
        }

        if(!poi.video.isEmpty()) {
            // The POI's video path is appended to a fixed media prefix; when the path is empty,
            // video stays null.
            video = "https://media.example" + poi.video;
        }

        byte[] cover;
        if(!poi.cover.isEmpty()) {
            // java.util.Base64 exists only from API 26 (O), so older devices decode with
            // android.util.Base64.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                cover = Base64.getDecoder().decode(poi.cover);
            } else {
                cover = android.util.Base64.decode(poi.cover, android.util.Base64.DEFAULT);
            }

            iwQRCodeCover.setVisibility(View.VISIBLE);
            iwQRCodeCover.setImageBitmap(BitmapFactory.decodeByteArray(cover, 0, cover.length));
        } else {
            iwQRCodeCover.setVisibility(View.GONE);
        }

        if(!poi.name.isEmpty()) {
            tvQRCodeName.setVisibility(View.VISIBLE);
            tvQRCodeName.setText(poi.name);
        } else {
            tvQRCodeName.setVisibility(View.GONE);
        }

        if(!poi.description.isEmpty()) {
            tvQRCodeDescription.setVisibility(View.VISIBLE);
            tvQRCodeDescription.setText(poi.description);
        } else {
            tvQRCodeDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnQuestQRCode) {
            ScanOptions options = new ScanOptions();
            // The scanner accepts only QR codes, uses the app's QRCodeActivity as its screen,
            // allows rotation and beeps on a successful read.
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setCaptureActivity(QRCodeActivity.class);
            options.setOrientationLocked(false);
            options.setBeepEnabled(true);

            // The result arrives asynchronously in the fragmentLauncher callback above.
            fragmentLauncher.launch(options);
        }
        else if (id == R.id.btnQRCodeFeedback) {
            FeedbackDialog dialog = new FeedbackDialog(getContext(), getActivity());
            dialog.create().show();
        }
    }
}
