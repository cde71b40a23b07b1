// Stand-in for MultiContactPicker: starts the contact picker screen and reads the contacts it returns.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;

public class MultiContactPicker {
    static final String EXTRA_RESULT = "extra_result_selection", EXTRA_COLOR = "extra_bubble_color";

    public static ArrayList<ContactResult> obtainResult(Intent data) {
        ArrayList<ContactResult> list = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT);
        return list != null ? list : new ArrayList<>();
    }

    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, MultiContactPickerActivity.class);
        }

        public Builder bubbleColor(int color) { intent.putExtra(EXTRA_COLOR, color); return this; }

        /** The list has no fast-scroll handle. */
        public Builder handleColor(int color) { return this; }

        public void showPickerForResult(int requestCode) { activity.startActivityForResult(intent, requestCode); }
    }
}
