/*
 * Keeps the setting for switching IP automatically and runs a registered action once a connection
 * has lasted long enough. showSetting edits isEnabled and seconds, which loadSetting and
 * saveSetting keep in the activity's private preferences. onConnected registers the action, and
 * onTime, given elapsed seconds, runs it when the limit is reached.
 */
package dev.cytedex.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import dev.cytedex.vpn.R;

public class IPAutoSwitchDialog {

    private static Runnable switchFunc;
    private static boolean isEnabled;
    /**
     * Interval in seconds; saved only when at least 30, though loadSetting yields 0 when nothing
     * has been saved yet.
     */
    public static int seconds;
    private static Thread ipSwitchThread;

    public static void showSetting(Activity activity){
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).show();
        dialog.setContentView(R.layout.auto_switch_setting);
        dialog.setCancelable(true);
        TextInputLayout timeLimit = dialog.findViewById(R.id.time_limit);
        timeLimit.getEditText().setText("" + seconds);

        Switch enableFunction = dialog.findViewById(R.id.enable_function);
        enableFunction.setChecked(isEnabled);

        dialog.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Non-numeric input shows the same 30-second hint and keeps the dialog open
                    // before isEnabled is touched.
                    seconds = Integer.parseInt(timeLimit.getEditText().getText().toString());
                } catch (NumberFormatException e) {
                    timeLimit.setError("间隔不应低于30秒");
                    return;
                }
                isEnabled = enableFunction.isChecked();
                // By this point seconds and isEnabled are already updated in memory; a value below
                // 30 only skips the save and the dismiss.
                if(seconds < 30){
                    timeLimit.setError("间隔不应低于30秒");
                }else {
                    saveSetting(activity);
                    dialog.dismiss();
                }
            }
        });
        // Clearing this flag lets the text field in the custom layout raise the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static void onConnected(Runnable switchFunc){
        IPAutoSwitchDialog.switchFunc = switchFunc;
    }

    public static void onTime(long totalSecond){
        // Runs the action on each call at or past the limit, e.g. with seconds 60 at 60, 61 and
        // 62; onConnected must have set switchFunc before this fires while enabled.
        if(isEnabled && totalSecond >= seconds){
            switchFunc.run();
        }
    }

    public static void interrupt(){
        if(ipSwitchThread != null){
            ipSwitchThread.interrupt();
        }
    }

    public static void loadSetting(Activity activity){
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        isEnabled = preferences.getBoolean("enableAutoSwitch",false);
        seconds = preferences.getInt("autoSwitchLimit",0);
    }

    private static void saveSetting(Activity activity){
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean("enableAutoSwitch", isEnabled)
                .putInt("autoSwitchLimit", seconds)
                .apply();
    }
}
