// Stand-in for RecordView's RecordButton: press and hold records through its RecordView, a tap goes to the click listener.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RecordButton extends ImageView {
    private RecordView recordView;
    private boolean listenForRecord = true;
    private OnRecordClickListener clickListener;
    private float downX;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> { if (!listenForRecord && clickListener != null) clickListener.onClick(v); });
    }

    public void setRecordView(RecordView recordView) { this.recordView = recordView; }

    public void setListenForRecord(boolean listenForRecord) { this.listenForRecord = listenForRecord; }

    public void setOnRecordClickListener(OnRecordClickListener listener) { this.clickListener = listener; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!listenForRecord || recordView == null) return super.onTouchEvent(event);
        // The button neither scales up nor follows the finger while it is held, unlike the
        // library's RecordButton, which grows on press and slides along as the user drags.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                recordView.onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event.getRawX() - downX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recordView.onActionUp();
        }
        return true;
    }
}
