/*
 * Runs the app's single screen. It swaps a login layout and a connection layout inside one root
 * view, logs the user in, lets them pick a regular or static-IP channel, and starts and stops the
 * VPN through VpnHelper. VpnStatus reports progress through updateState, which calls
 * connectedLogic or disconnectedLogic; these start or stop a ConnectionTimer that shows elapsed
 * time, watches QueryIp.resultMessage and triggers reconnects. State is shared through static
 * fields (choosenChannel, connectedChannel, h, ma) and through the activity's preferences, which
 * keep login flags, credentials, the chosen channel and the last IP and connect time.
 */
package dev.cytedex.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import dev.cytedex.vpn.api.ChangeIpRequest;
import dev.cytedex.vpn.api.ChangeIpRequestNew;
import dev.cytedex.vpn.api.ConnectionTimer;
import dev.cytedex.vpn.api.LoginHelper;
import dev.cytedex.vpn.api.QueryIp;
import dev.cytedex.vpn.api.ResetAccount;
import dev.cytedex.vpn.api.ServerList;
import dev.cytedex.vpn.api.VersionCheck;
import dev.cytedex.vpn.ovpn.VpnHelper;
import dev.cytedex.vpn.ui.AutoReconnectDialog;
import dev.cytedex.vpn.ui.IPAutoSwitchDialog;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.ui.SettingDialog;
import dev.cytedex.vpn.ui.SideBar;
import dev.cytedex.vpn.utils.RequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements VpnStatus.StateListener{

    /**
     * Container that both layouts are inflated into or transitioned within; it is also the anchor
     * for every Snackbar.
     */
    private RelativeLayout rootScene;
    /**
     * A slide from the top combined with a fade, used for every scene change.
     */
    private TransitionSet trans;
    /**
     * Built in initUI from the same layout that generallyStart inflates directly; used when
     * logging out.
     */
    private Scene loginUI;
    /**
     * Built in initUI from the same layout that enterConnectionInterface inflates directly; used
     * after a successful login.
     */
    private Scene connUI;
    /**
     * Loaded in initData and changed by onCheckBoxClick, but written back to preferences only when
     * clickLogin calls saveLoginData.
     */
    private boolean rememberPassword;
    private boolean autoLogin;
    private boolean isLogged = false;
    private String username = "";
    private String password = "";
    private String expireTime = "";
    /**
     * Latest created instance, set in onCreate, so that the static snakeMsg can reach rootScene;
     * snakeMsg needs onCreate to have run first.
     */
    private static MainActivity ma;
    /**
     * Read and reset only in onLoginSuccess; when true, a login also restores the saved connected
     * state.
     */
    private boolean needToRestored = false;
    /**
     * Guards clickConnect against double starts: set true when a connect begins and cleared only
     * in the delayed part of disconnectedLogic.
     */
    private boolean connected;
    /**
     * Base for the elapsed-time display; reset on connect, on an IP switch, and when QueryIp
     * reports a fresh IP.
     */
    private Date connectTime;
    /**
     * Shared Handler that background threads and callbacks use to post UI work and delayed steps.
     */
    public static Handler h = new Handler();
    /**
     * When true, connectedLogic sends the user to the home screen once the tunnel is up; the login
     * screen switch changes it and persists it at once.
     */
    private boolean autoOut;
    /**
     * Only one timer stays live: startConnectionTimer raises stopTimerTrigger on the old one
     * before replacing it.
     */
    private ConnectionTimer connectionTimer;
    /**
     * Read from the separate "ovpn" preferences file, default true.
     */
    public static boolean useOpenVpn3 = true;
    /**
     * True for 1500 ms after a first back press, so that a second press within that window exits.
     */
    private boolean readyExit = false;
    /**
     * Four dot-separated decimal octets, each limited to 0–255. Because the pattern is unanchored,
     * find() locates addresses inside longer log text.
     */
    private static String pattern = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
    private static Pattern ovpn3LogIp = Pattern.compile(pattern);
    /**
     * Query fragment such as "nasip=…&ip=…" extracted in connectedLogic from the last VPN log
     * message; switchIp reuses it.
     */
    private String requestChangeParams = "";

    /**
     * holds selected channel config
     */
    public static ItemList.CityItem choosenChannel;
    /**
     * The channel that last reached the connected state, null while disconnected. Pickers compare
     * it by reference with choosenChannel to skip reconnecting to the same channel.
     */
    public static ItemList.CityItem connectedChannel;



    /**
     * Registers as a state listener before any VPN start, so no state update is missed. With
     * autoLogin set, the connection layout is shown straight away with the stored expiry time and
     * LoginHelper is never called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VpnStatus.addStateListener(this);

        ma = this;
        setContentView(R.layout.main_layout);

        // Must run before autoLogin is read below, because initData loads that flag from
        // preferences.
        initApplication();

        if (autoLogin) {
            enterConnectionInterface();
        }else {
            // perform regular login process.
            generallyStart();
        }

    }

    /**
     * Inflates the login layout directly into rootScene instead of going through the loginUI
     * scene, then fills in its controls.
     */
    private void generallyStart() {
        rootScene.addView(View.inflate(this, R.layout.login_server, null));
        configureLoginScene();
    }
    /**
     * Marks the session as logged in and shows the connection layout without a transition.
     */
    private void enterConnectionInterface(){

        isLogged = true;
        // must set ViewGroup.LayoutParams.
        View root = View.inflate(this, R.layout.connection_main, null);
        // A view inflated with a null parent keeps no layout params, so without these it would not
        // fill rootScene.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootScene.addView(root);

        configureConnectionScene();
    }


    /**
     * connectedLogic sets connectTime to now; loadConnectionInfo runs afterwards so the stored
     * connect date replaces it and the elapsed time continues from that date.
     */
    private void restoreToConnectingState(){
        connectedLogic();

        loadConnectionInfo();
    }

    /**
     * With nothing stored, the IP text is empty and the connect time defaults to now, so the
     * elapsed time starts at zero.
     */
    private void loadConnectionInfo() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

        QueryIp.resultMessage = sp.getString("IP", "");
        connectTime = new Date(sp.getLong("connectDate", System.currentTimeMillis()));
    }

    /**
     * Views first, then stored data, then ServerList.get starts loading the channel lists; the
     * channel pickers call it again if a list is still null.
     */
    private void initApplication() {
        initUI();
        initData();

        ServerList.get(this);
    }

    /**
     * Restores login flags, credentials, auto-reconnect and IP auto-switch settings, and the last
     * channel saved by saveConnectData.
     */
    private void initData() {
        SharedPreferences ovpnSp = getSharedPreferences("ovpn", Context.MODE_PRIVATE);
        useOpenVpn3 = ovpnSp.getBoolean("ovpn3", true);

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        autoOut = sp.getBoolean("autoOut", false);
       autoLogin = sp.getBoolean("autoLogin", false);
        // The key is spelled "remenberPassword" here and in saveLoginData; both spellings must
        // stay the same or the flag is lost.
        rememberPassword = sp.getBoolean("remenberPassword", false);
        username = sp.getString("username", "");
        password = sp.getString("password", "");
        expireTime = sp.getString("expireTime", "");
        AutoReconnectDialog.isEnabled = sp.getBoolean("autoReconnect", false);

        String channel = sp.getString("channel", "");
        IPAutoSwitchDialog.loadSetting(this);


        // An empty value means saveConnectData has never stored a channel.
        if (!channel.equals("")) {
            // recover
            try {
                ItemList.CityItem item = new ItemList.CityItem(channel);
                // Only static channels carry an ip. This test decides which picker's choosed field
                // is restored and sets isStaticIp for the static case.
                if (item.ip == null) {
                    // normal not choose static ip
                    ChannelListActivity.choosed = item;
                    loadChannelToChoosen(ChannelListActivity.choosed);

                } else {
                    isStaticIp = true;
                    StaticChannelListActivity.choosed = item;
                    loadChannelToChoosen(StaticChannelListActivity.choosed);
                }
            } catch (JSONException e) {
                // A saved channel that cannot be parsed is only logged; choosenChannel stays null,
                // and clickConnect later falls back to ItemList.defaultChannel.
                e.printStackTrace();
            }
        }
    }

    /**
     * init views and UI logic
     */
    private void initUI() {
        // Builds the shared transition and the two scenes used by later scene changes.
        trans = new TransitionSet();
        Slide slide = new Slide(Gravity.TOP);
        Fade fade = new Fade();
       trans.addTransition(slide);
        trans.addTransition(fade);

        rootScene = findViewById(R.id.root_scene);

        // Both scenes use the same root, so TransitionManager.go replaces rootScene's children
        // with the chosen layout.
        loginUI = Scene.getSceneForLayout(rootScene, R.layout.login_server, this);

        connUI = Scene.getSceneForLayout(rootScene, R.layout.connection_main, this);


    }

    /**
     * Reads and trims both input fields, then stores them with the two login flags. The password
     * is written whatever rememberPassword is; configureLoginScene only decides whether to show it
     * again.
     */
    private void saveLoginData() {

        username = ((TextInputLayout) findViewById(R.id.username)).getEditText().getText().toString().trim();
        password = ((TextInputLayout) findViewById(R.id.password)).getEditText().getText().toString().trim();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putBoolean("autoLogin", autoLogin).putBoolean("remenberPassword", rememberPassword).putString("username", username).putString("password", password).apply();



    }

    /**
     * Looks up views of the connection layout, so it must run after that layout is in rootScene. A
     * static channel shows its text; a regular channel shows its channelName.
     */
    private void configureConnectionScene() {
       TextView usernameText = findViewById(R.id.usernameText);
       usernameText.setText(username);

       TextView expireTimeText = findViewById(R.id.exprientime);
       expireTimeText.setText("有效期至:" + expireTime);

       if (choosenChannel != null) {
           TextView channelText = findViewById(R.id.channel_text);
           if (isStaticIp){
               channelText.setText(MainActivity.choosenChannel.text);
           }else {
               channelText.setText(MainActivity.choosenChannel.channelName);
           }

       }
   }
    /**
     * Fills the login layout from the loaded fields. The checkbox states reach the fields through
     * onCheckBoxClick, while the auto-out switch saves itself.
     */
    private void configureLoginScene() {
         CheckBox checkBox = findViewById(R.id.autologin);
         checkBox.setChecked(autoLogin);
         checkBox = findViewById(R.id.remember);

         checkBox.setChecked(rememberPassword);

         Switch autoOutSwitch = findViewById(R.id.auto_out);
         autoOutSwitch.setChecked(autoOut);
         autoOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                 autoOut = b;

                 // Persisted immediately, unlike the other login options, which wait for
                 // clickLogin.
                 getPreferences(MODE_PRIVATE).edit().putBoolean("autoOut", b).apply();
             }
         });

         final TextInputLayout usernameInput = findViewById(R.id.username);
         usernameInput.getEditText().setText(username);
         usernameInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View view, boolean b) {
                 // Focusing the field clears the error that clickLogin may have set.
                 if (b) {
                     usernameInput.setError("");
                 }
             }
         });
         final TextInputLayout passwordInput = findViewById(R.id.password);
         passwordInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View view, boolean b) {
                 // Same as for the username: focusing clears the error set by clickLogin.
                 if (b) {
                     passwordInput.setError("");
                 }
             }
         });
         // The username is always refilled, but the password field stays empty unless
         // rememberPassword is set.
         if (!rememberPassword) {
             return;
         }
        passwordInput.getEditText().setText(password);

    }
   /**
    * Saves first, then validates the username before the password, so at most one field error
    * appears per tap and empty values are still persisted.
    */
   public void clickLogin(View view){
        saveLoginData();
       if (username.equals("")) {
           TextInputLayout usernameInput = findViewById(R.id.username);
           usernameInput.setError("请输入用户名");
           return;
       }

       if (password.equals("")) {
           TextInputLayout passwordInput = findViewById(R.id.password);
           passwordInput.setError("请输入密码");
           return;
       }
        loginLogic();




    }

    /**
     * Shows the load dialog and hands the credentials to LoginHelper; on success the returned
     * expiry time is kept before the scene switch.
     */
    private void loginLogic() {
        LoadDialog.show(this);
        LoginHelper.login(this.username, this.password, new LoginHelper.OnLoginCallback() {
            @Override
            public void response(boolean success, String expireTime) {
                if (success) {
                    MainActivity.this.expireTime = expireTime;
                    MainActivity.this.onLoginSuccess();
                }else {
                    MainActivity.this.onLoginFailed();
                }
            }
        });
    }

    /**
     * Any view other than the auto-login box is treated as the remember-password box.
     */
    public void onCheckBoxClick(View btn) {
        if (btn.getId() == R.id.autologin) {
            autoLogin = ((CheckBox)btn).isChecked();
        }else {
            rememberPassword = ((CheckBox)btn).isChecked();
        }
    }


    /**
     * call it when login success.
     */
    public void onLoginSuccess(){
        // Persisted so that a later automatic login can show the expiry without contacting the
        // server.
        getPreferences(MODE_PRIVATE).edit().putString("expireTime", expireTime).apply();
        isLogged = true;

        // The scene change replaces the views, so configureConnectionScene must come after it.
        TransitionManager.go(connUI, trans);
        // must call after scene changing.
      configureConnectionScene();

        if (needToRestored){
            // go back to normal state
            needToRestored = false;
            restoreToConnectingState();
        }
    }

    public void onLoginFailed(){
        // Short Snackbar (1500 ms) with red text.
        Snackbar snackbar = Snackbar.make(rootScene, getString(R.string.login_failed), 1500);
        snackbar.setTextColor(Color.rgb(255, 66, 66));
        snackbar.show();
    }


    /**
     * Refuses to open the picker while the list is null (and retries loading it) or while
     * SideBar.letters has fewer than 12 entries. The worker thread waits for the
     * ServerList.serverList monitor before starting the picker, so the tap never blocks the UI
     * thread; the result returns with request code 1.
     */
    public void clickChooseChannel(View view) {
        if (ServerList.serverList == null) {
            snakeMsg("线路列表未加载，正在尝试加载");
            ServerList.get(this);
            return;
        }else if (SideBar.letters.size() < 12){
            snakeMsg("线路列表未加载完成");
            return;
        }

    // in this block should not do anything which may use a lot of time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ServerList.serverList) {
                    Intent intent = new Intent(MainActivity.this, ChannelListActivity.class);
                    intent.setAction(ChannelListActivity.ACTION_CHOOSE_CHANNEL);
                    startActivityForResult(intent, 1);
                }
            }
        }).start();


    }

    /**
     * Same as clickChooseChannel for the static list, with no SideBar check; the result returns
     * with request code 2.
     */
    public void clickChooseStaticChannel(View view) {
        if (ServerList.staticServerList == null) {
            snakeMsg("静态线路列表未加载，正在尝试加载");
            ServerList.get(this);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ServerList.staticServerList) {
                    Intent intent = new Intent(MainActivity.this, StaticChannelListActivity.class);
                    intent.setAction(StaticChannelListActivity.ACTION_CHOOSE_CHANNEL);
                    startActivityForResult(intent, 2);
                }
            }
        }).start();

    }


    /**
     * Request codes: 1 is the regular picker, 2 the static picker, 70 VPN permission for a regular
     * start and 80 VPN permission for a static start.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Returns false when the picker handed back the same object as before, in which
                // case nothing else happens.
                if (loadChannelToChoosen(ChannelListActivity.choosed)){ // check whether choose new channel
                    isStaticIp = false;
                    // if choose same channel as connected channel, don't anything.
                    TextView channelText = findViewById(R.id.channel_text);

                    channelText.setText(choosenChannel.channelName);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Locks the chosen channel; startVpn's worker locks the same object,
                            // so the two never run their critical steps on it at once.
                            synchronized (choosenChannel) {
                                if (choosenChannel != connectedChannel) {
                                    VpnHelper.stopVPN(MainActivity.this);
                                    // if connecting
                                    if (connectedChannel != null) {
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                disconnectedLogic();
                                            }
                                        });
                                    }

                                    // wait disconnectedLogic execute complete.
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Set before starting so that clickConnect ignores taps during
                                    // the switch.
                                    connected = true;

                                    // prepare returns an intent when the user must still grant VPN
                                    // permission; that result arrives as code 70 and starts the
                                    // VPN there.
                                    Intent intent = OpenVPNService.prepare(MainActivity.this);
                                    if (intent != null) {
                                        startActivityForResult(intent, 70);
                                    } else {
                                        startVpn();
                                    }

                                }
                            }
                        }
                    }).start();
                }
            }
        } else if (requestCode == 2){
            // Same flow for a static channel, except that the server is first asked to assign the
            // static IP through requestConnect, whose success callback starts the VPN.
            if (resultCode == RESULT_OK && loadChannelToChoosen(StaticChannelListActivity.choosed)) {
                isStaticIp = true;

                // if choose same channel as connected channel, don't anything.
                TextView channelText = findViewById(R.id.channel_text);

                channelText.setText(choosenChannel.text);

                LoadDialog.show(this);

                // disconnect current VPN and reconnect to static channel
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (choosenChannel) {
                            if (choosenChannel != connectedChannel) {
                                VpnHelper.stopVPN(MainActivity.this);
                                // if connecting
                                if (connectedChannel != null) {
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            disconnectedLogic();
                                        }
                                    });
                                }

                                // wait disconnectedLogic execute complete.
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                connected = true;

                                Intent intent = OpenVPNService.prepare(MainActivity.this);
                                if (intent != null) {
                                    // The permission result arrives as code 80, which shows the
                                    // dialog again and calls requestConnect.
                                    startActivityForResult(intent, 80);
                                } else {
                                    requestConnect(username, choosenChannel.ip);
                                }

                            }
                        }
                    }
                }).start();
            }
        }else if (requestCode == 70) {
            // Permission granted: resume the regular start that was waiting on it.
            if (resultCode == RESULT_OK){
                startVpn();
            }else {
                // no permission
                Snackbar.make(rootScene, "权限不足无法启动VPN服务", 1500).show();
            }
        }else if (requestCode == 80) {
            // Permission granted: ask the server for the static IP, which then starts the VPN.
            if (resultCode == RESULT_OK){
                LoadDialog.show(this);
                requestConnect(username, choosenChannel.ip);
            }else {
                // no permission
                Snackbar.make(rootScene, "权限不足无法启动VPN服务", 1500).show();
            }
        }

    }

    /**
     * The first press arms readyExit for 1500 ms; a second press inside that window finishes the
     * activity. For example, presses at 0 ms and 1000 ms exit, while presses at 0 ms and 2000 ms
     * only arm it again.
     */
    @Override
    public void onBackPressed() {
        if (!readyExit) {
            // do it once
            readyExit = true;
            Snackbar.make(rootScene, "再按一次退出程序", 1500).show();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.readyExit = false;
                }
            }, 1500);
        } else {
            finish();
        }
    }
    /**
     * Sends the stored credentials to ResetAccount, then tears down the VPN and the connected UI.
     */
    public void accountReset(View view){
        ResetAccount.reset(username, password);
        stopVpnLogic();
    }

    /**
     * The switch-IP entry is hidden while a static channel is selected. Logout stops the VPN first
     * and changes scene after 200 ms. Any entry other than logout, update or switch IP opens
     * SettingDialog.
     */
    public void showAccountMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.account_menu, popupMenu.getMenu());
        if (isStaticIp) {
            popupMenu.getMenu().findItem(R.id.account_menu_switch_ip).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.account_menu_logout) {
                    if (isLogged) {
                        logoutLogic();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TransitionManager.go(loginUI, trans);
                                configureLoginScene();
                                isLogged = false;
                            }
                        }, 200);

                    }
                }else if (menuItem.getItemId() == R.id.account_menu_update) {
                    checkUpdate(null);

                }else if (menuItem.getItemId() == R.id.account_menu_switch_ip) {
                    IPAutoSwitchDialog.showSetting(MainActivity.this);
                }else {
                    SettingDialog.show(MainActivity.this);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    // if is same as old channel, return false
    private boolean loadChannelToChoosen(ItemList.CityItem choosenChannel) {
        // Compared by reference, so an equal item built separately still counts as a new channel
        // and its config file is loaded again.
        if (MainActivity.choosenChannel == choosenChannel) {
            return false;
        }

        MainActivity.choosenChannel = choosenChannel;
        // Loads the chosen channel's config file through VpnHelper as soon as the selection
        // changes.
        VpnHelper.loadChannelConfigFile(this, choosenChannel);
        return true;
    }

    /**
     * Stops the tunnel and sets the detail label to the disconnected text; clickConnect checks
     * that text to ignore repeated stop taps until disconnectedLogic clears the label 500 ms
     * later.
     */
    private void stopVpnLogic() {
        VpnHelper.stopVPN(this);
        TextView connectionDetail = findViewById(R.id.connection_detail);
        connectionDetail.setText("已断开");
        disconnectedLogic();


    }
    /**
     * Nothing extra is saved; state after recreation comes from the preferences read in initData.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The first character of the button label picks the action: the disconnect label and the
     * cancel label both stop the VPN, unless the detail label already shows the disconnected text.
     * Any other label starts a connection.
     */
    public void clickConnect(View view) {

        MaterialButton button = (MaterialButton) view;
        if (button.getText().charAt(0) == '断'){
            // mean want to stop connection. if it has disconnected, action be ignored.
            if (((TextView) findViewById(R.id.connection_detail)).getText().equals("已断开")) {
                return;
            }
            stopVpnLogic();
            return;
        } else if(button.getText().charAt(0) == '取'){
            // mean user want to cancel connection before connection was complete.
            if (((TextView) findViewById(R.id.connection_detail)).getText().equals("已断开")) {
                return;
            }

            stopVpnLogic();
            return;
        }

        // A start already under way or finished ignores further taps.
        if (connected) return;

        connected = true;
        if (choosenChannel == null) {
            // With no channel chosen yet, ItemList.defaultChannel is loaded.
            loadChannelToChoosen(ItemList.defaultChannel);
        }

        TextView textView = findViewById(R.id.channel_text);
        if (choosenChannel != null) {
            textView.setText(choosenChannel.channelName);
        }

        // As in onActivityResult: a non-null intent means permission is needed, and the answer
        // comes back as code 70.
        Intent intent = OpenVPNService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 70);
        } else {
            startVpn();
        }

    }

    /**
     * Saves the channel, then posts the cancel label. The worker waits 500 ms under the channel
     * lock. If the channel is available it starts the VPN with the channel's host; otherwise it
     * reloads the config on the UI thread and calls startVpn again, repeating with another 500 ms
     * wait until available turns true.
     */
    private void startVpn() {
     // update connect button as fast as possible to enhance user experience.
        saveConnectData();
        h.post(new Runnable() {
            @Override
            public void run() {
                ((MaterialButton)findViewById(R.id.conn_button)).setText("取 消 连 接");
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null channel means no list was loaded yet; only a message is shown.
                if (choosenChannel == null){
                    snakeMsg("正在加载线路列表，请等待");
                    return;
                }
                synchronized (choosenChannel) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (choosenChannel.available) {
                    VpnHelper.startVPN(MainActivity.this, username, password, choosenChannel.host);
                }else {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            VpnHelper.loadChannelConfigFile(MainActivity.this, choosenChannel);
                            startVpn();
                        }
                    });
                }


                }
            }
        }).start();

    }

    /**
     * True when choosenChannel came from the static picker; it selects the displayed text and
     * hides the switch-IP menu entry.
     */
    boolean isStaticIp;

    /**
     * The stored JSON is what initData parses back through the CityItem(String) constructor.
     */
    private void saveConnectData() {
        if (choosenChannel == null) return;

        getPreferences(MODE_PRIVATE).edit()
                .putString("channel", choosenChannel.toJSON().toString()).apply();
    }

    /**
     * Each firing of ConnectionTimer computes the elapsed seconds, informs IPAutoSwitchDialog, and
     * on the UI thread updates the time and IP labels. It forces a reconnect when the IP lookup
     * stalls or fails.
     */
    private void startConnectionTimer(){
        if (connectionTimer != null) connectionTimer.stopTimerTrigger = true;
        connectionTimer = new ConnectionTimer(new Runnable() {
            @Override
            public void run() {
                if (connectTime == null) return;
                // Milliseconds to whole seconds, for example 125400 ms gives 125.
                long seconds = (System.currentTimeMillis() - connectTime.getTime()) / 1000;

                IPAutoSwitchDialog.onTime(seconds - 2);

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (QueryIp.resultMessage.startsWith("正")) {
                            // Still showing the "fetching IP" message that connectedLogic sets,
                            // after more than 6 seconds but before IPAutoSwitchDialog.seconds:
                            // stop and reconnect. For example, with 60 configured, a tick at 7 s
                            // reconnects. The replacement message no longer matches, so this fires
                            // once.
                            if (seconds > 6 && seconds < IPAutoSwitchDialog.seconds) {
                                VpnHelper.stopVPN(MainActivity.this);
                                reconnectLogic();
                                QueryIp.resultMessage = "IP获取超时，正在重连";
                            }
                        }

                        TextView cdTime = findViewById(R.id.connection_detail);
                        // Null when the connection layout is not shown, for example after logout;
                        // the rest of the tick is skipped.
                        if (cdTime == null) return;
                        cdTime.setText(parseTimeToFormattedString(seconds));

                        // When QueryIp raises gettedTrigger, the elapsed time restarts from now
                        // and the IP and time are saved; clearing the flag makes this happen once
                        // for each raise.
                        if (QueryIp.gettedTrigger) {
                            connectTime = new Date();
                            QueryIp.gettedTrigger = false;
                            saveConnectionInfo(); // save newest info.
                        }
                        // A result ending in the timeout suffix or starting with the switch-failed
                        // prefix also forces a full reconnect.
                        if (QueryIp.resultMessage.endsWith("超时") || QueryIp.resultMessage.startsWith("切换失败")) {

                            VpnHelper.stopVPN(MainActivity.this);
                            reconnectLogic();
                            QueryIp.resultMessage = "IP获取超时，正在重连";
                        }
                        TextView userIpText = findViewById(R.id.userIpText);
                        userIpText.setText("— " + QueryIp.resultMessage + " —");
                    }
                });
            }
        });
    }

    /**
     * Read back by loadConnectionInfo when the connected state is restored.
     */
    private void saveConnectionInfo() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        pref.edit().putString("IP", QueryIp.resultMessage).putLong("connectDate", connectTime.getTime()).apply();
    }

    /**
     * Formats elapsed seconds as [h:]mm:ss, and the variable minutes first holds the seconds left
     * within the hour. Example 3725: 3725 % 3600 = 125 and hours = 1, giving "1:"; then seconds =
     * 5 and minutes = 2, giving "1:02:05". Under an hour there is no hour part, so 65 gives
     * "01:05".
     */
    private String parseTimeToFormattedString(long seconds) {

        long minutes = seconds % 3600;
        long hours = (seconds - minutes) / 3600;
        StringBuilder hms = new StringBuilder();
        if (hours > 0) hms.append(hours).append(":");
        seconds = minutes % 60;
        minutes = (minutes - seconds) / 60;
        if (minutes == 0)
            hms.append("00");
        else if (minutes < 10)
            hms.append("0").append(minutes);
        else
            hms.append(minutes);
        hms.append(":");
        if (seconds == 0)
            hms.append("00");
        else if (seconds < 10)
            hms.append("0").append(seconds);
        else hms.append(seconds);

        return hms.toString();
    }

    /**
     * Does nothing when the connection layout is absent. Otherwise it records the connected
     * channel, shows the switch-IP button only for regular channels, starts a fresh timer, and
     * posts the button and IP-label updates. It then queries the IP with parameters taken from the
     * latest log line. Finally it registers switchIp(null) as the auto-switch action, where null
     * means no load dialog.
     */
    private void connectedLogic() {
        View v = findViewById(R.id.switch_ip_address);
        if (v == null)
            return;
        connectedChannel = choosenChannel;
        if (connectedChannel.ip == null)
            v.setVisibility(View.VISIBLE);
        else {
            v.setVisibility(View.GONE);
        }
        connectTime = new Date();
        startConnectionTimer();

        h.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.userIpLayout).setVisibility(View.VISIBLE);
                ((MaterialButton) findViewById(R.id.conn_button)).setText(getString(R.string.dissconnect_button));


                QueryIp.resultMessage = "正在获取IP...";

                TextView userIpText = findViewById(R.id.userIpText);
                userIpText.setText("— " + QueryIp.resultMessage + " —");
            }
        });
        // The first address in the latest VpnStatus log message becomes nasip and the second
        // becomes ip.
        requestChangeParams = dealWithOpenVpn3LogMessage(VpnStatus.getLastCleanLogMessage(this));
        // get ip
        QueryIp.getIp(encodeParam(username) + "&" + requestChangeParams + "&domain=" + choosenChannel.host);

        if (autoOut) {
            backToHomepage();
        }

        IPAutoSwitchDialog.onConnected(new Runnable() {
            @Override
            public void run() {
                switchIp(null);
            }
        });
    }
    // 返回桌面
    private void backToHomepage(){
        Intent i= new Intent(Intent.ACTION_MAIN);//主界面显示的intent
        i.addCategory(Intent.CATEGORY_HOME);               //设置intent的类别
        startActivity(i);

    }
    private String dealWithOpenVpn3LogMessage(String msg) {
       StringBuilder requestParams = new StringBuilder();
        Matcher matcher = ovpn3LogIp.matcher(msg);
        if (matcher.find()) {
            requestParams.append("nasip=").append(matcher.group());
        }

        if (matcher.find()) { // next time match is real ip which want to get.
            requestParams.append("&ip=").append(matcher.group());
        }

        return requestParams.toString();
    }
    /**
     * Tears down the connected UI, hides the switch button at once, and starts the VPN again. It
     * drops the static thread references so that switchIp's guards no longer block.
     */
    private void reconnectLogic(){
        disconnectedLogic();

        findViewById(R.id.switch_ip_address).setVisibility(View.GONE);

        startVpn();
        LoadDialog.dismiss();

        if (ChangeIpRequest.requestThread != null) ChangeIpRequest.requestThread = null;
        if (QueryIp.queryThread != null) QueryIp.queryThread = null;
    }
    /**
     * Immediately stops the IP auto-switch dialog and the timer and clears connectedChannel. After
     * 500 ms, on h, it clears connected and resets the views. With auto-reconnect enabled it calls
     * startVpn another 500 ms later, about one second after the disconnect.
     */
    private void disconnectedLogic() {
        // can prevent changing IP dialog keep in UI.
        IPAutoSwitchDialog.interrupt();
        connectedChannel = null;
        if (connectionTimer != null)
        connectionTimer.stopTimerTrigger = true;
        // some VPN technology implement on Native, connect and disconnecting cost lots of time.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before the view check, so a new connect is allowed even when the
                // connection layout is gone.
                connected = false;
                View v = findViewById(R.id.switch_ip_address);
                if(v == null) return;
                 v.setVisibility(View.GONE);
                 findViewById(R.id.userIpLayout).setVisibility(View.GONE);
                 ((TextView)findViewById(R.id.connection_detail)).setText("");

                 ((MaterialButton)findViewById(R.id.conn_button)).setText("连 接");

                if (AutoReconnectDialog.isEnabled) {
                    // 500 is mill-seconds.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startVpn();
                        }
                    }, 500);
                }
            }
        }, 500);


    }


    @Override
    public void updateState(final String state, String logmessage, final int localizedResId, ConnectionStatus level, Intent intent) {
        // A reconnecting tunnel stops the timer and blanks the IP label until the next connected
        // state starts a new timer.
        if (TextUtils.equals(state,"RECONNECTING")) {
            if (connectionTimer != null) {
                connectionTimer.stopTimerTrigger = true;
                h.post(() -> {
                    TextView ui = findViewById(R.id.userIpText);
                    if (ui != null) ui.setText("");
                });
            }
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                // Decisions rest on the localized text of the state resource. The connected and
                // disconnected branches match only when the resources resolve to these exact
                // strings; any other state except "unknown state" is shown in the detail label.
                String messageAvailable =  getString(localizedResId);

                if (messageAvailable.equals("已连接")) {
                    connectedLogic();
                }else if (messageAvailable.equals("断开")) {
                    disconnectedLogic();
                }else if (!TextUtils.equals(messageAvailable, "unknown state")){
                    TextView tv = findViewById(R.id.connection_detail);
                    if (tv == null) return;
                    tv.setText(messageAvailable);
                }


            }
        });

    }

    /**
     * Ignored while a change-IP request or an IP query thread exists. A null view marks an
     * automatic call, which shows no load dialog. Resetting connectTime restarts the elapsed and
     * auto-switch counting; startVpn is passed as the follow-up action.
     */
    public void switchIp(@Nullable View view){
        if (ChangeIpRequest.requestThread != null) return;
        if (QueryIp.queryThread != null) return;

        if (view != null) LoadDialog.show(this);

        connectTime = new Date();

        ChangeIpRequestNew.changeIpNew(this, username, requestChangeParams, () -> startVpn());
    }

    /**
     * Runs only when VersionCheck.available is set. A null result means a network error and false
     * means already up to date; true opens the update prompt on the UI thread. The load dialog is
     * dismissed on every branch.
     */
    public void checkUpdate(View v){
        if (VersionCheck.available) {
            LoadDialog.show(this);
            VersionCheck.checkUpdate(this, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean hasNewVersion) {
                    if (hasNewVersion == null) {
                        LoadDialog.dismiss();
                        snakeMsg("网络错误");
                        return;
                    }
                    if (!hasNewVersion){
                        LoadDialog.dismiss();
                        snakeMsg("已是最新版本");
                        return;
                    }
                    LoadDialog.dismiss();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // means have new version.
                            VersionCheck.show(MainActivity.this);
                        }
                    });
                }
            });
        }
    }
    /**
     * Static and posted through h, so any thread can call it; it needs ma and its rootScene to
     * exist.
     */
    public static void snakeMsg(final String msg){
            h.post(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(ma.rootScene, msg, 2000).show();
                }
            });

    }


    @Override
    protected void onDestroy() {
        // Unregistering first keeps state callbacks from reaching a destroyed activity; the VPN is
        // stopped whenever the activity is destroyed.
        VpnStatus.removeStateListener(this);
        VpnHelper.stopVPN(this);
        super.onDestroy();
    }

    /**
     * Stops the timer and the tunnel, then resets the connected UI like any other disconnect.
     */
    private void logoutLogic() {
        if (connectionTimer != null) connectionTimer.stopTimerTrigger = true;
        // stop vpn connection.
        VpnHelper.stopVPN(this);
        disconnectedLogic();
      }

    /**
     * 设置静态路线
     * @param username 账号
     * @param nasip 静态线路IP
     */
    public void requestConnect(String username, String nasip) {
        // Both values go through encodeParam so that reserved characters cannot break the query
        // string.
        String url = "http://api.vpnservice.example/setstaticip/?user=" + encodeParam(username) + "&ip=" + encodeParam(nasip);


        RequestUtils.getInstance().requestWebService(url, new RequestUtils.RequestCallBack() {
            @Override
            public void response(String response) {
                // The dialog is dismissed on every response; a null or empty body is then ignored
                // without a message.
                ICSOpenVPNApplication.post(() -> {
                    LoadDialog.dismiss();
                });

                if (response == null || "".equals(response)) {
                    return;
                }
                JSONObject object = JSON.parseObject(response);
                int code = object.getInteger("code");
                String toast = object.getString("msg");
                // Code 100 means the static IP was set and the VPN is started; any other code
                // shows the server's msg text.
                if (code == 100) {
                    startVpn();
                }
                else {
                    snakeMsg(toast);
                }
            }

            @Override
            public void failure(String error) {
                // A failure also dismisses the dialog and shows a fixed message.
                ICSOpenVPNApplication.post(() -> {
                    LoadDialog.dismiss();
                });
                snakeMsg("请求设置静态路线");
            }
        });
    }

    // escape a value for use in a URL query
    public static String encodeParam(String value) {
        // Null passes through as null. URLEncoder with UTF-8 turns "a b&c" into "a+b%26c". UTF-8
        // is a charset every Java runtime must support, so the raw-value fallback is not expected
        // to run.
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Required by VpnStatus.StateListener; the connected profile's UUID is not used here.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }
}
