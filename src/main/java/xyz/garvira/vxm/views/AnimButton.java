package xyz.garvira.vxm.views;

import android.content.Context;
import android.util.AttributeSet;

import com.devlomi.record_view.RecordButton;

import xyz.garvira.vxm.R;

/** The record button of a reply: state 1 shows the microphone (hold to record), state 2 the send arrow. */
public class AnimButton extends RecordButton {
    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        goToState(1);
    }

    public void goToState(int state) {
        setImageResource(state == 2 ? R.drawable.ic_send : R.drawable.ic_mic);
    }
}
