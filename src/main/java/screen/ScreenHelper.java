/*
 * Holds the two system UI flags combined into one value and ORs them into the activity's decor
 * view each time apply() is called.
 */
package screen;

import android.app.Activity;
import android.view.View;

/**
 * Keeps an activity's system bars as it asks: the two View.SYSTEM_UI_FLAG_* values given (1 low
 * profile, 2 hidden navigation) are applied again on each apply(), as a keyboard brings the bars back.
 */
public class ScreenHelper {
    private final Activity activity;
    private final int flags;

    public ScreenHelper(Activity activity, int flag, int otherFlag) {
        this.activity = activity;
        this.flags = flag | otherFlag;
    }

    public void apply() {
        View decor = activity.getWindow().getDecorView();
        // Bits already set stay as they are; this never clears a flag.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
    }
}
