/*
 * Gives the app's Robolectric tests a fresh local API server, reset static state and helpers that
 * drive the UI the way a user and the system would. Tests start with loggedIn or startMain, then
 * act through click and fill and read the screen through text and screenText. waitFor lets worker
 * threads and the paused main looper catch up. Robolectric does not run the services the app asks
 * to start, so connectWhenAsked and runStartedServices hand those intents to OpenVPNService. The
 * reflection helpers reach private and static fields that have no setter.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import dev.cytedex.vpn.api.ChangeIpRequest;
import dev.cytedex.vpn.api.ChangeIpRequestNew;
import dev.cytedex.vpn.api.ConnectionTimer;
import dev.cytedex.vpn.api.QueryIp;
import dev.cytedex.vpn.api.ResetAccount;
import dev.cytedex.vpn.api.ServerList;
import dev.cytedex.vpn.api.VersionCheck;
import dev.cytedex.vpn.ui.AutoReconnectDialog;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.ui.SideBar;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the API stand-in in-process, points the JVM's proxy settings at it, and starts
 * MainActivity the way the app is started. Static state of the app is reset before each test.
 */
public abstract class AppTestSupport {
    /**
     * Static because startApi is static; each start stops and replaces the previous server, so at
     * most one runs.
     */
    protected static ApiServer api;
    /**
     * Set by startMain; stopTimers reads it to reach the activity's connection timer.
     */
    protected ActivityController<MainActivity> controller;

