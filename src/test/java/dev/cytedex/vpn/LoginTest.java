/*
 * Covers the login scene of MainActivity: the first start, a good login, empty fields, refused
 * logins and the saved choices that let a later start open the connection scene directly. The
 * tests log in as demo, whose account runs until 2099-12-31 23:59:59.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.textfield.TextInputLayout;

import dev.cytedex.vpn.api.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void startShowsLoginSceneAndLoadsBothLists() {
        MainActivity activity = startMain();
        assertNotNull(activity.findViewById(R.id.username));
        // The wait ends only when both the server list and the static list have their cities.
        waitFor(() -> ServerList.staticServerList.allCities != null && ServerList.serverList.allCities != null, "lists");
    }

    @Test
    public void loginShowsConnectionScene() {
        MainActivity activity = loggedIn();
        assertEquals("demo", text(activity, R.id.usernameText));
        assertEquals("有效期至:2099-12-31 23:59:59", text(activity, R.id.exprientime));
        assertTrue(screenText(activity).contains("连 接"));
    }

    @Test
    public void emptyFieldsSetTheirErrors() {
        MainActivity activity = startMain();
        // With both fields empty only the username error is checked; filling the name but not the
        // password moves the error to the password field, and the login scene stays.
        click(activity, "登 录");
        assertEquals("请输入用户名", String.valueOf(((TextInputLayout) activity.findViewById(R.id.username)).getError()));
        fill(activity, "demo", "");
        click(activity, "登 录");
        assertEquals("请输入密码", String.valueOf(((TextInputLayout) activity.findViewById(R.id.password)).getError()));
        assertNotNull(activity.findViewById(R.id.username));
    }

    @Test
    public void refusedLoginsShowLoginFailed() {
        MainActivity activity = startMain();
        // One account has expired and the other has a wrong password; both must show the same
        // login_failed message and stay on the login scene.
        for (String[] account : new String[][]{{"expired", "expired123"}, {"demo", "wrong"}}) {
            fill(activity, account[0], account[1]);
            click(activity, "登 录");
            waitFor(() -> screenText(activity).contains(activity.getString(R.string.login_failed)), "login_failed");
            assertNotNull(activity.findViewById(R.id.username));
        }
    }

    @Test
    public void savedBoxesAndAutoLoginOpenTheConnectionSceneOnTheNextStart() {
        MainActivity activity = startMain();
        fill(activity, "demo", "demo123");
        // The boxes are clicked by their labels; autoOut is the preference checked for 连接后返回桌面.
        click(activity, "记住密码");
        click(activity, "自动登录");
        click(activity, "连接后返回桌面");
        click(activity, "登 录");
        waitFor(() -> activity.findViewById(R.id.usernameText) != null, "connection scene");
        assertTrue(activity.getPreferences(0).getBoolean("autoOut", false));

        // A second activity logs in from the saved account without any input and shows the same
        // name and expiry.
        MainActivity next = startMain();
        assertEquals("demo", text(next, R.id.usernameText));
        assertEquals("有效期至:2099-12-31 23:59:59", text(next, R.id.exprientime));
    }
}
