/*
 * Keeps one app-wide loading dialog in a static field. show opens it only when none is stored and
 * schedules a task on MainActivity.h that closes it after 5 seconds; dismiss closes it earlier.
 * The public isShowing field mirrors whether a dialog is stored, while the isShowing method tests
 * the dialog field directly.
 */
package dev.cytedex.vpn.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.R;

public class LoadDialog {

    private static AlertDialog dialog;
    public static boolean isShowing = false;

    public static void show(Context context){
        if(dialog == null){
            AlertDialog newDialog = new MaterialAlertDialogBuilder(context).show();
            dialog = newDialog;
            isShowing = true;
            newDialog.setContentView(R.layout.loading_dialog);
            newDialog.setCancelable(false);
            MainActivity.h.postDelayed(new Runnable() {
                // Captures this instance, so the timeout closes only it and clears the static
                // state only if no newer dialog has replaced it.
                AlertDialog dialogToDismiss = newDialog;
                @Override
                public void run() {
                    if(dialogToDismiss.isShowing()){
                        dialogToDismiss.dismiss();
                    }
                    if(dialog == dialogToDismiss){
                        dialog = null;
                        isShowing = false;
                    }
                }
            }, 5000);
        }
    }

    /**
     * Unlike show, it neither checks for a stored dialog nor schedules the 5-second timeout.
     */
    public static void showDialogUnsafely(Context context){
        dialog = new MaterialAlertDialogBuilder(context).show();
        isShowing = true;
        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCancelable(false);
    }

    public static boolean isShowing(){
        return dialog != null;
    }

    public static void dismiss(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
            isShowing = false;
        }
    }
}
