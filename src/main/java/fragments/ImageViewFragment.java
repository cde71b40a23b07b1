/*
 * Each page stores its message and whether it is the page the viewer opened on. onCreateView
 * builds a black zoomable view, gives it the message id as its transition name and has
 * FileDecrypter load the image into it. Only the opening page ends the activity's postponed enter
 * transition, so the shared image lands on the right page.
 */
package fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import app.decrypt.FileDecrypter;
import controls.FullscreenControls;
import xyz.garvira.vxm.model.realms.Message;

/** An image page of the full-screen viewer: the message's file, decrypted, in a zoomable view. */
public class ImageViewFragment extends Fragment {
    private PhotoView photoView;

    /** startPosition is the page the viewer opened on, whose image ends the postponed enter transition. */
    public static ImageViewFragment newInstance(Context context, Message message, int position, int startPosition) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        // Example: if the viewer opened on page 3, only the page built with position 3 stores
        // true.
        args.putBoolean("start", position == startPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Message message = requireArguments().getParcelable("message");
        photoView = new PhotoView(requireContext());
        photoView.setBackgroundColor(Color.BLACK);
        ViewCompat.setTransitionName(photoView, message.getMessageId());
        // The hosting activity must implement FullscreenControls, or this cast throws on the first
        // tap.
        photoView.setOnClickListener(v -> ((FullscreenControls) requireActivity()).toggle());
        new FileDecrypter(message, requireActivity(), photoView, null, "IMAGE").decryptAnyFile();
        if (requireArguments().getBoolean("start")) requireActivity().supportStartPostponedEnterTransition();
        return photoView;
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View getImageView() {
        return photoView;
    }
}
