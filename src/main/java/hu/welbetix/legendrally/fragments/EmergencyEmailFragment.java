/*
 * Sends the text typed into the message field to a remote emergency-mail endpoint when the send
 * button is tapped, and reports the outcome in a dialog. onViewCreated binds the field and
 * attaches this fragment as the button's click listener. onClick reads the stored device id, wraps
 * the message in a request object and adds a POST to the shared Volley request queue. The success
 * listener shows a confirmation and clears the field on OK. The error listener turns the HTTP
 * status or the server's error body into a failure dialog.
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

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.EmergencyEmailRequest;
import hu.welbetix.legendrally.model.EmergencyEmailResponse;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;

/**
 * Emergency email send fragment
 */
public class EmergencyEmailFragment extends Fragment implements View.OnClickListener {

    /**
     * Read when the request is built, and cleared only after the user confirms the success dialog.
     */
    private EditText etEmailMessage;
    /**
     * Assigned in onViewCreated before the button gets its listener, so onClick always finds it
     * set.
     */
    private SharedPrefsManager sharedPrefsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only a MenuBuilder supports optional icons; any other Menu keeps its default look.
        if (menu instanceof MenuBuilder){
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPrefsManager = SharedPrefsManager.getInstance();

        etEmailMessage = view.findViewById(R.id.etEmailMessage);

        Button btnEmailSend = view.findViewById(R.id.btnEmailSend);
        // This is the only listener shown, and onClick does not check the view id, so every call
        // of onClick sends a request.
        btnEmailSend.setOnClickListener(this);


    }

    /**
     * Handle button clicks
     * @param view: the passed view
     */
    @Override
    public void onClick(View view) {

        // With no stored device id, the default empty string leaves the query parameter without a
        // value.
        String deviceId = sharedPrefsManager.getString("deviceId","");
        String URL = "https://api.example/api/v2/emergency/mail?deviceid=" + deviceId;
        EmergencyEmailRequest emergencyEmailRequest = new EmergencyEmailRequest();
        // The message is not checked locally, so an empty message is still sent; a 400 reply then
        // shows the missing-message text.
        emergencyEmailRequest.setMessage(etEmailMessage.getText().toString());
        GsonRequest<EmergencyEmailResponse[]> gsonRequest = new GsonRequest<EmergencyEmailResponse[]>(
                Request.Method.POST,
                URL,
                EmergencyEmailResponse[].class,
                null,
                emergencyEmailRequest,
                new Response.Listener<EmergencyEmailResponse[]>() {
                    @Override
                    public void onResponse(EmergencyEmailResponse[] response) {

                        // The response array is not inspected, so any successful reply shows the
                        // same confirmation.
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), getActivity())
                                .setMessage(getString(R.string.msg_emergency_email_send_success))
                                .setIcon(R.drawable.ic_success)
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { //CHECKSTYLE IGNORE ParameterName FOR 4 LINES
                                        // The field is cleared here rather than in onResponse, so
                                        // the text stays visible until the user confirms.
                                        etEmailMessage.setText("");
                                        dialog.cancel();
                                    }
                                });
                        customAlertDialog.create().show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Gson gson = new Gson();
                        String message = "";
                        // This default is replaced by the parse result, and only the default
                        // status branch reads it.
                        ErrorResponse errorResponse = new ErrorResponse();
                        if (error.networkResponse != null) {
                            // A reply with null data leaves the message empty, so no dialog is
                            // shown.
                            if (error.networkResponse.data != null) {
                                try {
                                    // Every Java platform must support UTF-8, so the catch for
                                    // UnsupportedEncodingException below is not expected to run.
                                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                                    // The body is parsed before the status switch. A malformed
                                    // body therefore skips the switch, even for 400 or 403, and
                                    // shows the connection error.
                                    errorResponse = gson.fromJson(responseBody, ErrorResponse.class);
                                    switch (error.networkResponse.statusCode) {
                                        case 400:
                                            message = getString(R.string.msg_emergency_email_missing);
                                            break;
                                        case 403:
                                            message = getString(R.string.msg_error_403);
                                            break;
                                        // Only other status codes show the server's own error
                                        // text; an empty body parses to null.
                                        default:
                                            message = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : getString(R.string.msg_connection_error);
                                    }
                                    // The status code is used as the log tag, so each code logs
                                    // under its own tag.
                                    Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                } catch (UnsupportedEncodingException e) {
                                    // On this path the message stays empty, so the user sees no
                                    // dialog.
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    // A malformed body for any status code ends here with the
                                    // generic connection error.
                                    message = getString(R.string.msg_connection_error);
                                }
                            }
                        } else {
                            // No HTTP reply reached the app (for example no connectivity or a
                            // timeout), so only the generic connection error is possible.
                            message = getString(R.string.msg_connection_error);
                        }
                        // An empty message means the error was only logged, and nothing is shown
                        // to the user.
                        if (!message.equalsIgnoreCase("")) {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), getActivity())
                                    .setMessage(message)
                                    .setIcon(R.drawable.ic_fail)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) { //CHECKSTYLE IGNORE ParameterName FOR 2 LINES
                                            dialog.cancel();
                                        }
                                    });
                            customAlertDialog.create().show();
                        }
                    }
                }
        );
        // The request runs asynchronously and onClick returns at once; each further tap before a
        // reply queues another request.
        RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequest);
    }
}
