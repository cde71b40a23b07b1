/*
 * Builds one alert in the constructor, with a check box as its custom view, and shows it on
 * demand. The button lambdas read the listener field at click time, so setListener can come before
 * or after construction as long as it precedes the click. Open settings calls onOpenSettings
 * first, then onPositiveClick with the box's state; cancel calls onNegativeClick. With no listener
 * a tap only closes the dialog, and closing it with back reports nothing.
 */
package dialogs;

import android.content.Context;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import xyz.garvira.vxm.R;

/**
 * Asks the user to exclude the app from battery optimisation so that messages and calls arrive in
 * the background. Each button hands the listener whether "don't ask again" is ticked.
 */
public class BatteryOptimizationDialog {

    public interface Listener {
        void onOpenSettings();

        void onPositiveClick(boolean dontAskAgain);

        void onNegativeClick(boolean dontAskAgain);
    }

    private final AlertDialog.Builder builder;
    private Listener listener;

    public BatteryOptimizationDialog(Context context, int themeResId) {
        // Made once alongside the builder, so both buttons read the ticked state of this same box.
        CheckBox dontAskAgain = new CheckBox(context);
        dontAskAgain.setText(R.string.dont_ask_again);
        builder = new AlertDialog.Builder(context, themeResId)
                .setTitle(R.string.battery_optimization)
                .setMessage(R.string.battery_optimization_message)
                .setView(dontAskAgain)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                    if (listener == null) return;
                    listener.onOpenSettings();
                    listener.onPositiveClick(dontAskAgain.isChecked());
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (listener != null) listener.onNegativeClick(dontAskAgain.isChecked());
                });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        builder.show();
    }
}
