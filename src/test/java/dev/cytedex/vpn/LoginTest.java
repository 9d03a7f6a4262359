package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void startShowsLoginSceneAndLoadsBothLists() {
        MainActivity activity = startMain();
        assertNotNull(activity.findViewById(R.id.username));
        waitFor(() -> dev.cytedex.vpn.api.ServerList.staticServerList.allcCities != null
                && dev.cytedex.vpn.api.ServerList.serverList.allcCities != null, "lists");
    }

    @Test
    public void loginShowsConnectionScene() {
        MainActivity activity = loggedIn();
        assertEquals("demo", text(activity, R.id.usernameText));
        assertEquals("有效期至:2099-12-31 23:59:59", text(activity, R.id.exprientime));
        assertTrue(screenText(activity).contains("连 接"));
    }
}
