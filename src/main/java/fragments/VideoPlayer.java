/*
 * Each page inflates a VideoView with media controls and hands its message, the view and the
 * fragment itself to FileDecrypter. Once playFile receives a path, the ready flag lets visibility
 * changes start or pause playback; before that, visibility changes are ignored. Leaving the page
 * or pausing the fragment pauses the video. Every video page ends the postponed enter transition
 * as soon as its view exists.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.decrypt.FileDecrypter;
import controls.FullscreenControls;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Message;

/** A video page of the full-screen viewer: the message's file, decrypted, plays while the page is shown. */
public class VideoPlayer extends Fragment {
    private VideoView videoView;
    private boolean ready;

    public static VideoPlayer newInstance(Context context, Message message) {
        VideoPlayer fragment = new VideoPlayer();
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        videoView = view.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(requireContext()));
        view.setOnClickListener(v -> ((FullscreenControls) requireActivity()).toggle());
        FileDecrypter decrypter = new FileDecrypter(requireArguments().getParcelable("message"), requireActivity(), null, videoView, "VIDEO");
        // The decrypter keeps a reference to this fragment as well as to the view.
        decrypter.videoPlayer = this;
        decrypter.decryptAnyFile();
        requireActivity().supportStartPostponedEnterTransition();
        return view;
    }

    /** Plays the file at path once this page is the one shown. */
    public void playFile(String path) {
        // A path that arrives after the view is gone is dropped, and ready stays false.
        if (videoView == null) return;
        videoView.setVideoPath(path);
        ready = true;
        if (getUserVisibleHint()) videoView.start();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before onCreateView or before a path is set; both cases do nothing
        // here, and playFile checks the hint itself later.
        if (videoView == null || !ready) return;
        if (isVisibleToUser) videoView.start();
        else videoView.pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
    }
}
