/*
 * Drives LoginActivity under Robolectric against the server that startServer brings up on port
 * 18631. Some tests first change that server's data through a callback: removing the road entry,
 * or setting a start tip or a newer version. Credentials are either typed and submitted with
 * typeAndLogin, or saved beforehand so that the activity logs in by itself during setup. Results
 * arrive asynchronously, so dialogs, toasts and started screens are read only after waitFor or
 * waitWhileLoading. Dialog buttons are pressed through press, so the work a button starts can
 * finish before the next assertion.
 */
package com.lanmerio.hxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.AppDownload;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * Waits until the most recent AlertDialog exists and is showing, then returns it. The
     * one-element array lets the lambda store the dialog it found, because a lambda can only
     * capture effectively final locals.
     */
    private static AlertDialog shownAlert() {
        AlertDialog[] dialog = new AlertDialog[1];
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing());
        return dialog[0];
    }

    /**
     * Clicks the given button, BUTTON_POSITIVE or BUTTON_NEGATIVE, then calls waitWhileLoading, so
     * a request started by the button can settle before the caller checks its effects.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitWhileLoading();
    }

    @Test
    public void loginNeedsAccountAndPassword() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        // With both fields empty, the account check must fire first. The password check is reached
        // only once an account has been typed.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, "13800000001", "");
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundAccountLogsInThroughTheRoadFileAddressesAndIsSaved() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        // A successful bound login must save the three addresses taken from the server's road
        // data, along with the member, enterprise, operator and QYPCS values of the account.
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
        USERINFO user = ComFunc.GetUserInfo(login);
        assertEquals("http://localhost:18631/sys", user.getApiURL());
        assertEquals("http://localhost:18631/app", user.getAppURL());
        assertEquals("http://127.0.0.1:18631/open", user.getOpenUrlWeb());
        assertEquals("M0001", user.getMemNum());
        assertEquals("QY001", user.getOtherNum());
        assertEquals("OP01", user.getOPERID());
        assertEquals("330102001", user.getQYPCS());
        // The password is saved as its pwdMD5 hash and its length as a string, here "6" for
        // "123456", never as plain text.
        assertEquals(ComFunc.pwdMD5("123456"), user.getLoginPass());
        assertEquals("6", user.getLoginPassLen());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unreadableRoadFileFallsBackToTheBuiltInAddresses() throws Exception {
        // Without a road entry the road file cannot be read, so the saved API and app addresses
        // must fall back to the apiserverport and appserverport string resources.
        startServer(data -> data.remove("road"));
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
        USERINFO user = ComFunc.GetUserInfo(login);
        assertEquals(login.getString(R.string.apiserverport), user.getApiURL());
        assertEquals(login.getString(R.string.appserverport), user.getAppURL());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndClearsThePassword() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "000000");
        // The toast shows only after the login reply returns, hence the wait. Its text comes from
        // the server, and the password field must be emptied.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.txt_login_password)).getText().toString());
    }

    @Test
    public void savedUserIsFilledInAndLoggedInWithoutATap() throws Exception {
        startServer();
        // The saved user is written before the activity is built, so setup alone fills in the
        // fields and starts the login.
        saveUser("13800000001", "123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.txt_login_username)).getText().toString());
        // The field holds six asterisks, the same count as the saved password length of 6, and not
        // the stored hash.
        assertEquals("******", ((EditText) login.findViewById(R.id.txt_login_password)).getText().toString());
    }

    @Test
    public void startTipOfType2IsShownAndItsButtonGoesOnToAutoLogin() throws Exception {
        // A type 2 start tip must hold the automatic login back until its positive button is
        // pressed.
        startServer(data -> data.getJSONObject("road").put("StartTipType", "2").put("StartTip", "新版本已发布"));
        saveUser("13800000001", "123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog tip = shownAlert();
        assertEquals("新版本已发布", shadowOf(tip).getMessage().toString());
        // peekNextStartedActivity leaves the queue unchanged, so startedScreen below can still see
        // the activity started after the tip is closed.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        press(tip, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    @Test
    public void startTipOfType1IsShownWithOnlyAClosingButton() throws Exception {
        // its button ends the process, so it is checked and not pressed
        startServer(data -> data.getJSONObject("road").put("StartTipType", "1").put("StartTip", "系统停用"));
        // Nothing is typed or saved here, so the tip must appear during setup alone.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog tip = shownAlert();
        assertEquals("系统停用", shadowOf(tip).getMessage().toString());
        assertEquals("关闭", tip.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void laterUpdateGoesOnWithTheLogin() throws Exception {
        // A newer version without isMust gives the optional-update question. Its negative button
        // lets the login go on to the main screen.
        startServer(data -> data.getJSONObject("version").put("newVersion", "2"));
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        AlertDialog update = shownAlert();
        assertEquals("检测到新版本，立即更新吗？", shadowOf(update).getMessage().toString());
        press(update, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    @Test
    public void updateNowAsksForStorageThenDownloadsAndOpensTheInstaller() throws Exception {
        // Setting isMust to 1 switches the prompt to the compulsory wording.
        startServer(data -> data.getJSONObject("version").put("newVersion", "2").put("isMust", "1"));
        // Mounted storage lets the download pass its SD-card check. The removed state is covered
        // in a later test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        AlertDialog update = shownAlert();
        assertEquals("您现在的版本已经无法继续使用，请立即更新！", shadowOf(update).getMessage().toString());
        press(update, AlertDialog.BUTTON_POSITIVE);

        // Pressing update requests WRITE_EXTERNAL_STORAGE with request code 3. Robolectric shows
        // no permission prompt, so the test grants the permission on the shadow application and
        // delivers the result itself.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        login.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // After the download, the installer opens through a content URI under the app's
        // FileProvider authority. The saved file must be exactly 20480 bytes long.
        Intent installer = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.lanmerio.hxtxjx.fileProvider", installer.getData().getAuthority());
        File build = new File(login.getFilesDir(), "download/hxtx.apk");
        assertEquals(20480, build.length());
    }

    @Test
    public void cancelledDownloadOpensNoInstaller() throws Exception {
        // 16 << 20 makes the build 16,777,216 bytes, so the download is still under way when the
        // progress dialog's negative button is pressed.
        startServer(data -> data.getJSONObject("version").put("newVersion", "2").put("isMust", "1").put("buildSize", 16 << 20));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        // The permission is granted up front, so pressing update goes straight to the download
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在更新..", shadowOf(progress).getTitle().toString());
        press(progress, AlertDialog.BUTTON_NEGATIVE);
        // Joining every thread that threadsIn finds for AppDownload's class name ensures the
        // cancelled download has stopped before checking that no installer was started.
        for (Thread download : threadsIn(AppDownload.class.getName())) download.join();
        waitFor(() -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void downloadWithoutStorageSaysSoAndClosesTheProgressDialog() throws Exception {
        startServer(data -> data.getJSONObject("version").put("newVersion", "2").put("isMust", "1"));
        // With storage removed, the download must not run. A toast explains why, and the progress
        // dialog, still the latest dialog, must no longer be showing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        LoginActivity login = startLogin();
        typeAndLogin(login, "13800000001", "123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您没有安装SD卡，不能进行下载！", ShadowToast.getTextOfLatestToast());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在更新..", shadowOf(progress).getTitle().toString());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void operatorsTipIsShownAndItsButtonGoesOnToTheEnterpriseLogin() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        // This account's login comes back with an operator tip. The tip must be acknowledged
        // before the login moves on to the main screen.
        typeAndLogin(login, "13800000004", "222222");
        AlertDialog tip = shownAlert();
        assertEquals("今晚22:00系统维护，请提前保存数据。", shadowOf(tip).getMessage().toString());
        press(tip, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    @Test
    public void unboundAccountOpensTheBindPageAndLogsInOnceItIsDone() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        // This account has no enterprise bound, so login opens the bind page for a result with
        // request code 1 instead of the main screen.
        typeAndLogin(login, "13800000002", "654321");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        assertEquals(1, started[0].requestCode);
        Intent bindPage = started[0].intent;
        assertEquals(WebBrowserActivityEx.class.getName(), bindPage.getComponent().getClassName());
        String url = bindPage.getStringExtra("url");
        // Only the page address and the trailing TY=1 are checked. The WX value between them is
        // not.
        assertTrue(url, url.startsWith("http://localhost:18631/app/page/band.html?WX="));
        assertTrue(url, url.endsWith("&TY=1"));

        // the page binds the account, then calls Back through the bridge: that is its "done"
        server.bind("13800000002", "QY001");
        // The bind page is built from the very intent login started, and its bridge's Back is
        // called by reflection, as the page's script would. The resulting code is then handed back
        // to login, which must go on to the main screen.
        WebBrowserActivityEx page = Robolectric.buildActivity(WebBrowserActivityEx.class, bindPage).setup().get();
        WebView webView = page.findViewById(R.id.web_webbrowserex_Content);
        Object bridge = shadowOf(webView).getJavascriptInterface("injectedObject");
        Method back = bridge.getClass().getMethod("Back", String.class);
        back.invoke(bridge, "");
        assertTrue(page.isFinishing());
        shadowOf(login).receiveResult(bindPage, shadowOf(page).getResultCode(), null);
        waitWhileLoading();
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    @Test
    public void refusedEnterpriseLoginOffersUnbinding() throws Exception {
        startServer();
        // The push account is bound to QY002 beforehand, so the test can see the unbinding clear
        // it.
        PushServiceFactory.StandInPushService push = pushStandIn();
        push.bindAccount("QY002", NO_CALLBACK);
        LoginActivity login = startLogin();
        // This account's enterprise login is refused. The refusal's negative button leads to the
        // unbind confirmation, whose negative button confirms the unbinding.
        typeAndLogin(login, "13800000003", "111111");
        AlertDialog refused = shownAlert();
        assertEquals("登录失败", shadowOf(refused).getTitle().toString());
        assertEquals("企业密码错误，请重新绑定企业", shadowOf(refused).getMessage().toString());
        press(refused, AlertDialog.BUTTON_NEGATIVE);

        AlertDialog confirm = shownAlert();
        assertEquals("您是否要解除企业绑定？", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        // The unbinding is done once its success toast shows. After that, the server holds no
        // enterprise for the account and the push account is empty.
        waitFor(() -> "解除企业绑定成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", server.boundEnterprise("13800000003"));
        assertEquals("", push.getAccount());
    }

    @Test
    public void passwordImageShowsAndHidesThePassword() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        EditText password = login.findViewById(R.id.txt_login_password);
        ImageView see = login.findViewById(R.id.im_login_password);
        // Each tap toggles between visible text and a masked password and swaps the eye image. A
        // second tap returns the field to the masked state with the see_no image.
        see.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.drawable.see, shadowOf(see.getDrawable()).getCreatedFromResId());
        see.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.drawable.see_no, shadowOf(see.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registerAndResetPasswordOpenTheirPagesOnTheAppServer() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        // Both pages open on the app address with TY=1. The reset URL carries an empty PHONE1
        // because no account has been typed.
        login.findViewById(R.id.txt_login_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(WebBrowserActivityEx.class.getName(), register.getComponent().getClassName());
        assertEquals("http://localhost:18631/app/page/register.html?type=hxtx&TY=1", register.getStringExtra("url"));
        assertEquals("用户注册", register.getStringExtra("title"));

        login.findViewById(R.id.txt_login_resetpass).performClick();
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals("http://localhost:18631/app/page/getpass.html?type=hxtx&PHONE1=&TY=1", reset.getStringExtra("url"));
        assertEquals("找回密码", reset.getStringExtra("title"));
    }

    /**
     * Writes a login name, the pwdMD5 hash of the password and the password length as a string
     * into the stored user info. This is the same form a successful login saves, so the next
     * LoginActivity logs in by itself.
     */
    private static void saveUser(String phone, String password) {
        USERINFO user = ComFunc.GetUserInfo(RuntimeEnvironment.getApplication());
        user.setLoginName(phone);
        user.setLoginPass(ComFunc.pwdMD5(password));
        user.setLoginPassLen(String.valueOf(password.length()));
        ComFunc.SetUserInfo(RuntimeEnvironment.getApplication(), user);
    }
}