    public static int startApi(Path data) throws Exception {
        // A test that calls startApi again after resetApp does not leave the earlier server
        // running.
        if (api != null) api.stop();
        api = new ApiServer(0, data);
        int port = api.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** A copy of the stand-in's default data, for a test that changes it. */
    protected static Path copyData() throws Exception {
        Path data = java.nio.file.Files.createTempDirectory("api");
        // Files keep their relative paths, so the ovpn directory must exist before channel.ovpn is
        // copied into it.
        java.nio.file.Files.createDirectories(data.resolve("ovpn"));
        for (String name : new String[]{"accounts.tsv", "servers.tsv", "static.tsv", "ovpn/channel.ovpn", "version.properties", "update.apk"}) {
            java.nio.file.Files.copy(Paths.get("stubs/api/data", name), data.resolve(name));
        }
        return data;
    }

    @Before
    public void resetApp() throws Exception {
        // Every test starts on the shared default data. A test that edits data calls copyData and
        // then startApi again.
        startApi(Paths.get("stubs/api/data"));
        // New list objects replace the ones an earlier test loaded, so the waits on allCities
        // depend on this test's own load.
        ServerList.serverList = new ItemList(false);
        ServerList.staticServerList = new ItemList(false);
        SideBar.letters.clear();
        ItemList.defaultChannel = null;
        MainActivity.choosenChannel = null;
        MainActivity.connectedChannel = null;
        ChannelListActivity.choosed = null;
        StaticChannelListActivity.choosed = null;
        QueryIp.queryThread = null;
        // Restores QueryIp's starting message so a result from an earlier test is not shown.
        QueryIp.resultMessage = "正在获取IP...";
        ChangeIpRequest.requestThread = null;
        VersionCheck.available = true;
        AutoReconnectDialog.isEnabled = false;
        // Fields without a setter are reset through reflection. If one is renamed, every test
        // fails here with NoSuchFieldException.
        setStatic(ChangeIpRequestNew.class, "mIsLoading", false);
        setStatic(ResetAccount.class, "resetThread", null);
        setStatic(LoadDialog.class, "dialog", null);
        setStatic(VersionCheck.class, "dialog", null);
        ((List<?>) getStatic(VpnStatus.class, "stateListeners")).clear();
    }

    @After
    public void stopTimers() throws Exception {
        if (controller != null) {
            // The field is read by reflection; the flag is set on the timer, but its thread is not
            // joined.
            ConnectionTimer timer = (ConnectionTimer) get(controller.get(), "connectionTimer");
            if (timer != null) timer.stopTimerTrigger = true;
        }
        Object timer = getStatic(ChangeIpRequestNew.class, "timer");
        // Cancelling the java.util.Timer stops its thread from running further tasks after the
        // test.
        if (timer != null) ((java.util.Timer) timer).cancel();
        // Removes the handler that watchCrashes installs, so later tests do not record into this
        // test's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Records what the app's threads throw from now on; on a device such a throw ends the app. */
    protected static List<Throwable> watchCrashes() {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
        // The default handler only sees throws from threads without a handler of their own. A
        // throw on the test thread still fails the test as usual.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible, as a normal launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts MainActivity, waits for both channel lists and logs in as the stand-in's demo user. */
    protected MainActivity loggedIn() {
        return loggedIn("demo", "demo123");
    }

    protected MainActivity loggedIn(String user, String password) {
        MainActivity activity = startMain();
        // The form is filled only once both channel lists have loaded, so the picks that follow
        // find them.
        waitFor(() -> ServerList.serverList.allCities != null && ServerList.staticServerList.allCities != null, "channel lists");
        fill(activity, user, password);
        click(activity, "登 录");
        // usernameText appears only on the connection screen, so a failed login ends in a timeout
        // failure here.
        waitFor(() -> activity.findViewById(R.id.usernameText) != null, "connection scene");
        return activity;
    }

    /** Connects to the chosen (or default) channel as the user does: connect, consent, the service runs. */
    protected static void connectChosenChannel(MainActivity activity) {
        click(activity, "连 接");
        // These tests expect request code 70 for consent on the normal connect path and 80 after a
        // static channel pick.
        grantVpnPermission(activity, 70);
        waitFor(() -> text(activity, R.id.conn_button).equals("取 消 连 接"), "connecting");
        // Between the two button states the service start has to be run by hand, because
        // Robolectric does not start services.
        connectWhenAsked();
        waitFor(() -> text(activity, R.id.conn_button).equals("断 开 连 接"), "connected");
    }

    protected static void fill(MainActivity activity, String user, String password) {
        ((TextInputLayout) activity.findViewById(R.id.username)).getEditText().setText(user);
        ((TextInputLayout) activity.findViewById(R.id.password)).getEditText().setText(password);
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is in wall-clock time because HTTP and server threads run in real time
        // while the main looper is paused.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass advances the main looper by 50 ms, so posted UI work and delayed messages
            // run before the check.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The short sleep gives worker threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers the system's VPN consent screen, which the app asks for with requestCode, with OK. */
    protected static void grantVpnPermission(Activity activity, int requestCode) {
        // The consent request may be started from posted work, so it is awaited rather than read
        // at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the VPN consent request");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(requestCode, request.requestCode);
        // RESULT_OK reaches the activity's onActivityResult, as it would after the user agrees.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** Hands every service start that the app asked for to OpenVPNService, as the system would. */
    protected static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Runs queued service starts in order; each intent gets a new service instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        // Runs any main-looper work the services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runService(Intent intent) {
        // Runs create and then one startCommand with flags 0 and start id 1, like the system's
        // first delivery of a start.
        Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1);
    }

    /** Checks that the app asked the VPN service to stop, among the service starts it asked for. */
    protected static void assertStopRequested() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents before the first stop are discarded without running, and those after it stay
            // queued.
            if (intent.getBooleanExtra("stopService", false)) return;
        }
        fail("no stop of the VPN service");
    }

    /** Waits for the app to ask for the VPN service to start (running the stops before it), then runs it. */
    protected static void connectWhenAsked() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> {
            Intent next;
            // Stop requests queued ahead of the start run first and in order, so the service sees
            // the stop before the start.
            while ((next = shadowOf(app).peekNextStartedService()) != null && next.getBooleanExtra("stopService", false)) {
                runService(shadowOf(app).getNextStartedService());
            }
            // The start intent is only peeked here, so it stays queued for runStartedServices to
            // run along with anything queued after it.
            return next != null;
        }, "a VPN service start");
        runStartedServices();
    }

    /** Taps the item of the popup menu that the app showed last. */
    protected static void chooseMenuItem(String title) {
        // Robolectric keeps the last popup window shown; the menu's ListView lies somewhere under
        // its content view.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // The click goes through the ListView so the menu's own item listener runs.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    private static android.widget.ListView findList(View view) {
        // Searches depth-first and returns the first ListView found, or null.
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown in the activity's window, snackbars included. */
    protected static String screenText(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view skips its whole subtree, so text inside gone containers is left out.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each text ends with a newline, so tests match against the result with contains.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected static void click(Activity activity, String label) {
        // find returns the first TextView, depth-first, whose whole text equals label, so spaces
        // inside a label must match exactly.
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) fail("no view reads " + label);
        view.performClick();
        // Idling makes the click's main-thread effects visible to the next assertion; work on
        // worker threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by this exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object target, String name) throws Exception {
        // The lookup uses the runtime class, so a field declared in a superclass of target is not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
