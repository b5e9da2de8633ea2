/*
 * Sign-in screen. onViewCreated binds the email and password fields, the login button and a
 * two-entry language spinner. onClick posts the credentials and device data to the login endpoint
 * through the shared Volley queue. A response with a non-empty device id stores the account in
 * preferences and replaces the current activity with MainActivity. An error becomes a dialog: a
 * 403 gets its own localized text, other server errors show the error field of the JSON body, and
 * no response at all shows the connection error.
 */
package hu.welbetix.legendrally.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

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
import hu.welbetix.legendrally.adapters.LanguageSpinnerAdapter;
import hu.welbetix.legendrally.model.AuthRequest;
import hu.welbetix.legendrally.model.AuthResponse;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.Language;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.DeviceData;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Login form with the language choice. On success it stores the same account keys as sign-up and
 * opens the main screen.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onViewCreated; onClick reads them, and the button that calls onClick is also wired
     * there, so they are set before any click.
     */
    private EditText etLoginEmail = null;
    private EditText etLoginPassword = null;

    private SharedPrefsManager sharedPrefsManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefsManager = SharedPrefsManager.getInstance();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etLoginEmail = view.findViewById(R.id.etLoginEmail);
        etLoginPassword = view.findViewById(R.id.etLoginPassword);
        view.findViewById(R.id.btnLogin).setOnClickListener(this);

        List<Language> languages = new ArrayList<>();
        // setSelection below looks up the current LocaleHelper language code among these entries,
        // so the codes must be the same ones LocaleHelper stores.
        languages.add(new Language("hu", getString(R.string.lang_hu), R.drawable.flag_hu));
        languages.add(new Language("en", getString(R.string.lang_en), R.drawable.flag_en));
        final LanguageSpinnerAdapter languageAdapter = new LanguageSpinnerAdapter(getContext(), languages);
        Spinner spLanguage = view.findViewById(R.id.spLanguage);
        spLanguage.setAdapter(languageAdapter);
        spLanguage.setSelection(languageAdapter.getPosition(LocaleHelper.getLanguage(getContext())));
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                String langCode = ((Language) languageAdapter.getItem(position)).getLangCode();
                // The spinner also reports its initial selection; only a real change is applied.
                // The screen is recreated so attachBaseContext loads the new language.
                if (!langCode.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                    LocaleHelper.setLocale(getContext(), langCode);
                    getActivity().recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Built fresh on each tap from the current text of both fields.
        AuthRequest authRequest = new AuthRequest();
        authRequest.setEmail(etLoginEmail.getText().toString());
        authRequest.setPassword(etLoginPassword.getText().toString());
        authRequest.setDeviceData(DeviceData.getData());
        authRequest.setLog("Mobil app login");

        // Volley delivers both listeners on the main thread, so the preference writes, navigation
        // and dialog below run there.
        GsonRequest<AuthResponse> gsonRequest = new GsonRequest<>(
                Request.Method.POST,
                "https://rally.example/api/v2/login",
                AuthResponse.class,
                null,
                authRequest,
                new Response.Listener<AuthResponse>() {
                    @Override
                    public void onResponse(AuthResponse response) {
                        // The same keys as SignUpFragment stores.
                        if (!"".equals(response.deviceId)) {
                            sharedPrefsManager.setString("deviceId", response.deviceId);
                            sharedPrefsManager.setString("email", response.email);
                            sharedPrefsManager.setString("name", response.name);
                            sharedPrefsManager.setString("teamName", response.teamName);
                            sharedPrefsManager.setBoolean("isLoggedIn", true);

                            // MainActivity is started before this activity finishes, so the back
                            // button cannot return to the login screen.
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                        Log.e("Login", "Success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays empty if the body cannot be decoded or parsed, and the dialog then
                        // shows no text.
                        String message = "";

                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // The body is decoded as UTF-8 and parsed as ErrorResponse
                                    // even for a 403, whose text is then replaced by the localized
                                    // message.
                                    ErrorResponse errorResponse = new Gson().fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorResponse.class);
                                    if (error.networkResponse.statusCode == 403) {
                                        message = getString(R.string.login_403);
                                    } else {
                                        message = errorResponse.error;
                                    }
                                    Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // No network response means no server answer arrived at all, as with a
                            // timeout or no connection.
                            message = getString(R.string.msg_connection_error);
                        }

                        // Both the context and the activity come from the fragment, so this
                        // callback expects the fragment to still be attached.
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

        // add only queues the request; the listeners above run later, once the network call
        // completes.
        RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequest);
    }
}
