/*
 * Enrolls the user in an event using the secret typed into a pin view. Enrolling requires a ticked
 * policy checkbox, and if an event id is already saved, the user must first agree to close that
 * event. The secret is posted together with the current position and date. A reply carrying an
 * event id, whether from success or from a 409 error, saves that id and starts a second request
 * for the event details. Those details rewrite the local event, POI and no-go zone rows, after
 * which a success dialog leads to the event detail screen. Both requests share the loading dialog
 * and the "eventId" preference, and the failure paths end in showFailure.
 */
package hu.welbetix.legendrally.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.chaos.view.PinView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.EventRegRequest;
import hu.welbetix.legendrally.model.EventRegResponse;
import hu.welbetix.legendrally.model.EventResponse;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.utils.CustomAlertDialog;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.LoadingDialog;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Views found in onViewCreated are kept in fields because the dialog and network callbacks run
 * later and still need them.
 */
public class EventRegistrationFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = EventRegistrationFragment.class.getSimpleName();
    /**
     * Both managers are assigned in onViewCreated, so they stay null until the view exists; every
     * click path reads them after that point.
     */
    private DBManager dbManager;
    private UserState userState;
    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
    private PinView pinView = null;
    private CheckBox cbPolicy = null;
    /**
     * The root view is kept so the network and dialog callbacks can look up the navigation
     * controller after their own views are gone.
     */
    private View navView = null;
    /**
     * There is a single instance for the screen. downloadEvent shows it, and either showFailure or
     * the success branch hides it, so each request chain has to end in one of those two.
     */
    private final LoadingDialog loadingDialog = new LoadingDialog();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the menu items added by the
        // host would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle("Esemény regisztráció");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu removes every item the activity or earlier fragments added, so this
        // screen shows an empty options menu.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_event_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dbManager = DBManager.getInstance();
        userState = UserState.getInstance(getContext());

        navView = view;
        cbPolicy = view.findViewById(R.id.cbPolicy);
        pinView = view.findViewById(R.id.firstPinView);
        // Both clickable views send their clicks to onClick, which tells them apart by id.
        view.findViewById(R.id.btnEventRegistration).setOnClickListener(this);
        view.findViewById(R.id.lbPolicy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEventRegistration: {
                // The pin text is passed on unchecked. An empty or partly filled pin still goes
                // through the policy and active-event checks and then gets sent.
                registrateToEvent(pinView.getText().toString());
                break;
            }

            case R.id.lbPolicy:
                Navigation.findNavController(navView).navigate(R.id.action_eventRegistrationFragment_to_policyFragment);
                break;
        }
    }

    /**
     * This is the gatekeeper before any network call. It stops if the policy is not accepted and
     * asks for confirmation when an event is still active.
     */
    private void registrateToEvent(final String registrateSecret){
        // When the box is unticked, only the message dialog appears and nothing is sent or
        // changed.
        if (!cbPolicy.isChecked()){
            new CustomAlertDialog(getContext(), getActivity())
                    .setMessage(getString(R.string.msg_missing_policy))
                    .setIcon(R.drawable.ic_fail)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        // An eventId of 0, which is also the default when the key is missing, means no event is
        // active. Any other value means the user is already taking part in one.
        final Integer eventId = sharedPrefsManager.getInt("eventId", 0);
        final String email = sharedPrefsManager.getString("email", "");
        if (eventId != 0){
            new CustomAlertDialog(getContext(), getActivity())
                    .setMessage(getString(R.string.msg_already_run))
                    .setIcon(R.drawable.ic_fail)
                    .setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // These steps close the old event, stop collecting waypoints and drop
                            // the saved id before registering again. Answering No changes nothing
                            // and sends nothing.
                            userState.closeCurrentEvent(eventId, email);
                            sharedPrefsManager.setBoolean("collectWaypoint", false);
                            sharedPrefsManager.removeKey("eventId");
                            downloadEvent(registrateSecret);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        } else {
            downloadEvent(registrateSecret);
        }
    }

    private void downloadEvent(final String registrateSecret) {
        // The device id read from preferences goes into the query string of both request URLs.
        String deviceId = sharedPrefsManager.getString("deviceId", "");
        loadingDialog.showLoadingDialog(getActivity());

        String regEvent = "https://rally-backend.example/api/v2/event/poi" + "?deviceid=" + deviceId;
        // The position and date are logged at error level before they are sent.
        Log.e("REG", "lat:" + userState.getLat() + ", lng:" + userState.getLng() + "; " + userState.getDate());
        // The request body carries the secret along with the latitude, longitude and date that
        // userState holds at this moment.
        EventRegRequest eventRegRequest = new EventRegRequest(registrateSecret, userState.getLat(), userState.getLng(), userState.getDate());
        // The response body is parsed into EventRegResponse, and the listener pair below handles
        // success and failure.
        GsonRequest gsonRequestReg = new GsonRequest<EventRegResponse>(
                Request.Method.POST,
                regEvent,
                EventRegResponse.class,
                null,
                eventRegRequest,
                new Response.Listener<EventRegResponse>() {
                    @Override
                    public void onResponse(EventRegResponse eventRegResponse) {
                        // The event id arrives as text and is parsed to an int, so "42" is saved
                        // as 42. The id is saved before the detail request is queued, and
                        // deleteAllWayPoints runs right away, before that request's reply comes
                        // back.
                        if (eventRegResponse.eventId != null && !eventRegResponse.eventId.isEmpty()) {
                            sharedPrefsManager.setInt("eventId", Integer.parseInt(eventRegResponse.eventId));
                            downloadEventData(Integer.parseInt(eventRegResponse.eventId));
                            dbManager.deleteAllWayPoints();
                        } else {
                            // Without an event id there is nothing to download, so the flow ends here.
                            showFailure("Hiba a kommunikáció közben! Kérem ellenőrizze az Internet kapcsolatát!");
                        }
                        // This log line is written on both branches, including the failure shown
                        // above.
                        Log.e("EventReg", "Success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(@NonNull VolleyError error) {
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = new ErrorResponse();
                        String message = "";
                        // A null networkResponse means no HTTP reply arrived at all, for example
                        // on a timeout or with no connection. In that case the generic
                        // communication message is shown.
                        if (error.networkResponse != null) {
                            // When a reply has a null body, message stays empty and showFailure
                            // shows a dialog with no text.
                            if (error.networkResponse.data != null) {
                                try {
                                    // The error body is decoded as UTF-8 and parsed as JSON before
                                    // the status is examined, so a body that does not parse skips
                                    // the whole switch. An empty body parses to null.
                                    errorResponse = gson.fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorResponse.class);
                                    // 404, 409 and 412 map to localized strings; any other status
                                    // shows the error text the server sent, if it sent one.
                                    switch (error.networkResponse.statusCode) {
                                        case 404:
                                            message = EventRegistrationFragment.this.getString(R.string.registration_404);
                                            break;
                                        // A 409 that carries an event id is treated like success.
                                        // The id is saved, the detail download starts, and return
                                        // skips showFailure, so the loading dialog stays up until
                                        // that download finishes.
                                        case 409:
                                            if (errorResponse != null && errorResponse.eventId != null && !errorResponse.eventId.isEmpty()) {
                                                sharedPrefsManager.setInt("eventId", Integer.parseInt(errorResponse.eventId));
                                                downloadEventData(Integer.parseInt(errorResponse.eventId));
                                                dbManager.deleteAllWayPoints();
                                                return;
                                            } else {
                                                message = EventRegistrationFragment.this.getString(R.string.registration_409);
                                            }
                                            break;
                                        case 412:
                                            message = EventRegistrationFragment.this.getString(R.string.registration_412);
                                            break;
                                        default:
                                            message = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : "Hiba a kommunikáció közben! Kérem ellenőrizze az Internet kapcsolatát!";
                                            break;
                                    }
                                    Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    message = "Hiba a kommunikáció közben! Kérem ellenőrizze az Internet kapcsolatát!";
                                }
                            }
                        } else {
                            //Error Message
                            message = "Hiba a kommunikáció közben! Kérem ellenőrizze az Internet kapcsolatát!";
                        }

                        // Every error path reaches this call except the 409 recovery branch, which
                        // returns above.
                        showFailure(message);
                    }
                });

        // Volley runs the request in the background and delivers both listeners on the main
        // thread.
        RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequestReg);
    }

    private void downloadEventData(final Integer eventId){
        // This local variable shadows the field but holds the same singleton.
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
        String deviceId = sharedPrefsManager.getString("deviceId", "");
        final String email = sharedPrefsManager.getString("email", "");

        // An id of 0 queues no request.
        if (eventId != 0) {
            String eventDetail = "https://rally-backend.example/api/v2/event/" + eventId.toString() + "?deviceid=" + deviceId;
            // Unlike the registration call, this constructor is given no method or request body.
            GsonRequest gsonRequest = new GsonRequest<EventResponse>(
                    eventDetail,
                    EventResponse.class,
                    null,
                    new Response.Listener<EventResponse>() {
                        @Override
                        public void onResponse(EventResponse response) {
                            // Nothing is written to the database when the response has no POI
                            // list; the failure is shown instead.
                            if (response.pois != null) {
                                try {
                                    // The stored rows for this event and email are cleared first,
                                    // so the inserts that follow rewrite the event's data from the
                                    // server reply.
                                    dbManager.deleteEventData(eventId, email);

                                    // A missing speed limit stays null (no speed check) and a
                                    // missing tolerance is stored as 0. The user status list
                                    // is joined with commas, e.g. ["a","b"] becomes "a,b", and a
                                    // missing list stays null.
                                    Integer speedLimit = response.speedLimit;
                                    Integer speedTolerance = (response.speedTolerance != null) ? response.speedTolerance : 0;
                                    String userStatus = (response.userStatus != null) ? String.join(",", response.userStatus) : null;
                                    // The event row is always written with the status
                                    // "Registered", together with the normalized speed values and
                                    // user status text.
                                    dbManager.insertEvent(response.id, email, response.name, response.description, response.type, response.start, response.end, speedLimit, speedTolerance, response.duration, response.cover, response.bg, response.theme, userStatus, response.registrationSecret, "Registered");

                                    // One Gson instance turns the questions, answers and no-go
                                    // zones into JSON text columns.
                                    Gson gson = new Gson();
                                    for (Poi poi : response.pois) {
                                        // A POI that already carries data counts as visited:
                                        // status becomes 1 and gpstime holds seconds since the
                                        // epoch, read in GMT as answers are sent. Dividing
                                        // by 1000 truncates milliseconds, e.g. 1999 ms gives 1 s.
                                        // If parsing fails, gpstime stays 0 but status is still 1.
                                        long gpstime = 0;
                                        Integer status = 0;
                                        if (poi.data != null){
                                            // The format is built with the device's default locale
                                            // but fixed to GMT. The same wall-clock text therefore
                                            // gives the same epoch seconds on any device time
                                            // zone.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                            try {
                                                gpstime = sdf.parse(poi.data.gpsTime).getTime()/1000;
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            status = 1;
                                        }
                                        // Questions and answer data are stored as JSON text. A
                                        // missing value is stored as null, not as an empty array
                                        // or object.
                                        String questions = (poi.questions != null) ? gson.toJson(poi.questions) : null;
                                        String data = (poi.data != null) ? gson.toJson(poi.data) : null;

                                        // A missing duration or manual flag is stored as 0.
                                        Integer duration = (poi.duration != null) ? poi.duration : 0;
                                        Integer manual = (poi.manual != null) ? poi.manual : 0;
                                        dbManager.insertPoi(poi.id, eventId, email, poi.name, poi.description, poi.cover, poi.video, poi.gpsLat, poi.gpsLng, poi.gpsRadius, poi.type, poi.required, duration, manual, questions, data, gpstime, status);
                                    }

                                    // Each of the three zones is stored separately under its own
                                    // key as JSON. A zone that is absent gets no row.
                                    if (response.noGoZones != null) {
                                        if (response.noGoZones.ngz1 != null) {
                                            dbManager.insertNoGo(eventId, email, "ngz1", gson.toJson(response.noGoZones.ngz1));
                                        }
                                        if (response.noGoZones.ngz2 != null) {
                                            dbManager.insertNoGo(eventId, email, "ngz2", gson.toJson(response.noGoZones.ngz2));
                                        }
                                        if (response.noGoZones.ngz3 != null) {
                                            dbManager.insertNoGo(eventId, email, "ngz3", gson.toJson(response.noGoZones.ngz3));
                                        }
                                    }

                                    // The status fix and the in-memory POI list refresh both read
                                    // the rows written above, so they must come after every
                                    // insert.
                                    dbManager.fixEventStatus(eventId, email);
                                    userState.updatePoiList(eventId, email);                                    //itt frissíti a poiPointList

                                    final Spanned htmlText;
                                    // From API 24 on, the two-argument fromHtml with legacy mode
                                    // is used. Older versions only offer the one-argument
                                    // overload.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        htmlText = Html.fromHtml(getString(R.string.msg_reg_success, response.name), Html.FROM_HTML_MODE_LEGACY);
                                    } else {
                                        htmlText = Html.fromHtml(getString(R.string.msg_reg_success, response.name));
                                    }

                                    // The loading dialog is hidden right before the success dialog
                                    // appears, so the two never show at the same time.
                                    loadingDialog.hideLoadingDialog();
                                    new CustomAlertDialog(getContext(), getActivity())
                                            .setMessage(htmlText)
                                            .setIcon(R.drawable.ic_success)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    // navigateUp leaves this screen first. The detail
                                                    // action is then issued from whichever destination
                                                    // that step reaches.
                                                    Navigation.findNavController(navView).navigateUp();

                                                    Bundle args = new Bundle();
                                                    // The event id and name passed to the detail screen
                                                    // come from the detail reply, not from the id this
                                                    // method was called with.
                                                    args.putInt("eventId", response.id);
                                                    args.putString("eventName", response.name);
                                                    Navigation.findNavController(navView).navigate(R.id.action_nav_home_to_eventDetailFragment, args);
                                                }
                                            })
                                            .create()
                                            .show();
                                } catch (Exception ex) {
                                    Log.e("SQL", ex.toString());
                                    // getString above throws too once the screen is gone (e.g.
                                    // turned); there is then no window for the failure message.
                                    if (!isAdded()) return;
                                    showFailure("Hálózati hiba!");
                                }
                            } else {
                                // A reply without a POI list writes nothing and shows the network
                                // failure.
                                showFailure("Hálózati hiba!");
                            }
                            // This log line is written whether the data was stored or not.
                            Log.e("Download", "Success");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(@NonNull VolleyError error) {
                            // Unlike the registration request, no status codes are mapped here;
                            // the server's own error text is shown, or the network message without one.
                            Gson gson = new Gson();
                            ErrorResponse errorResponse = new ErrorResponse();
                            String message = "";
                            // The same parsing steps as the registration error handler apply here.
                            // A null body leaves message empty, and unparseable JSON gives the
                            // short network message.
                            if (error.networkResponse != null) {
                                if (error.networkResponse.data != null) {
                                    try {
                                        errorResponse = gson.fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorResponse.class);
                                        // The switch has only a default branch, so every status
                                        // code is handled the same way.
                                        switch (error.networkResponse.statusCode) {
                                            default:
                                                message = (errorResponse != null && errorResponse.error != null) ? errorResponse.error : "Hálózati hiba!";
                                                break;
                                        }
                                        Log.e(String.valueOf(error.networkResponse.statusCode), message);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                        message = "Hálózati hiba!";
                                    }
                                }
                            } else {
                                //Error Message
                                message = "Hálózati hiba!";
                            }

                            // Every branch of this handler ends here, which hides the loading
                            // dialog that was still showing from the registration step.
                            showFailure(message);
                        }
                    }
            );
            RequestQueueManager.getInstance(getContext()).getRequestQueue().add(gsonRequest);
        }
    }

    /**
     * Ends the loading and shows the failure message with an OK button.
     */
    private void showFailure(String message) {
        // The loading dialog is hidden first, so a failure at any point in the chain leaves only
        // the message dialog on screen.
        loadingDialog.hideLoadingDialog();
        new CustomAlertDialog(getContext(), getActivity())
                .setMessage(message)
                .setIcon(R.drawable.ic_fail)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
}
