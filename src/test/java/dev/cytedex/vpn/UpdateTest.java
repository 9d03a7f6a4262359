/*
 * Runs the check-update menu item against three cases: the same version, no reachable server, and
 * a newer version whose package fails the signature check. The version file in the copied data
 * folder decides which case applies.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestSupport {

    private MainActivity checkUpdate() {
        MainActivity activity = loggedIn();
        click(activity, "账户");
        chooseMenuItem("检查更新");
        return activity;
    }

    @Test
    public void sameVersionIsTheLatest() {
        MainActivity activity = checkUpdate();
        waitFor(() -> screenText(activity).contains("已是最新版本"), "已是最新版本");
    }

    @Test
    public void networkErrorIsShown() {
        MainActivity activity = loggedIn();
        // With the API server stopped the version request fails and the network error is shown.
        api.stop();
        click(activity, "账户");
        chooseMenuItem("检查更新");
        waitFor(() -> screenText(activity).contains("网络错误"), "网络错误");
    }

    @Test
    public void newerVersionOffersTheUpdateAndAnUnsignedPackageIsDeleted() throws Exception {
        Path data = copyData();
        // versionCode 2 is newer than the installed app, and package names the file the download
        // link points at.
        Files.writeString(data.resolve("version.properties"), "versionCode=2\nversion=2.0\npackage=update.apk\n");
        startApi(data);
        MainActivity activity = checkUpdate();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.version_detail) != null, "update_dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("最新版本: 2.0", ((android.widget.TextView) dialog.findViewById(R.id.version_detail)).getText().toString());

        // Downloading closes the dialog; a package that fails the check must be deleted from the
        // external cache and no installer activity may be started.
        dialog.findViewById(R.id.download_update).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> screenText(activity).contains("安装包校验失败"), "the signature check");
        assertFalse(new File(activity.getExternalCacheDir(), "update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
