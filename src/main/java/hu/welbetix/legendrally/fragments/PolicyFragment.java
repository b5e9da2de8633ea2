package hu.welbetix.legendrally.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import hu.welbetix.legendrally.R;

/**
 * Shows the data handling policy that event registration asks the user to accept.
 */
public class PolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_policy, container, false);
    }
}
