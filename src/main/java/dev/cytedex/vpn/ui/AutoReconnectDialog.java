/*
 * Shows a switch for automatic reconnection and persists the choice. The static isEnabled holds
 * the current value; the dialog starts from it and, on confirm, writes the switch state back and
 * saves it under autoReconnect in the activity's private preferences.
 */
package dev.cytedex.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.cytedex.vpn.R;

public class AutoReconnectDialog {

    public static boolean isEnabled = false;

    public static void showSetting(Activity activity){
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).show();
        dialog.setContentView(R.layout.auto_reconnect_dialog);
        // Not cancelable, so the confirm button is the way to close it, and that path always saves
        // the value.
        dialog.setCancelable(false);

        Switch enableFunction = dialog.findViewById(R.id.enable_function);
        enableFunction.setChecked(isEnabled);

        dialog.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEnabled = enableFunction.isChecked();
                saveSetting(activity);
                dialog.dismiss();
            }
        });
    }

    public static void saveSetting(Activity activity){
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean("autoReconnect", isEnabled)
                .apply();
    }
}
