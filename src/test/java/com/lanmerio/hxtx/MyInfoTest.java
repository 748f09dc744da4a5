/*
 * Tests the mine screen and its sub-screens after loggedInAsOperator has stored a logged-in
 * operator. The sub-screens are customer service, enterprise, personal, system and change
 * password, and their replies come from the server on port 18631. Helpers build each screen from
 * an explicit intent, read TextView text and check the shared log-out outcome. That outcome is:
 * login screen started, saved login name emptied, push account cleared and the screen finishing.
 * Tests that check the push account first set up MainActivity so the account is bound.
 */
package com.lanmerio.hxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtxjx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTest extends AppTestSupport {
    /**
     * The operator's saved open address. The pages chosen by BBH and the QR page are expected
     * under it.
     */
    private static final String OPEN_URL_WEB = "http://127.0.0.1:18631/open";

    /**
     * Plain text of the WX value: its DESUtil.encrypt result must appear in the web page URLs
     * below. The fields are joined by ★, so a change in their content or order changes every
     * expected URL.
     */
    private static String userWx() throws Exception {
        return DESUtil.encrypt("M0001★QY001★APP★一类维修★JX330102001★13800000001★M0001");
    }

    /**
     * Builds the screen from an explicit intent and runs setup, which takes it through creation to
     * resume.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses "确定" on the confirmation, then checks the log-out: user, push account, login screen, screens closed. */
    private static void confirmAndCheckLoggedOut(Activity screen) {
        // The push account must still be QY001 before the click, which shows that the later empty
        // value comes from the log-out itself.
        PushServiceFactory.StandInPushService push = pushStandIn();
        assertEquals("QY001", push.getAccount());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", ComFunc.GetUserInfo(screen).getLoginName());
        assertEquals("", push.getAccount());
        assertTrue(screen.isFinishing());
    }

    /**
     * The log-out tests use this instead of loggedInAsOperator alone, so that clearing the push
     * account can be observed.
     */
    private void loggedInWithPushAccount() throws Exception {
        loggedInAsOperator();
        Robolectric.buildActivity(MainActivity.class).setup(); // binds QY001 as the push account
    }

    @Test
    public void mineOpensItsPagesOrTheEnterprisesWebPagesByBBH() throws Exception {
        loggedInAsOperator();
        MyInfoActivity mine = start(MyInfoActivity.class);
        assertEquals("上城区汽修企业管理", text(mine, R.id.txt_my_title));
        // With BBH unset, each of the four rows opens its native screen.
        mine.findViewById(R.id.lay_myinfo_kf).performClick();
        assertEquals(MyInfoKFActivity.class.getName(), startedScreen(mine));
        mine.findViewById(R.id.lay_myinfo_qy).performClick();
        assertEquals(MyInfoQYActivity.class.getName(), startedScreen(mine));
        mine.findViewById(R.id.lay_myinfo_gr).performClick();
        assertEquals(MyInfoGRActivity.class.getName(), startedScreen(mine));
        mine.findViewById(R.id.lay_myinfo_xt).performClick();
        assertEquals(MyInfoXTActivity.class.getName(), startedScreen(mine));

        // BBH is saved as 1 and a new screen is started. Its customer service and enterprise rows
        // must open web pages under the open address, with the encrypted WX and TY=1.
        USERINFO user = ComFunc.GetUserInfo(mine);
        user.setBBH("1");
        ComFunc.SetUserInfo(mine, user);
        mine = start(MyInfoActivity.class);
        String query = "?WX=" + userWx() + "&TY=1";
        mine.findViewById(R.id.lay_myinfo_kf).performClick();
        assertEquals(OPEN_URL_WEB + "/page/kfxx.html" + query, shadowOf(mine).getNextStartedActivity().getStringExtra("url"));
        mine.findViewById(R.id.lay_myinfo_qy).performClick();
        assertEquals(OPEN_URL_WEB + "/page/qyxx.html" + query, shadowOf(mine).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void customerServiceListsTheEntriesWithLongValuesCut() throws Exception {
        loggedInAsOperator();
        MyInfoKFActivity service = start(MyInfoKFActivity.class);
        ListView list = service.findViewById(R.id.lv_myinfo_sh);
        // The adapter is waited for because it is present only once the service entries have
        // loaded.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("客服电话", first.get("title"));
        assertEquals("0571-88886666", first.get("info"));
        // The third entry's info is cut and ends in three dots, so long values are shortened
        // rather than shown in full.
        assertEquals("系统使用问题请先查看帮助页面...", ((Map<?, ?>) list.getAdapter().getItem(2)).get("info"));
    }

    @Test
    public void customerServiceThatCantBeReachedSaysSo() throws Exception {
        loggedInAsOperator();
        // With the server stopped, nothing answers on the port, so loading the service list fails
        // with the network error toast.
        server.stop();
        server = null;
        start(MyInfoKFActivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络连接失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enterpriseRecordIsShownMaskedAndItsQrPageOpens() throws Exception {
        loggedInAsOperator();
        MyInfoQYActivity enterprise = start(MyInfoQYActivity.class);
        // The record fills in once loading ends. The ID card number keeps its first 6 and last 4
        // characters and masks the middle 8, giving 330102, then ********, then 1234, 18
        // characters in all.
        waitWhileLoading();
        assertEquals("QY001", text(enterprise, R.id.txt_myinfo_qybm));
        assertEquals("上城示例汽车维修有限公司", text(enterprise, R.id.txt_myinfo_qymc));
        assertEquals("湖滨派出所", text(enterprise, R.id.txt_myinfo_pcs));
        assertEquals("330102********1234", text(enterprise, R.id.txt_myinfo_frsfz));
        assertEquals("2026-01-15", text(enterprise, R.id.txt_myinfo_apptm));
        // The QR page URL carries the WX value but, unlike the BBH pages, no TY parameter.
        enterprise.findViewById(R.id.lay_myinfo_ewm).performClick();
        assertEquals(OPEN_URL_WEB + "/page/ewm.html?WX=" + userWx(),
                shadowOf(enterprise).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void unbindingTheEnterpriseLogsOut() throws Exception {
        loggedInWithPushAccount();
        MyInfoQYActivity enterprise = start(MyInfoQYActivity.class);
        waitWhileLoading();
        enterprise.findViewById(R.id.btn_myinfo_unband).performClick();
        assertEquals("您是否要解除企业绑定？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmAndCheckLoggedOut(enterprise);
        // Unbinding also clears the enterprise on the server, and its success toast is still the
        // latest toast once the log-out has run.
        assertEquals("", server.boundEnterprise("13800000001"));
        assertEquals("解除企业绑定成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalPageShowsTheLoginNameAndOpensItsPages() throws Exception {
        loggedInAsOperator();
        MyInfoGRActivity personal = start(MyInfoGRActivity.class);
        assertEquals("13800000001", text(personal, R.id.txt_myinfo_id));
        // The cache row opens its page on the app address, not the open address.
        personal.findViewById(R.id.lay_myinfo_hc).performClick();
        assertEquals("http://localhost:18631/app/page/qchc.html", shadowOf(personal).getNextStartedActivity().getStringExtra("url"));
        personal.findViewById(R.id.lay_myinfo_xgmm).performClick();
        assertEquals(ChangePassActivity.class.getName(), startedScreen(personal));
    }

    @Test
    public void loggingOutClearsTheUserAndClosesTheScreens() throws Exception {
        loggedInWithPushAccount();
        MyInfoGRActivity personal = start(MyInfoGRActivity.class);
        personal.findViewById(R.id.lay_myinfo_reset).performClick();
        assertEquals("您是否要退出当前账户？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmAndCheckLoggedOut(personal);
    }

    @Test
    public void loggingOutAndUnbindingReachTheLoginScreenWhenThePushServerIsDown() throws Exception {
        loggedInWithPushAccount();
        // With the push server unreachable, both log-out and unbinding must still start the login
        // screen and finish the screen they came from.
        pushStandIn().reachable = false;
        MyInfoGRActivity personal = start(MyInfoGRActivity.class);
        personal.findViewById(R.id.lay_myinfo_reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), startedScreen(personal));
        assertTrue(personal.isFinishing());

        // The log-out above emptied the saved user, so the operator is stored again before the
        // enterprise screen is opened.
        loggedIn("13800000001", "123456");
        MyInfoQYActivity enterprise = start(MyInfoQYActivity.class);
        waitWhileLoading();
        enterprise.findViewById(R.id.btn_myinfo_unband).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), startedScreen(enterprise));
        assertTrue(enterprise.isFinishing());
    }

    @Test
    public void changePasswordChecksItsFieldsAndTheOldPassword() throws Exception {
        loggedInAsOperator();
        ChangePassActivity change = start(ChangePassActivity.class);
        // The first attempt differs in the repeated new password and must be rejected locally. The
        // latest dialog stays the same object, so no loading dialog appeared and nothing was sent.
        EditText old = change.findViewById(R.id.txt_changepass_old), fresh = change.findViewById(R.id.txt_changepass_new),
                again = change.findViewById(R.id.txt_changepass_again);
        old.setText("123456");
        fresh.setText("abc123");
        again.setText("abc124");
        Dialog before = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.btn_changepass).performClick();
        assertEquals("两次输入的新密码不一致！", ShadowToast.getTextOfLatestToast());
        assertSame("nothing sent", before, ShadowDialog.getLatestDialog());

        // A wrong old password is sent and gets the server's 原密码错误 reply. The right one then
        // succeeds and finishes the screen.
        old.setText("000000");
        again.setText("abc123");
        change.findViewById(R.id.btn_changepass).performClick();
        waitWhileLoading();
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());

        old.setText("123456");
        change.findViewById(R.id.btn_changepass).performClick();
        waitWhileLoading();
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        // The saved hash is replaced by that of the new password, so the following automatic login
        // shows the server accepted the change.
        assertEquals(ComFunc.pwdMD5("abc123"), ComFunc.GetUserInfo(change).getLoginPass());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get(); // logs in with the saved password
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    @Test
    public void systemPageShowsTheVersionNameAndOpensTheCachePage() throws Exception {
        loggedInAsOperator();
        MyInfoXTActivity system = start(MyInfoXTActivity.class);
        // The version text is the bare version name, 1.0, with no prefix.
        assertEquals("1.0", text(system, R.id.txt_myinfo_ver));
        system.findViewById(R.id.lay_myinfo_hc).performClick();
        assertEquals("http://localhost:18631/app/page/qchc.html", shadowOf(system).getNextStartedActivity().getStringExtra("url"));
    }
}
