/*
 * Lets a team view and edit its profile, which is stored on the server under this device's id.
 * onViewCreated binds the form, fills the vehicle-type spinner and calls loadTeamSettingsData,
 * which sends a Volley request to API_URL/user/<deviceId> and copies the TeamSettingsResponse into
 * the fields. The save button checks that both password fields match, builds a TeamSettingsRequest
 * from the form and sends it as a PUT to the same URL. On success it clears the passwords, stores
 * the team name in SharedPrefsManager and refreshes MainActivity's navigation header. Errors from
 * either request are shown in a CustomAlertDialog. Each error listener and the save success
 * listener return early once the fragment is no longer added.
 */
package hu.welbetix.legendrally.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.adapters.VehicleTypeAdapter;
import hu.welbetix.legendrally.model.AuthResponse;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.TeamSettingsRequest;
import hu.welbetix.legendrally.model.TeamSettingsResponse;
import hu.welbetix.legendrally.model.VehicleType;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TeamSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TeamSettingsFragment";
    /**
     * Base of every request URL here; the user path with deviceId is appended to it.
     */
    private static final String API_URL = "https://api.example/api/v2";

    /**
     * Shared Volley queue from RequestQueueManager. Requests added to it run off the main thread,
     * and their listeners are called back on the main thread.
     */
    private RequestQueueManager requestQueue = null;
    /**
     * Holds the three vehicle types built in onViewCreated. The load listener also uses it to turn
     * the server's vehicle type into a spinner position.
     */
    private VehicleTypeAdapter vehicleTypeAdapter = null;
    /**
     * Bound in onViewCreated. The listeners of both requests read and write these fields, so
     * onViewCreated must run before either request is sent.
     */
    private EditText  etSettingsName = null,
                      etSettingsNickname = null,
                      etSettingsTeamName = null,
                      etSettingsNavigatorName = null,
                      etSettingsPhoneNumber = null,
                      etSettingsPlateNumber = null,
                      etSettingsEmergencyEmail = null,
                      etSettingsPassword = null,
                      etSettingsPasswordAgain = null;
    private Spinner spSettingsVehicleType = null;
    private Button btnSave = null;

    SharedPrefsManager sharedPrefsManager = null;

    /**
     * Read once in onViewCreated with an empty default. With an empty id, both requests go to
     * API_URL + "/user/" with nothing after the slash.
     */
    String deviceId = null;

    public TeamSettingsFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        // setOptionalIconsVisible exists only on AppCompat's MenuBuilder, so the cast is guarded
        // by instanceof. It makes icons show for overflow menu items, which hide them by default.
        if(menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_team_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestQueue = RequestQueueManager.getInstance(getContext());

        sharedPrefsManager = SharedPrefsManager.getInstance();
        deviceId = sharedPrefsManager.getString("deviceId", "");

        etSettingsName = view.findViewById(R.id.etSettingsName);
        etSettingsNickname = view.findViewById(R.id.etSettingsNickname);
        etSettingsTeamName = view.findViewById(R.id.etSettingsTeamName);
        etSettingsNavigatorName = view.findViewById(R.id.etSettingsNavigatorName);
        etSettingsPhoneNumber = view.findViewById(R.id.etSettingsPhoneNumber);
        spSettingsVehicleType = view.findViewById(R.id.spSettingsVehicleType);
        etSettingsPlateNumber = view.findViewById(R.id.etSettingsPlateNumber);
        etSettingsEmergencyEmail = view.findViewById(R.id.etSettingsEmergencyEmail);
        etSettingsPassword = view.findViewById(R.id.etSettingsPassword);
        etSettingsPasswordAgain = view.findViewById(R.id.etSettingsPasswordAgain);

        // List order sets the spinner order. Each entry pairs a fixed string with a label from
        // resources. On save, the selected entry's getType value is sent.
        List<VehicleType> vehicleTypeList = new ArrayList<VehicleType>();
        vehicleTypeList.add(new VehicleType("car", this.getString(R.string.vehicle_type_car)));
        vehicleTypeList.add(new VehicleType("bicycle", this.getString(R.string.vehicle_type_bicycle)));
        vehicleTypeList.add(new VehicleType("onfoot",this.getString(R.string.vehicle_type_nofoot)));
        vehicleTypeAdapter = new VehicleTypeAdapter(this.getContext(),vehicleTypeList);
        spSettingsVehicleType.setAdapter(vehicleTypeAdapter);

        btnSave = view.findViewById(R.id.btnSettingsSave);
        btnSave.setOnClickListener(this);

        // Called last, after every field and the adapter are bound, because the success listener
        // writes into all of them.
        loadTeamSettingsData();
    }

    /**
     * No method argument or body is passed here, unlike the PUT in onClick. The reply JSON is
     * parsed into TeamSettingsResponse, and the headers argument is null.
     */
    private void loadTeamSettingsData(){
        // Request a json response from the provided URL.
        GsonRequest<TeamSettingsResponse> teamSettingsRequest = new GsonRequest<TeamSettingsResponse>(
                API_URL+"/user/"+deviceId,
                TeamSettingsResponse.class, null,
                new Response.Listener<TeamSettingsResponse>() {
                    @Override
                    public void onResponse(TeamSettingsResponse response) {
                        // Response fields are copied straight in. setText with null shows empty
                        // text.
                        etSettingsName.setText(response.name);
                        etSettingsNickname.setText(response.nickname);
                        etSettingsTeamName.setText(response.teamName);
                        etSettingsNavigatorName.setText(response.navigatorName);
                        etSettingsPhoneNumber.setText(response.phoneNumber);
                        spSettingsVehicleType.setSelection(vehicleTypeAdapter.getPosition(response.vehicleType));
                        etSettingsPlateNumber.setText(response.plateNumber);
                        etSettingsEmergencyEmail.setText(response.emergencyEmail);

                        Log.e(TAG,"Load data success");
                    }
                },

                new Response.ErrorListener() {      // Error listener
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A screen already left has no activity to show the dialog in.
                        if (!isAdded()) return;
                        Gson gsonFail = new Gson();
                        ErrorResponse errorResponse = new ErrorResponse();
                        String alertMessage = "";

                        // There are three outcomes. A response with a body shows the parsed or
                        // fallback message and returns here. A response without a body falls
                        // through with alertMessage still empty, so the second dialog shows no
                        // text. No response at all, such as a timeout or no connection, falls
                        // through with the fixed network-error text.
                        if (null != error.networkResponse) {

                            // Kept as a string because it serves as the log tag below, e.g. "404".
                            String statusCode = String.valueOf(error.networkResponse.statusCode);

                            if (error.networkResponse.data != null) {
                                try {
                                    // If the body is not valid JSON, errorResponse stays the empty
                                    // instance created above; an empty body parses to null.
                                    errorResponse = gsonFail.fromJson(new String(error.networkResponse.data,"UTF-8"),ErrorResponse.class);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                // An empty error text from the server is shown as it is. Only a
                                // null parse result or a null error field uses the fallback text.
                                alertMessage = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : "Hálózati hiba";

                                CustomAlertDialog  dialog = new CustomAlertDialog(getContext(),getActivity())
                                        .setMessage(alertMessage)
                                        .setIcon(R.drawable.ic_fail)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                            }
                                        });
                                dialog.create().show();
                                Log.e(statusCode, alertMessage);
                                return;
                            }

                        } else {
                            // Other errors
                            alertMessage = "Hálózati hiba";
                        }
                        CustomAlertDialog  dialog = new CustomAlertDialog(getContext(),getActivity())
                                .setMessage(alertMessage)
                                .setIcon(R.drawable.ic_fail)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        dialog.create().show();
                    }
                });
        // Adding the request to the queue starts it. The fields stay as they are until the reply
        // arrives.
        requestQueue.getRequestQueue().add(teamSettingsRequest);
    }

    @Override
    public void onClick(View view) {
            // onClick does not check the view id; it is registered only on btnSave. Two empty
            // password fields count as a match, so a save without a password change passes this
            // check.
            if (!etSettingsPassword.getText().toString().equals(etSettingsPasswordAgain.getText().toString())) {
                Toast.makeText(this.getActivity(), getString(R.string.msg_password_mismatch), Toast.LENGTH_SHORT).show();
                return;
        }

        TeamSettingsRequest teamSettingsRequest = new TeamSettingsRequest();
            teamSettingsRequest.setName(etSettingsName.getText().toString());
            teamSettingsRequest.setNickname(etSettingsNickname.getText().toString());
            teamSettingsRequest.setTeamName(etSettingsTeamName.getText().toString());
            teamSettingsRequest.setNavigatorName(etSettingsNavigatorName.getText().toString());
            teamSettingsRequest.setPhoneNumber(etSettingsPhoneNumber.getText().toString());
            // The spinner is filled with three entries in onViewCreated and selects the first by
            // default, so a selected item exists here.
            VehicleType selectedType = (VehicleType) spSettingsVehicleType.getSelectedItem();
            teamSettingsRequest.setVehicleType(selectedType.getType());
            teamSettingsRequest.setPlateNumber(etSettingsPlateNumber.getText().toString());
            teamSettingsRequest.setEmergencyEmail(etSettingsEmergencyEmail.getText().toString());
        // A blank password is left out, so the request carries no password when both fields are
        // blank.
        if (!etSettingsPassword.getText().toString().equalsIgnoreCase("")) {
            teamSettingsRequest.setPassword(etSettingsPassword.getText().toString());
        }

        // Same URL as the load, sent as a PUT with the filled request object as the body. The
        // success listener works from the form fields, not from the response.
        GsonRequest<AuthResponse> saveAccountRequest = new GsonRequest<AuthResponse>(
                Request.Method.PUT,
                API_URL+"/user/"+deviceId,
                AuthResponse.class, null,
                teamSettingsRequest,
                new Response.Listener<AuthResponse>() {
                    @Override
                    public void onResponse(AuthResponse response) {
                        // These steps run before the isAdded check, so the passwords are cleared
                        // and the team name is stored even if the screen was left. The stored team
                        // name comes from the field, not from the server's reply.
                        etSettingsPassword.setText("");
                        etSettingsPasswordAgain.setText("");
                        sharedPrefsManager.setString("teamName",etSettingsTeamName.getText().toString());
                        // A screen already left has no activity to refresh or to show the dialog in.
                        if (!isAdded()) return;
                        ((MainActivity)getActivity()).setNavigationHeaderText();

                        // The cast above requires the host activity to be a MainActivity.
                        CustomAlertDialog  dialog = new CustomAlertDialog(getContext(),getActivity())
                                .setMessage(getString(R.string.msg_save_success))
                                .setIcon(R.drawable.ic_success)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        dialog.create().show();
                        Log.e("Settings","Save settings success");
                    }
                },

                new Response.ErrorListener() {      // Error listener
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A screen already left has no activity to show the dialog in.
                        if (!isAdded()) return;
                        Gson gsonFail = new Gson();
                        ErrorResponse errorResponse = new ErrorResponse();
                        String alertMessage = "";

                        // Unlike the load listener, no branch returns early, so every error
                        // reaches the single dialog below. A response without a body also leaves
                        // alertMessage empty.
                        if (null != error.networkResponse) {

                            String statusCode = String.valueOf(error.networkResponse.statusCode);

                            if (error.networkResponse.data != null) {
                                try {
                                    errorResponse = gsonFail.fromJson(new String(error.networkResponse.data,"UTF-8"),ErrorResponse.class);
                                    // alertMessage is set only when the body parses. Otherwise it
                                    // stays "" and the dialog shows no text. An empty body parses to
                                    // null and shows the connection error.
                                    alertMessage = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : getString(R.string.msg_connection_error);
                                    Log.e(statusCode, alertMessage);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Other errors
                            alertMessage = getString(R.string.msg_connection_error);
                        }

                        // Depending on the branches above, the message is the server's error text,
                        // the connection-error string, or empty.
                        CustomAlertDialog  dialog = new CustomAlertDialog(getContext(),getActivity())
                                .setMessage(alertMessage)
                                .setIcon(R.drawable.ic_fail)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        dialog.create().show();
                    }
                });
        requestQueue.getRequestQueue().add(saveAccountRequest);
    }
}
