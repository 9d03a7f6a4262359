/*
 * Tests picking a channel: the letter tree and side bar, search, the static picker, switching
 * channel while connected, reloading missing lists and the loading dialog around config downloads.
 * Each test logs in, clicks a picker button and builds the picker from the intent MainActivity
 * started for result. The picker's intent is then handed back as the result the system would
 * deliver. Connecting afterwards needs VPN consent and a service start, both answered by the
 * helpers. Counts and names asserted here come from the default data files.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import dev.cytedex.vpn.api.ServerList;
import dev.cytedex.vpn.ovpn.VpnHelper;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.ui.SideBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends AppTestSupport {

    /**
     * The picker is built from the intent MainActivity asked to start. These tests expect request
     * code 1 for the normal picker and 2 for the static one.
     */
    private <T extends Activity> T openPicker(MainActivity activity, String button, int requestCode, Class<T> type) {
        click(activity, button);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the picker");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    private static void tapRow(Activity picker, int listId, String label) {
        RecyclerView list = picker.findViewById(listId);
        waitFor(() -> find(list, label) != null, "the row " + label);
        View row = find(list, label);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
    }

    private static void touchLetter(SideBar sideBar, String letter, int action) {
        // Aims at the middle of the letter's row, the inverse of SideBar's index formula. For
        // index 3 of 12 on a 600 px bar, y = 600 * 3.5 / 12 = 175, and 175 / 600 * 12 = 3.5 maps
        // back to row 3.
        float y = sideBar.getHeight() * (SideBar.letters.indexOf(letter) + 0.5f) / SideBar.letters.size();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0));
    }

    /** Returns the channel through the picker's result, as the system would, and connects. */
    private static void returnAndConnect(MainActivity activity, Activity picker, int requestCode) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not deliver a finished activity's result to its caller, so it is handed
        // over here.
        shadowOf(activity).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        grantVpnPermission(activity, requestCode);
        connectWhenAsked();
        waitFor(() -> text(activity, R.id.conn_button).equals("断 开 连 接"), "connected");
    }

    @Test
    public void listsLoadIntoTheLetterTree() {
        loggedIn();
        // Twelve letters, 22 servers and 3 static servers are what the default data files load to.
        waitFor(() -> SideBar.letters.size() == 12, "the letters");
        assertEquals(22, ServerList.serverList.serverCount);
        assertEquals(3, ServerList.staticServerList.serverCount);
        assertEquals("203.0.113.201", ServerList.staticServerList.allCities.get(0).ip);
    }

    @Test
    public void pickAChannelByLetterAndProvinceConnects() {
        MainActivity activity = loggedIn();
        ChannelListActivity picker = openPicker(activity, "选择线路", 1, ChannelListActivity.class);
        SideBar sideBar = picker.findViewById(R.id.right_side);
        // A single ACTION_DOWN both shows the letter card and scrolls the list to that letter.
        touchLetter(sideBar, "G", MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.letter_card).getVisibility());
        assertEquals("G", text(picker, R.id.letter_text));
        RecyclerView list = picker.findViewById(R.id.channel_list);
        // The scroll completes through looper work, so it is awaited.
        waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0, "the jump");
        // Provinces start collapsed, so a city row is absent until its province is tapped.
        assertEquals(null, find(list, "广州"));
        touchLetter(sideBar, "G", MotionEvent.ACTION_UP);
        assertEquals(View.GONE, picker.findViewById(R.id.letter_card).getVisibility());

        // The first tap expands the province; the next one picks a city inside it.
        tapRow(picker, R.id.channel_list, "广东");
        tapRow(picker, R.id.channel_list, "广州");
        returnAndConnect(activity, picker, 70);
        assertEquals("广东省广州市", text(activity, R.id.channel_text));
        assertEquals("198.51.100.7", MainActivity.connectedChannel.host);
    }

    /** Runs the main looper in step with real time, as on a device, until the condition holds or the time is up. */
    private static void runInStep(long millis, java.util.function.BooleanSupplier until) throws InterruptedException {
        long start = System.currentTimeMillis(), last = start;
        // Ends early once the condition holds. The looper advances by exactly the real time that
        // passed, so delayed messages fire when they would on a device.
        while (!until.getAsBoolean() && System.currentTimeMillis() - start < millis) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    @Test
    public void switchingChannelWhileConnectedKeepsTheNewConnectionGoing() throws Exception {
        MainActivity activity = loggedIn();
        // Starting connected means the new pick has to end the running connection before another
        // starts.
        connectChosenChannel(activity);

        ChannelListActivity next = openPicker(activity, "选择线路", 1, ChannelListActivity.class);
        TextInputLayout field = next.findViewById(R.id.search_field);
        field.getEditText().setText("深圳");
        // Tapping the search field's end icon runs the search.
        field.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        tapRow(next, R.id.search_list, "广东省深圳市");
        shadowOf(activity).receiveResult(next.getIntent(), Activity.RESULT_OK, null);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Loops for up to 5 seconds of real time, running any service start or stop the app asks
        // for, until it asks for VPN consent again.
        runInStep(5000, () -> {
            if (shadowOf(app).peekNextStartedService() != null) runStartedServices();
            return shadowOf(activity).peekNextStartedActivityForResult() != null;
        });
        grantVpnPermission(activity, 70);
        // A further second of real time with no early exit; the button must still show its
        // connecting label after any delayed messages from the switch have run.
        runInStep(1000, () -> false);
        assertEquals("取 消 连 接", text(activity, R.id.conn_button));
        connectWhenAsked();
        waitFor(() -> text(activity, R.id.conn_button).equals("断 开 连 接"), "connected");
        assertEquals("198.51.100.8", MainActivity.connectedChannel.host);
    }

    @Test
    public void choosingWhileAListIsMissingLoadsItFirst() {
        MainActivity activity = loggedIn();
        // Throws on worker threads would not fail the test thread, so they are recorded and
        // checked below.
        java.util.List<Throwable> crashes = watchCrashes();
        ItemList before = ServerList.serverList;
        // With a list missing, the picker buttons load lists instead of opening a picker. The
        // waits check that both lists get replaced, and the assertion below checks that no picker
        // was started.
        ServerList.staticServerList = null;
        click(activity, "选择静态线路");
        waitFor(() -> ServerList.staticServerList != null && ServerList.serverList != before, "the lists");
        ServerList.serverList = null;
        click(activity, "选择线路");
        waitFor(() -> ServerList.serverList.allCities != null, "the list");
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
        // Once both lists are present, the same button opens the picker.
        openPicker(activity, "选择线路", 1, ChannelListActivity.class);
    }

    @Test
    public void searchFindsByNameAndThePreviousPickIsAHeader() {
        MainActivity activity = loggedIn();
        // Presets entry 3 of the default list as the previous pick; the picker must show it under
        // a header with its marker visible.
        ChannelListActivity.choosed = ServerList.serverList.allCities.get(3);
        ChannelListActivity picker = openPicker(activity, "选择线路", 1, ChannelListActivity.class);
        RecyclerView list = picker.findViewById(R.id.channel_list);
        waitFor(() -> find(list, "已选择的线路") != null && find(list, "北京省北京市") != null, "the header");
        assertEquals(View.VISIBLE, ((View) find(list, "北京省北京市").getParent()).findViewById(R.id.last_choosed_flag).getVisibility());

        TextInputLayout field = picker.findViewById(R.id.search_field);
        View searchIcon = field.findViewById(com.google.android.material.R.id.text_input_end_icon);
        field.getEditText().setText("广");
        searchIcon.performClick();
        RecyclerView results = picker.findViewById(R.id.search_list);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());
        waitFor(() -> find(results, "广西省南宁市") != null, "the results");
        // The one-character query matches exactly 3 cities in the default data.
        assertEquals(3, results.getAdapter().getItemCount());

        // An empty query switches the picker back to the tree.
        field.getEditText().setText("");
        searchIcon.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        field.getEditText().setText("深圳");
        searchIcon.performClick();
        tapRow(picker, R.id.search_list, "广东省深圳市");
        // Tapping a search result stores the pick in ChannelListActivity.choosed and sets
        // RESULT_OK.
        assertEquals("广东省深圳市", ChannelListActivity.choosed.channelName);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void pickAStaticChannelSetsItsIpAndConnects() {
        MainActivity activity = loggedIn();
        StaticChannelListActivity picker = openPicker(activity, "选择静态线路", 2, StaticChannelListActivity.class);
        tapRow(picker, R.id.channel_list, "广东");
        tapRow(picker, R.id.channel_list, "东莞");
        returnAndConnect(activity, picker, 80);
        assertEquals("东莞", text(activity, R.id.channel_text));
        // After a static pick the switch-IP control is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.switch_ip_address).getVisibility());
        waitFor(() -> text(activity, R.id.userIpText).contains("203.0.113.201"), "the static exit IP");
    }

    @Test
    public void aStaticIpThatTheServiceRefusesShowsItsMessage() throws Exception {
        // Uses its own copy of the data, because this test edits static.tsv.
        Path data = copyData();
        startApi(data);
        MainActivity activity = loggedIn();
        StaticChannelListActivity picker = openPicker(activity, "选择静态线路", 2, StaticChannelListActivity.class);
        tapRow(picker, R.id.channel_list, "江苏");
        tapRow(picker, R.id.channel_list, "苏州");
        // The picked city's line is removed after the pick but before the result is returned. The
        // app's later request for that static channel is therefore refused.
        Files.write(data.resolve("static.tsv"), Files.readAllLines(data.resolve("static.tsv")).stream()
                .filter(line -> !line.contains("苏州")).collect(Collectors.toList()));
        shadowOf(activity).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        grantVpnPermission(activity, 80);
        waitFor(() -> screenText(activity).contains("静态线路设置失败"), "the refusal");
        android.content.Intent start;
        // Every service intent still queued must be a stop, so the refused channel never starts
        // the VPN.
        while ((start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertTrue(start.getBooleanExtra("stopService", false));
        }
    }

    @Test
    public void loadingAConfigShowsTheLoadingDialogAndClosesOnlyTheOneItOpened() throws Exception {
        MainActivity activity = loggedIn();
        ItemList.CityItem channel = ServerList.serverList.allCities.get(5);
        // While the test holds the channel's monitor, it checks that the loading dialog is up.
        // After the monitor is released, the load is expected to finish and close that dialog.
        synchronized (channel) {
            VpnHelper.loadChannelConfigFile(activity, channel);
            waitFor(LoadDialog::isShowing, "the loading dialog");
        }
        waitFor(() -> !LoadDialog.isShowing(), "the dialog to close");
        assertTrue(channel.available);

        // A dialog shown before the load started must still be showing after the load finishes.
        LoadDialog.show(activity);
        ItemList.CityItem other = ServerList.serverList.allCities.get(6);
        VpnHelper.loadChannelConfigFile(activity, other);
        waitFor(() -> other.available, "the second config");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(LoadDialog.isShowing());

        // After this dismiss, a finished load must leave no dialog showing.
        LoadDialog.dismiss();
        ItemList.CityItem third = ServerList.serverList.allCities.get(7);
        VpnHelper.loadChannelConfigFile(activity, third);
        while (!third.available) Thread.sleep(10);
        // Allows 200 ms for anything the load posts after setting available; the idle then runs it
        // before the check.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!LoadDialog.isShowing());
    }
}
