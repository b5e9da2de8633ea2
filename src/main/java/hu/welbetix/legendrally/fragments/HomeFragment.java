/*
 * Shows the signed-in user's events in a RecyclerView backed by a database cursor for the email
 * stored in preferences. From view creation until the view is destroyed, a local "UpdateEventList"
 * broadcast makes it swap in a freshly queried cursor. A tap finds the row's position through the
 * ViewHolder kept in the row view's tag. It then navigates to registration for a Shopped event, or
 * to the event detail with the event's id and name.
 */
package hu.welbetix.legendrally.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.adapters.EventAdapter;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

/**
 * The event list of the signed-in user. It reloads when the event sync broadcasts
 * "UpdateEventList"; a tap opens the event, or the registration screen for a Shopped event.
 */
public class HomeFragment extends Fragment {

    private EventAdapter eventAdapter;
    private String email;
    /**
     * The list is queried again on each broadcast instead of patching rows; swapCursor hands the
     * new result to the adapter.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            eventAdapter.swapCursor(DBManager.getInstance().getEventList(email));
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        email = SharedPrefsManager.getInstance().getString("email", "");
        RecyclerView recyclerView = view.findViewById(R.id.rwEventList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        eventAdapter = new EventAdapter(getContext(), DBManager.getInstance().getEventList(email));
        // Set before the adapter, because each row reads the listener when its holder is built.
        eventAdapter.setOnItemClickListener(onItemClickListener);
        recyclerView.setAdapter(eventAdapter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("UpdateEventList"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row view's tag must hold its ViewHolder; getAdapterPosition gives the row's
            // current position, which stays correct after a cursor swap.
            int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();

            // The status is compared ignoring case, and the registration destination is opened
            // without arguments.
            if (eventAdapter.getItemClickStatus(position).equalsIgnoreCase("Shopped")) {
                Navigation.findNavController(view).navigate(R.id.eventRegistrationFragment);
            } else {
                Bundle args = new Bundle();
                args.putInt("eventId", eventAdapter.getItemClickId(position));
                args.putString("eventName", eventAdapter.getItemClickName(position));
                Navigation.findNavController(view).navigate(R.id.action_nav_home_to_eventDetailFragment, args);
            }
        }
    };
}
