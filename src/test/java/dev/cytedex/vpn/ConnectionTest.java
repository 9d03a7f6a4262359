/*
 * Drives MainActivity under Robolectric through connecting, disconnecting, switching the exit IP,
 * the timed auto switch, settings, account reset, logout and leaving the app, using helpers
 * inherited from AppTestSupport. Most tests start from connected(), which logs in, connects the
 * chosen channel and waits until an exit IP is shown. Tests that need other server answers first
 * copy the data folder, start a server on the copy and then edit its files. Static fields such as
 * MainActivity.choosenChannel and QueryIp.resultMessage are read or cleared directly.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import dev.cytedex.vpn.api.QueryIp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestSupport {

    private MainActivity connected() {
        return connect(loggedIn());
    }

    private static MainActivity connect(MainActivity activity) {
        connectChosenChannel(activity);
        waitFor(() -> text(activity, R.id.userIpText).contains("203.0.113."), "the exit IP");
        return activity;
    }

    private static String exitIp(MainActivity activity) {
        return text(activity, R.id.userIpText).replaceAll("[^0-9.]", "");
    }

    /** Moves the app's connect time back, as if the connection had lasted that long. */
    private static void connectedFor(MainActivity activity, long millis) throws Exception {
        // The field is private and holds a java.util.Date, so it is set by reflection; if
        // MainActivity renames it, getDeclaredField throws NoSuchFieldException and the timer
        // tests fail.
        java.lang.reflect.Field connectTime = MainActivity.class.getDeclaredField("connectTime");
        connectTime.setAccessible(true);
        connectTime.set(activity, new java.util.Date(System.currentTimeMillis() - millis));
    }

    /**
     * Connecting shows the default channel's name, the switch-IP button and a mm:ss duration;
     * disconnecting must bring back the 连 接 label and hide the IP row.
     */
    @Test
    public void connectThenDisconnect() {
        MainActivity activity = connected();
        assertEquals("全国混播动态", text(activity, R.id.channel_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_ip_address).getVisibility());
        waitFor(() -> text(activity, R.id.connection_detail).matches("\\d\\d:\\d\\d"), "the connection time");

        click(activity, "断 开 连 接");
        runStartedServices();
        waitFor(() -> text(activity, R.id.conn_button).equals("连 接"), "disconnected");
        assertEquals(View.GONE, activity.findViewById(R.id.userIpLayout).getVisibility());
    }

    @Test
    public void connectionTimeShowsMinutesSecondsAndHours() throws Exception {
        MainActivity activity = connected();
        // 65000 ms is 65 s, shown as 01:05; the pattern also accepts 01:06 because a second may
        // pass before the check.
        connectedFor(activity, 65000);
        waitFor(() -> text(activity, R.id.connection_detail).matches("01:0[56]"), "01:05");
        // 3725000 ms is 3600 + 120 + 5 s, that is 1 h 2 min 5 s, so past an hour the format gains
        // an unpadded hour field: 1:02:05, or 1:02:06 a second later.
        connectedFor(activity, 3725000);
        waitFor(() -> text(activity, R.id.connection_detail).matches("1:02:0[56]"), "1:02:05");
    }

    @Test
    public void restartRestoresTheSavedChannel() {
        connected();
        // Clearing the static field makes the next activity restore the channel from what the
        // first run saved instead of keeping the value in memory.
        MainActivity.choosenChannel = null;
        startMain();
        assertEquals("全国混播动态", MainActivity.choosenChannel.channelName);
    }

    @Test
    public void switchIpShowsANewExitIp() {
        MainActivity activity = connected();
        String before = exitIp(activity);
        click(activity, "切换IP");
        // ApiServer redraws the new IP until it differs from the user's current one, so an
        // accepted switch always yields a different address.
        waitFor(() -> exitIp(activity).startsWith("203.0.113.") && !exitIp(activity).equals(before), "a new exit IP");
    }

    @Test
    public void anAccountWithQueryCharactersConnectsSwitchesAndResets() throws Exception {
        Path data = copyData();
        // The appended account's name and password hold +, &, = and #; ApiServer splits the raw
        // query at & and decodes + as a space, and a raw # would end the query, so these steps
        // fail unless the app percent-encodes both values.
        Files.write(data.resolve("accounts.tsv"), "a+b\tp&ss=w+rd#1\t2099-12-31 23:59:59\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        startApi(data);
        MainActivity activity = connect(loggedIn("a+b", "p&ss=w+rd#1"));
        String before = exitIp(activity);
        click(activity, "切换IP");
        waitFor(() -> exitIp(activity).startsWith("203.0.113.") && !exitIp(activity).equals(before), "a new exit IP");
        click(activity, "重置账户");
        waitFor(() -> screenText(activity).contains("Success"), "Success");
    }

    /** Switches the IP and, once the switch is accepted, lets the test change what answers the lookups. */
    private static void switchIp(MainActivity activity, Runnable afterAccepted) {
        click(activity, "切换IP");
        // Once resultMessage starts with 正 the switch request has been accepted, so whatever
        // afterAccepted changes is seen only by the IP queries that follow it.
        waitFor(() -> QueryIp.resultMessage.startsWith("正"), "the accepted switch");
        afterAccepted.run();
    }

    @Test
    public void laterSwitchesFallBackToTheIpLookupAndCountAnEmptyAnswerAsAFailure() throws Exception {
        Path data = copyData();
        startApi(data);
        MainActivity activity = connected();
        switchIp(activity, () -> { });
        // The first switch runs unchanged; waiting for resultMessage to leave its 正 state makes
        // sure it has finished before its address is recorded.
        waitFor(() -> !QueryIp.resultMessage.startsWith("正"), "the first switch");
        String second = exitIp(activity);
        byte[] accounts = Files.readAllBytes(data.resolve("accounts.tsv"));
        // Emptying accounts.tsv after the switch is accepted makes ApiServer answer /ip/ with code
        // 0 for an unknown user, while its IP-info lookup still reports the last IP given out, so
        // the new address can only come from that lookup.
        switchIp(activity, () -> write(data.resolve("accounts.tsv"), new byte[0]));
        waitFor(() -> exitIp(activity).startsWith("203.0.113.") && !exitIp(activity).equals(second), "the looked-up IP");

        write(data.resolve("accounts.tsv"), accounts);
        // Port 0 binds a free loopback port; every path gets status 200 and, because -1 is passed
        // as the length, no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            // Pointing http.proxyPort at that server after the switch is accepted sends the
            // following IP queries there, so they all get empty answers and the row must show the
            // failure text.
            switchIp(activity, () -> System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort())));
            waitFor(() -> text(activity, R.id.userIpText).contains("IP:获取失败"), "the failed lookup");
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            empty.stop(0);
        }
    }

    /**
     * Wraps the checked IOException so the call fits in a Runnable lambda, which cannot throw it;
     * a failed write fails the test.
     */
    private static void write(Path file, byte[] bytes) {
        try {
            Files.write(file, bytes);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anIpQueryThatFailsThreeTimesLetsTheIpBeSwitchedAgain() throws Exception {
        Path data = copyData();
        startApi(data);
        MainActivity activity = loggedIn();
        // Emptied only after login, so the login succeeds but the IP queries after connecting are
        // refused; once QueryIp.queryThread is null again the query has ended, and a switch-IP
        // click must still start a service.
        write(data.resolve("accounts.tsv"), new byte[0]);
        connectChosenChannel(activity);
        waitFor(() -> QueryIp.queryThread == null, "the end of the IP query");
        click(activity, "切换IP");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, "the reconnect");
    }

    @Test
    public void connectBeforeAnyChannelIsKnownAsksToWait() throws Exception {
        Path data = copyData();
        // Rows starting with 全国混播 or 直辖市 are removed from the copied servers.tsv; connecting must
        // then show the list-loading hint.
        Files.write(data.resolve("servers.tsv"), Files.readAllLines(data.resolve("servers.tsv")).stream()
                .filter(line -> !line.startsWith("全国混播") && !line.startsWith("直辖市")).collect(Collectors.toList()));
        startApi(data);
        MainActivity activity = loggedIn();
        click(activity, "连 接");
        grantVpnPermission(activity, 70);
        waitFor(() -> screenText(activity).contains("正在加载线路列表，请等待"), "the hint");
    }

    @Test
    public void reconnectingFromTheEngineThreadClearsTheIpAndIsIgnoredAfterLogout() throws Exception {
        MainActivity activity = connected();
        Runnable reconnecting = () -> VpnStatus.updateStateString("RECONNECTING", "", de.blinkt.openvpn.R.string.state_connecting,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        // runAsync runs the state change on a pool thread, as a report from the VPN engine would
        // arrive, and get() blocks until it is done, rethrowing any failure wrapped in an
        // ExecutionException.
        CompletableFuture.runAsync(reconnecting).get();
        waitFor(() -> text(activity, R.id.userIpText).isEmpty(), "the cleared IP");
        click(activity, "账户");
        chooseMenuItem("退出登录");
        waitFor(() -> activity.findViewById(R.id.username) != null, "the login scene");
        CompletableFuture.runAsync(reconnecting).get();
        // After logout the same report is sent again; idling the main looper runs whatever it
        // posted, and the test passes only if that throws nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void switchIpReconnectsWhenChangeIpFails() {
        MainActivity activity = connected();
        // With the API server stopped the change-IP request fails; the wait looks for a started
        // intent whose stopService extra is not true, meaning a fresh VPN start, during which the
        // button reads 取 消 连 接.
        api.stop();
        click(activity, "切换IP");
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return next != null && !next.getBooleanExtra("stopService", false);
        }, "a new VPN start");
        assertEquals("取 消 连 接", text(activity, R.id.conn_button));
    }

    @Test
    public void autoSwitchIntervalIsCheckedSavedAndSwitchesWhenItElapses() throws Exception {
        MainActivity activity = connected();
        click(activity, "账户");
        chooseMenuItem("IP自动切换");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        com.google.android.material.textfield.TextInputLayout limit = dialog.findViewById(R.id.time_limit);
        // Both 29, one below the minimum, and non-numeric text must set the same error and keep
        // the dialog open.
        for (String wrong : new String[]{"29", "abc"}) {
            limit.getEditText().setText(wrong);
            dialog.findViewById(R.id.confirm_button).performClick();
            assertEquals("间隔不应低于30秒", String.valueOf(limit.getError()));
            assertTrue(dialog.isShowing());
        }
        // 30 is the smallest accepted value; with the switch on, confirming closes the dialog and
        // stores 30 under autoSwitchLimit in the activity's private preferences.
        limit.getEditText().setText("30");
        ((android.widget.Switch) dialog.findViewById(R.id.enable_function)).setChecked(true);
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals(30, activity.getPreferences(0).getInt("autoSwitchLimit", 0));

        String before = exitIp(activity);
        // Backdating the connect time by 40 s puts the connection 10 s past the 30 s interval, so
        // the IP should switch without a click.
        connectedFor(activity, 40000);
        waitFor(() -> exitIp(activity).startsWith("203.0.113.") && !exitIp(activity).equals(before), "the timed switch");
    }

    @Test
    public void settingsReachAutoReconnectAndTheEngineChoice() {
        MainActivity activity = connected();
        click(activity, "账户");
        chooseMenuItem("设置");
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Switch) settings.findViewById(R.id.use_openvpn3)).setChecked(false);
        settings.findViewById(R.id.auto_reconnect_setting).performClick();
        android.app.Dialog reconnect = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Switch) reconnect.findViewById(R.id.enable_function)).setChecked(true);
        reconnect.findViewById(R.id.confirm_button).performClick();
        assertTrue(activity.getPreferences(0).getBoolean("autoReconnect", false));

        click(activity, "断 开 连 接");
        runStartedServices();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, "the reconnect");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        assertEquals(false, start.getBooleanExtra("ovpn3", true));
    }

    @Test
    public void accountResetStopsTheVpn() {
        MainActivity activity = connected();
        click(activity, "重置账户");
        // The stop must already be requested right after the click, before the reset result
        // appears.
        assertStopRequested();
        waitFor(() -> screenText(activity).contains("Success"), "Success");
    }

    @Test
    public void logoutReturnsToLogin() {
        MainActivity activity = connected();
        click(activity, "账户");
        chooseMenuItem("退出登录");
        assertStopRequested();
        waitFor(() -> activity.findViewById(R.id.username) != null, "the login scene");
        // Logging out keeps the username in the login field.
        assertEquals("demo", ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.username)).getEditText().getText().toString());
    }

    @Test
    public void backTwiceFinishesAndTheScreenStopsListening() throws Exception {
        MainActivity activity = startMain();
        // The first back press only shows the 再按一次退出程序 hint; the second finishes the activity.
        activity.onBackPressed();
        waitFor(() -> screenText(activity).contains("再按一次退出程序"), "the hint");
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // stateListeners is private and static in VpnStatus, so it is read through getStatic;
        // after destroy the activity must be gone from it, so later state changes no longer reach
        // it.
        assertTrue(!((List<?>) getStatic(VpnStatus.class, "stateListeners")).contains(activity));
    }
}
