/*
 * Registers a new player account from a form and signs the device in on success. onClick checks
 * the fields in a fixed order and stops at the first failure with a toast. When all checks pass,
 * it copies the fields into an AuthRequest, adds device data and queues a POST to the registration
 * endpoint. A reply carrying a device id stores the account details in shared preferences, marks
 * the user logged in and replaces this screen with MainActivity. An error reply shows an alert
 * chosen from the HTTP status.
 */
package hu.welbetix.legendrally.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.model.AuthRequest;
import hu.welbetix.legendrally.model.AuthResponse;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.DeviceData;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;

public class SignUpFragment extends Fragment implements View.OnClickListener {

    private static final int MENU_DARKMODE = Menu.FIRST + 1;
    private static final int MENU_LANG = Menu.FIRST + 2;

    private EditText etSignupEmail = null;
    private EditText etSignupPassword = null;
    private EditText etSignupPasswordAgain = null;
    private EditText etSignupName = null;
    private EditText etSignupNickname = null;
    private EditText etSignupTeamName = null;
    private EditText etSignupPhoneNumber = null;

    /**
     * Set in onCreate, before the view exists, so both response listeners can use it.
     */
    private SharedPrefsManager sharedPrefsManager;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefsManager = SharedPrefsManager.getInstance();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSignupEmail = view.findViewById(R.id.etSignupEmail);
        etSignupPassword = view.findViewById(R.id.etSignupPassword);
        etSignupPasswordAgain = view.findViewById(R.id.etSignupPasswordAgain);
        etSignupName = view.findViewById(R.id.etSignupName);
        etSignupNickname = view.findViewById(R.id.etSignupNickname);
        etSignupTeamName = view.findViewById(R.id.etSignupTeamName);
        etSignupPhoneNumber = view.findViewById(R.id.etSignupPhoneNumber);
        getView().findViewById(R.id.btnSignUp).setOnClickListener(this);
    }

    /**
     * Each check reads the live field text, and the order of the checks decides which message the
     * player sees first when several fields are wrong.
     */
    @Override
    public void onClick(View view) {

        // Email
        if (!etSignupEmail.getText().toString().matches("^[\\w-\\.]+@([\\w-]+\\.)+[\\w-]{2,4}$")) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_email), Toast.LENGTH_LONG).show();
            return;
        }
        // Password
        if (etSignupPassword.getText().toString().length() < 8) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_password_length), Toast.LENGTH_LONG).show();
            return;
        }
        // Password again
        if (!etSignupPassword.getText().toString().equals(etSignupPasswordAgain.getText().toString())) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_passwords), Toast.LENGTH_LONG).show();
            return;
        }
        // Name
        if (etSignupName.getText().toString().length() < 3) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_name), Toast.LENGTH_LONG).show();
            return;
        }
        // Nickname
        if (etSignupNickname.getText().toString().length() < 3) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_nickname), Toast.LENGTH_LONG).show();
            return;
        }
        // Team name
        if (etSignupTeamName.getText().toString().length() < 3) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_team_name), Toast.LENGTH_LONG).show();
            return;
        }
        // Phone number
        if (etSignupPhoneNumber.getText().toString().length() != 0 && !etSignupPhoneNumber.getText().toString().matches("\\+\\d{1,20}$")) {
            Toast.makeText(getContext(), getString(R.string.msg_signup_phone), Toast.LENGTH_LONG).show();
            return;
        }

        // API

        AuthRequest authRequest = new AuthRequest();

        authRequest.setEmail(etSignupEmail.getText().toString());
        authRequest.setPassword(etSignupPassword.getText().toString());
        authRequest.setName(etSignupName.getText().toString());
        authRequest.setNickname(etSignupNickname.getText().toString());
        authRequest.setTeamName(etSignupTeamName.getText().toString());
        authRequest.setPhoneNumber(etSignupPhoneNumber.getText().toString());
        authRequest.setDeviceData(DeviceData.getData());
        authRequest.setLog("Mobil app registration");

        GsonRequest<AuthResponse> gsonRequest = new GsonRequest<>(
                Request.Method.POST,
                "https://rally.example/api/v2/registration",
                AuthResponse.class,
                null,
                authRequest,
                new Response.Listener<AuthResponse>() {
                    @Override
                    public void onResponse(AuthResponse response) {
                        // An empty device id means no session was issued, so nothing is stored and
                        // the form stays open; the success line is logged in both cases.
                        if (!"".equals(response.deviceId)) {
                            sharedPrefsManager.setString("deviceId", response.deviceId);
                            sharedPrefsManager.setString("email", response.email);
                            sharedPrefsManager.setString("name", response.name);
                            sharedPrefsManager.setString("teamName", response.teamName);
                            // These keys are read elsewhere in the app: the rating request reads
                            // "deviceId" and the quiz save reads "email".
                            sharedPrefsManager.setBoolean("isLoggedIn", true);

                            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                            startActivity(mainIntent);
                            // Finishing the host after starting MainActivity means the back button
                            // does not return to the sign-up form.
                            getActivity().finish();
                        }
                        Log.e("Sign Up", "Success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = new ErrorResponse();
                        String message = "";

                        // A null networkResponse means no HTTP reply arrived, so the connection
                        // message is used.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // The body is parsed before the status is checked, so a
                                    // malformed body jumps to the catch with message still empty,
                                    // even for 400, 409 and 410.
                                    errorResponse = gson.fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorResponse.class);
                                    switch (error.networkResponse.statusCode) {
                                        case 400:
                                            message = getString(R.string.signup_400);
                                            break;
                                        case 409:
                                            message = getString(R.string.signup_409);
                                            break;
                                        case 410:
                                            message = getString(R.string.signup_410);
                                            break;
                                        default:
                                            // Unlisted statuses show the server's error text; an empty
                                            // body parses to null.
                                            message = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : getString(R.string.msg_connection_error);
                                            break;
                                    }
                                    Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                } catch(UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            message = getString(R.string.msg_connection_error);
                        }

                        // The dialog is shown for every error, including when message is still
                        // empty after a null or malformed body.
                        new CustomAlertDialog(getContext(), getActivity())
                                .setMessage(message)
                                .setIcon(R.drawable.ic_fail)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                            }
                                        }).create().show();
                    }
                });

        // The request runs without blocking, and taps made while it is pending queue further
        // registrations.
        RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequest);
    }
}
