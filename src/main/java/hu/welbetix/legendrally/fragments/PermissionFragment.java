/*
 * Shows a status screen where each of six icons becomes a success or fail mark, depending on
 * whether the network is reachable or a runtime permission is currently granted. onCreateView
 * inflates the layout, and onViewCreated binds the six ImageViews and then calls checkPermissions.
 * checkPermissions only reads the current state and sets the icons; it never requests anything.
 * The fragment also joins the options menu and forces icons on optional menu items to show.
 * checkPermissions needs the views bound first, so calling it before onViewCreated would use null
 * fields.
 */
package hu.welbetix.legendrally.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.utils.InternetConnectivity;

public class PermissionFragment extends Fragment {

    private static final String TAG = "PermissionFragment";
    /**
     * The icon fields are null until onViewCreated binds them.
     */
    private ImageView ivPermissionBackgroundLocation;
    private ImageView ivPermissionFineLocation;
    private ImageView ivPermissionNotification;
    private ImageView ivPermissionStorage;
    private ImageView ivPermissionInternet;
    private ImageView ivPermissionCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only an AppCompat MenuBuilder offers setOptionalIconsVisible, so the cast is guarded;
        // any other menu type is left as it is.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivPermissionInternet = view.findViewById(R.id.ivPermissionInternet);
        ivPermissionCamera = view.findViewById(R.id.ivPermissionCamera);
        ivPermissionStorage = view.findViewById(R.id.ivPermissionStorage);
        ivPermissionNotification = view.findViewById(R.id.ivPermissionNotification);
        ivPermissionFineLocation = view.findViewById(R.id.ivPermissionFineLocation);
        ivPermissionBackgroundLocation = view.findViewById(R.id.ivPermissionBackgroundLocation);
        // The icons reflect the state at view creation; because checkPermissions is public, a
        // caller can run it again to refresh them.
        checkPermissions();
    }

    /**
     * Each branch overwrites its icon, so repeated calls are harmless; getContext() must be
     * non-null, so call this only while the fragment is attached.
     */
    public void checkPermissions() {
        // The internet icon reflects live network reachability, not the INTERNET permission.
        if(InternetConnectivity.isNetworkAvailable(getContext())) {
            ivPermissionInternet.setImageResource(R.drawable.ic_success);
        }else {
            ivPermissionInternet.setImageResource(R.drawable.ic_fail);
        }

        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ivPermissionCamera.setImageResource(R.drawable.ic_fail);
        }else {
            ivPermissionCamera.setImageResource(R.drawable.ic_success);
        }

        // On API 32 and above, storage is shown as success without any check; on 31 and below, the
        // WRITE_EXTERNAL_STORAGE grant decides it.
        if (Build.VERSION.SDK_INT > 31) {
            ivPermissionStorage.setImageResource(R.drawable.ic_success);
        }else {
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ivPermissionStorage.setImageResource(R.drawable.ic_fail);
            }else {
                ivPermissionStorage.setImageResource(R.drawable.ic_success);

            }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // show notifications as granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ivPermissionNotification.setImageResource(R.drawable.ic_fail);
            } else {
                ivPermissionNotification.setImageResource(R.drawable.ic_success);
            }
        } else {
            ivPermissionNotification.setImageResource(R.drawable.ic_success);
        }

        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ivPermissionFineLocation.setImageResource(R.drawable.ic_fail);
        }else {
            ivPermissionFineLocation.setImageResource(R.drawable.ic_success);
        }

        // Background location is checked on its own, so it can show fail while fine location shows
        // success.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ivPermissionBackgroundLocation.setImageResource(R.drawable.ic_fail);
        } else {
            ivPermissionBackgroundLocation.setImageResource(R.drawable.ic_success);
        }
    }
}
