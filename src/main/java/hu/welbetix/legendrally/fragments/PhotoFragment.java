/*
 * Displays one photo quest (cover image, name, description) loaded from DBManager by the POI id in
 * the fragment arguments, and lets the user take the answer photo. Tapping the quest button checks
 * the camera and storage permissions and requests them if needed. startCamera then creates a temp
 * JPEG in the app's external pictures folder and gives its FileProvider URI to a camera app.
 * onActivityResult reads that file back, scales it, JPEG- and Base64-encodes it into a Data record
 * with the user's last position and time, and saves it. Only after a successful save is the POI
 * removed from the user's list and the activity closed; currentImagePath carries the file path
 * from startCamera to onActivityResult.
 */
package hu.welbetix.legendrally.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.FeedbackDialog;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PhotoFragment extends Fragment implements View.OnClickListener {

    /**
     * This singleton is fetched when the fragment object is constructed, before any lifecycle
     * callback runs.
     */
    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
    private String email;
    DBManager dbManager;
    Gson gson;
    Integer poiId;
    ImageView iwPhotoCover;
    TextView tvPhotoName, tvPhotoDescription;
    /**
     * Lets onActivityResult tell this capture apart from other activity results.
     */
    final int REQUEST_TAKE_PHOTO = 100;
    /**
     * Absolute path of the temp file the camera writes into; startCamera sets it, and
     * onActivityResult reads and then deletes the file.
     */
    String currentImagePath = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty string stands in when no email is stored, and it is passed unchanged to
        // saveQuestAnswer.
        email = sharedPrefsManager.getString("email", "");
        dbManager = DBManager.getInstance();
        gson = new Gson();
        iwPhotoCover = view.findViewById(R.id.iwPhotoCover);
        tvPhotoName = view.findViewById(R.id.tvPhotoName);
        tvPhotoDescription = view.findViewById(R.id.tvPhotoDescription);
        // A missing "id" argument yields 0, which is then looked up like any other id;
        // getArguments() must not be null here.
        poiId = getArguments().getInt("id", 0);
        Button btnQuestPhoto = view.findViewById(R.id.btnQuestPhoto);
        Button btnPhotoFeedback = view.findViewById(R.id.btnPhotoFeedback);

        btnQuestPhoto.setOnClickListener(this);
        btnPhotoFeedback.setOnClickListener(this);

        loadQuestDataIntoUI(poiId);
    }

    public void loadQuestDataIntoUI(Integer poiId) {
        Poi poi = null;
        try {
            // Any exception from the lookup is logged and treated the same as "no such POI".
            poi = dbManager.loadQuestData(poiId);

        } catch (Exception e) {
            Log.e("SQL", e.toString());
        }
        // With no POI, the whole host activity closes rather than showing an empty screen.
        if (poi == null) {
            getActivity().finish();
            return;
        }

        byte[] cover;

        // cover, name and description are each expected to be non-null; an empty value hides its
        // view so the layout collapses around it.
        if(!poi.cover.isEmpty()) {
            // java.util.Base64 exists only from API 26 (O), so older devices decode with
            // android.util.Base64.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                cover = Base64.getDecoder().decode(poi.cover);
            } else {
                cover = android.util.Base64.decode(poi.cover, android.util.Base64.DEFAULT);
            }

            iwPhotoCover.setVisibility(View.VISIBLE);
            // BitmapFactory returns null for bytes it cannot decode, which leaves the ImageView
            // blank.
            iwPhotoCover.setImageBitmap(BitmapFactory.decodeByteArray(cover, 0, cover.length));
        } else {
            iwPhotoCover.setVisibility(View.GONE);
        }

        if(!poi.name.isEmpty()) {
            tvPhotoName.setVisibility(View.VISIBLE);
            tvPhotoName.setText(poi.name);
        } else {
            tvPhotoName.setVisibility(View.GONE);
        }

        if(!poi.description.isEmpty()) {
            tvPhotoDescription.setVisibility(View.VISIBLE);
            tvPhotoDescription.setText(poi.description);
        } else {
            tvPhotoDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnQuestPhoto) {
            // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted before the camera starts; if
            // either is missing, both are requested with code 1 and onRequestPermissionsResult
            // continues the flow.
            if(ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                startCamera();
            }
        }
        else if (id == R.id.btnPhotoFeedback) {
            FeedbackDialog dialog = new FeedbackDialog(getContext(), getActivity());
            dialog.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera grant (first in the request) is needed: the photo goes to the app's own
        // folder.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    private void startCamera() {
        File photoFile = null;
        Uri uri = null;

        try {
            // createTempFile inserts a unique part between "tmp_" and ".jpg", so each capture gets
            // a fresh file; on IOException the capture is abandoned after printing the trace.
            photoFile = File.createTempFile("tmp_",".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            currentImagePath = photoFile.getAbsolutePath();
            // The authority string must match the FileProvider registered for this app, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(getContext(), "hu.welbetix.legendrally.fileprovider", photoFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera app writes the picture to the file, so the image is
        // read from currentImagePath rather than from the result Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("Photo", "onActivityResult called");

        // A cancelled capture skips everything below, and the temp file is left in place.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Data quest = new Data();
            UserState userState = UserState.getInstance(getContext());

            // decodeFile loads the full-resolution image from the file the camera wrote.
            Bitmap resizedBitmap = BitmapFactory.decodeFile(currentImagePath);

            // The timestamp is formatted with a fixed pattern in GMT, whatever the device time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Scale down so that the longer side is at most 640 px
            int max = 640;
            // Images with both sides at or below 640 are kept unscaled; for example, 4000x3000
            // gives factor 640/4000 = 0.16 and becomes 640x480, and 500x800 gives factor 0.8 and
            // becomes 400x640.
            if(resizedBitmap.getHeight() > max || resizedBitmap.getWidth() > max) {
                int originalWidth = resizedBitmap.getWidth();
                int originalHeight = resizedBitmap.getHeight();
                int boundingDimension = max;
                int newWidth = originalWidth;
                int newHeight = originalHeight;
                double multFactor;

                // max is reused here to hold the longer side, while boundingDimension keeps the
                // 640 limit; the int casts below truncate.
                max = originalHeight >= originalWidth ? originalHeight : originalWidth;
                multFactor = (double)boundingDimension/max;
                newWidth = (int) (newWidth*multFactor);
                newHeight = (int) (newHeight*multFactor);

                resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, true);
            }

            // The bitmap is encoded as JPEG at quality 90 into the in-memory stream.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            // The temp file is removed once the compressed bytes are in memory, before the save,
            // so a failed save means the photo must be taken again.
            new File(currentImagePath).delete();

            quest.id = poiId;
            quest.gpsLat = userState.getLat();
            quest.gpsLng = userState.getLng();
            // userState.getDate() is passed to Date(long), so it is read as epoch milliseconds.
            quest.gpsTime = sdf.format(new Date(userState.getDate()));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                quest.photo = Base64.getEncoder().encodeToString(stream.toByteArray());
            } else {
                quest.photo = android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.DEFAULT);
            }

            try {
                dbManager.saveQuestAnswer(quest, email);
            } catch (Exception e) {
                // The POI stays and the screen stays open, so the photo can be taken again.
                Log.e("SQL", e.toString());
                return;
            }

            // The POI is removed only after saveQuestAnswer succeeds, so it is no longer offered
            // once it has been answered.
            userState.removePoiFromPoiList(poiId);
            getActivity().finish();
        }
    }
}
