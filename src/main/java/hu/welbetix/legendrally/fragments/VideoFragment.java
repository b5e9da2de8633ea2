package hu.welbetix.legendrally.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hu.welbetix.legendrally.R;

/**
 * Plays the video of a POI, given as the "url" argument, and closes the quest screen when it ends.
 */
public class VideoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        VideoView vvVideo = view.findViewById(R.id.vvVideo);
        // After a playback error VideoView shows its own message and then reports completion, so
        // the screen closes that way too.
        vvVideo.setOnCompletionListener(mediaPlayer -> getActivity().finish());
        vvVideo.setVideoURI(Uri.parse(getArguments().getString("url")));
        vvVideo.start();
    }
}
