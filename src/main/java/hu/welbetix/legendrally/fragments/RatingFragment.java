/*
 * Lets the player rate an event on a star bar and sends the rating to the rally server.
 * onViewCreated reads the event id from the fragment arguments and wires the two buttons, and
 * onClick either calls sendRating or closes the host activity. sendRating builds a PUT request
 * carrying the rounded rating and queues it through RequestQueueManager. A successful reply closes
 * the activity; a failure shows an alert chosen from the HTTP status or from the server's error
 * text.
 */
package hu.welbetix.legendrally.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.RatingRequest;
import hu.welbetix.legendrally.model.RatingResponse;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;

public class RatingFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "RatingFragment";
    private RatingBar ratingBar;
    private SharedPrefsManager sharedPrefsManager;
    /**
     * Taken from the "eventId" argument; it is 0 when the argument is missing, and it goes into
     * the request URL as it is.
     */
    private Integer eventId;

    public RatingFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPrefsManager = SharedPrefsManager.getInstance();

        // getArguments() must return a bundle, so the fragment has to be created with arguments.
        eventId = getArguments().getInt("eventId", 0);
        Log.e(TAG, "EventId: " + eventId.toString());

        ratingBar = view.findViewById(R.id.rbRating);
        Button btnSendRating = view.findViewById(R.id.btnSendRating);
        Button btnSkipRating = view.findViewById(R.id.btnSkipRating);

        btnSendRating.setOnClickListener(this);
        btnSkipRating.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSendRating:
                    // The float rating is only logged here; sendRating reads the bar again when it
                    // builds the request.
                    Log.e(TAG, "Your rating is " + String.valueOf(ratingBar.getRating()));
                    sendRating();
                    break;
                // Skipping closes the activity without sending anything.
                case R.id.btnSkipRating:
                    getActivity().finish();
                    break;
            }
    }

    /**
     * Sends the rating without blocking; the screen stays open until a reply or error arrives, and
     * each tap on send queues one more request.
     */
    public void sendRating() {
        // The device id stored at sign-up identifies the player in the query string; when none is
        // stored the parameter is sent empty.
        String deviceId = sharedPrefsManager.getString("deviceId", "");

        RatingRequest request = new RatingRequest();
        // Math.round turns the float rating into an int, rounding halves up: 3.5 stars send 4, 2.5
        // send 3, and an untouched bar sends 0.
        request.setRate(Math.round(ratingBar.getRating()));

        // The reply is typed as an array of RatingResponse, but its content is never read; its
        // arrival alone closes the activity.
        GsonRequest<RatingResponse[]> gsonRequest = new GsonRequest<>(
                Request.Method.PUT,
                "https://rally.example/api/v2/event/" + eventId.toString() + "/rate?deviceid=" + deviceId,
                RatingResponse[].class,
                null,
                request,
                new Response.Listener<RatingResponse[]>() {
                    @Override
                    public void onResponse(RatingResponse[] response) {
                        getActivity().finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = new ErrorResponse();
                        String message = "";

                        // A null networkResponse means no HTTP reply arrived, as with a timeout or
                        // no connection, so the connection message is used.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                try {
                                    // The body is parsed before the status is checked. A malformed
                                    // body therefore skips even the fixed 400 and 403 messages and
                                    // gets the connection message.
                                    errorResponse = gson.fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorResponse.class);
                                    switch (error.networkResponse.statusCode) {
                                        case 400:
                                            message = getString(R.string.msg_error_400);
                                            break;
                                        case 403:
                                            message = getString(R.string.msg_error_403);
                                            break;
                                        default:
                                            // Other statuses show the server's own error text; an empty
                                            // body parses to null and gets the connection message.
                                            message = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : getString(R.string.msg_connection_error);
                                            break;
                                    }
                                    Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                } catch(UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    message = getString(R.string.msg_connection_error);
                                }
                            }
                        } else {
                            message = getString(R.string.msg_connection_error);
                        }

                        // No dialog appears when no message could be determined, for example a
                        // reply whose data is null.
                        if (!message.equalsIgnoreCase("")) {
                            // The alert leaves the fragment open, so the player can send again or
                            // skip.
                            new CustomAlertDialog(getContext(), getActivity())
                                    .setMessage(message)
                                    .setIcon(R.drawable.ic_fail)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).create().show();
                        }
                    }
                });

        RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequest);
    }
}
