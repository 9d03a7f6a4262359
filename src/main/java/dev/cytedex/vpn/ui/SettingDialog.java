/*
 * Shows a dialog with one switch and one settings row. The switch starts from the "ovpn3" flag in
 * the private "ovpn" preferences, defaulting to true. Each change goes both to
 * MainActivity.useOpenVpn3 and to the preferences, so the running app and later launches agree.
 * Tapping the row closes this dialog and then opens the auto-reconnect settings.
 */
package dev.cytedex.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.R;

/**
 * The settings dialog: the engine choice, saved as "ovpn3" in the "ovpn" preferences, and the way
 * to the auto-reconnect setting.
 */
public class SettingDialog {

    public static void show(Activity activity){
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).show();
        // The findViewById calls below search this layout, so it must be set before them.
        dialog.setContentView(R.layout.setting_dialog);

        SharedPreferences preferences = activity.getSharedPreferences("ovpn", Context.MODE_PRIVATE);
        Switch useOpenVpn3 = dialog.findViewById(R.id.use_openvpn3);
        useOpenVpn3.setChecked(preferences.getBoolean("ovpn3", true));
        useOpenVpn3.setOnCheckedChangeListener((button, checked) -> {
            MainActivity.useOpenVpn3 = checked;
            // The static field takes effect at once in this process; apply() writes the preference
            // in the background.
            preferences.edit().putBoolean("ovpn3", checked).apply();
        });

        dialog.findViewById(R.id.auto_reconnect_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed first so the two dialogs are never shown together.
                dialog.dismiss();
                AutoReconnectDialog.showSetting(activity);
            }
        });
    }
}
