/*
 * Robolectric tests of the home screens against a local server started with default data or a
 * per-test change. They cover tab switching, the title, the cycling ads, count badges and
 * pull-to-refresh, shortcut URLs, push account binding, the notification-settings prompt and
 * notice links. Most log in through LoginActivity first, so the saved user supplies the fields
 * that MainActivity adds to page URLs. waitFor runs the main looper until replies from background
 * threads arrive.
 */
package com.lanmerio.hxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtx.view.CycleViewPager;
import com.lanmerio.hxtxjx.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {
    /**
     * Start of every page URL the shortcuts and ads are expected to open.
     */
    private static final String OPEN_URL_WEB = "http://127.0.0.1:18631/open";

    /** MainActivity with the intent that TabMainActivity gives it. */
    private static MainActivity startMain(Bundle notice) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The notice bundle goes under the "noticexx" extra; null gives a plain start.
        if (notice != null) intent.putExtra("noticexx", notice);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The ViewPager of the home screen's ad fragment. */
    private static ViewPager adPager(MainActivity main) {
        CycleViewPager ads = (CycleViewPager) main.getFragmentManager().findFragmentById(R.id.frg_main_ad);
        // Child 0 because CycleViewPager adds the pager before the indicator row.
        return (ViewPager) ((ViewGroup) ads.getView()).getChildAt(0);
    }

    private static String wx() throws Exception {
        // Expected WX value: the operator's fields joined with ★ and DES-encrypted, matching what
        // MainActivity appends.
        return DESUtil.encrypt("M0001★QY001★APP★一类维修★JX330102001★13800000001★OP01★张三");
    }

    @Test
    public void tabBarSwitchesBetweenHomeAndMine() {
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        View home = tabs.findViewById(R.id.ib_tab_sy), mine = tabs.findViewById(R.id.ib_tab_my);
        // Home is tab 0 and is selected at start; each switch sets the chosen tab's selected icon
        // and resets the other.
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertEquals(R.drawable.tab_sy_select, shadowOf(home.getBackground()).getCreatedFromResId());
        tabs.findViewById(R.id.lay_tab_my).performClick();
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        assertEquals(R.drawable.tab_my_select, shadowOf(mine.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tab_sy_normal, shadowOf(home.getBackground()).getCreatedFromResId());
        tabs.findViewById(R.id.lay_tab_start).performClick();
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertEquals(R.drawable.tab_sy_select, shadowOf(home.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tab_my_normal, shadowOf(mine.getBackground()).getCreatedFromResId());
    }

    @Test
    public void titleIsTheRegionFollowedByTheAppTitle() throws Exception {
        loggedInAsOperator();
        MainActivity main = startMain(null);
        // Region name of the operator's enterprise, followed by the app title.
        assertEquals("上城区汽修企业管理", ((TextView) main.findViewById(R.id.txt_main_title)).getText().toString());
    }

    @Test
    public void adsOfTheRegionCycleAndOpenTheirLink() throws Exception {
        loggedInAsOperator();
        // A file placed in the ad image cache before start must be gone once the new ad version is
        // seen.
        File marker = new File(ComFunc.GetADImagePath(RuntimeEnvironment.getApplication()), "old-ad");
        assertTrue(marker.createNewFile());
        MainActivity main = startMain(null);
        ViewPager pager = adPager(main);
        waitFor(() -> pager.getAdapter() != null);
        // the two ads of 3301..., with a copy of the last first and of the first last
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) ((ViewGroup) pager.getParent()).getChildAt(1)).getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", ComFunc.GetUserInfo(main).getADVer());
        assertFalse("a new BillVer clears the image caches", marker.exists());

        // Non-animated moves stay idle, so the jump from a copy happens at once: copy 3 lands on 1
        // and copy 0 on 2.
        pager.setCurrentItem(3, false);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        assertEquals(2, pager.getCurrentItem());
        // Any image's click reads the pager's current item, so child 0 works for page 2, the
        // second ad, which has no link.
        pager.getChildAt(0).performClick();
        assertNull("the second ad opens nothing", shadowOf(main).getNextStartedActivity());

        // Page 1 is the first ad, whose link opens in WebBrowserActivityEx with its title.
        pager.setCurrentItem(1, false);
        pager.getChildAt(0).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivityEx.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18631/open/page/notice1.html", page.getStringExtra("url"));
        assertEquals("维修行业安全公告", page.getStringExtra("title"));
    }

    @Test
    public void adRowsLackingAFieldAreLeftOut() throws Exception {
        // Both ads lack content and are dropped, so no adapter is set, while the ad version is
        // still saved.
        startServer(data -> {
            data.getJSONArray("ads").getJSONObject(0).remove("content");
            data.getJSONArray("ads").getJSONObject(1).remove("content");
        });
        loggedIn("13800000001", "123456");
        MainActivity main = startMain(null);
        // Waits on the saved version, because the adapter stays null whether or not the reply has
        // been handled.
        waitFor(() -> "2".equals(ComFunc.GetUserInfo(main).getADVer()));
        assertNull(adPager(main).getAdapter());
    }

    @Test
    public void recreatedHomeLeavesOneCountThread() throws Exception {
        loggedInAsOperator();
        // Recreate destroys the first MainActivity and starts another; the old count thread must
        // end, leaving one.
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().recreate();
        waitFor(() -> threadsIn(COUNT_THREAD).size() == 1);
    }

    @Test
    public void countBadgesShowTheEnterprisesCountsAndPullRefreshesThem() throws Exception {
        // QY001 gets 100 vehicles in repair entered today and 7 unread messages.
        startServer(data -> {
            JSONObject qy001 = data.getJSONArray("enterprises").getJSONObject(0);
            JSONArray vehicles = new JSONArray();
            for (int i = 0; i < 100; i++)
                vehicles.put(new JSONObject().put("daysAgo", 0).put("time", "08:00:00").put("inRepair", true));
            qy001.put("vehicles", vehicles);
            JSONArray messages = new JSONArray();
            for (int i = 0; i < 7; i++) messages.put(new JSONObject().put("read", false));
            qy001.put("messages", messages);
        });
        loggedIn("13800000001", "123456");
        MainActivity main = startMain(null);
        TextView inRepair = main.findViewById(R.id.txt_main_tj_zx), today = main.findViewById(R.id.txt_main_tj_dj),
                yesterday = main.findViewById(R.id.txt_main_tj_zd), unread = main.findViewById(R.id.txt_main_tj_xx);
        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        // A count of 100 shows as "..", while 7 shows as is; with no vehicles yesterday that badge
        // stays hidden.
        assertEquals("..", inRepair.getText().toString());
        assertEquals("..", today.getText().toString());
        assertEquals(View.GONE, yesterday.getVisibility());
        assertEquals("7", unread.getText().toString());

        PullToRefreshScrollView pull = main.findViewById(R.id.pull_refresh_scrollview);
        // A press at y 100, moves in 20 px steps down to 900 and a release make a pull long enough
        // to start a refresh; the wait then ends once the refresh completes.
        long now = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 20)
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void shortcutsAndCountPanelsOpenTheirPagesWithTheUsersFields() throws Exception {
        loggedInAsOperator();
        MainActivity main = startMain(null);
        String query = "?WX=" + wx();
        // Each view id pairs with the page name and extra parameter at the same index; the two
        // date panels add PARAM=1 with the same day as start and end.
        int[] ids = {R.id.im_main_gn_qc, R.id.im_main_gn_cx, R.id.im_main_gn_sx, R.id.im_main_gn_wdj, R.id.im_main_gn_pz,
                R.id.im_main_gn_fx, R.id.lay_main_tj_zx, R.id.lay_main_tj_xx, R.id.lay_main_tj_dj, R.id.lay_main_tj_zd};
        String[] urls = {"takecar", "quey", "sendcar", "sendcarF", "sendcarpic", "cyry", "repairingcar", "recmes", "queycar", "queycar"};
        String today = ComFunc.GetCurrentDay(), yesterday = ComFunc.GetYesterday();
        String[] params = {"", "", "", "", "", "", "", "", "&PARAM=1," + today + "," + today, "&PARAM=1," + yesterday + "," + yesterday};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebBrowserActivityEx.class.getName(), page.getComponent().getClassName());
            // Every URL carries the encrypted user fields as WX and ends with TY=1.
            assertEquals(OPEN_URL_WEB + "/page/" + urls[i] + ".html" + query + params[i] + "&TY=1", page.getStringExtra("url"));
        }
    }

    @Test
    public void enterpriseIsBoundAsPushAccountOnlyOnTheFirstStart() throws Exception {
        loggedInAsOperator();
        PushServiceFactory.StandInPushService push = pushStandIn();
        startMain(null);
        // The first start binds the enterprise number as push account and saves it as aliZH.
        assertEquals("QY001", push.getAccount());
        assertEquals("QY001", ComFunc.GetUserInfo(RuntimeEnvironment.getApplication()).getAliZH());
        // After unbinding, the saved aliZH stops a second start from binding again, so the account
        // stays empty.
        push.unbindAccount(NO_CALLBACK);
        startMain(null);
        assertEquals("", push.getAccount());
    }

    @Test
    public void notificationsOffOffersTheAppsSettings() throws Exception {
        loggedInAsOperator();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, MainActivity asks at start; the positive button opens this app's
        // details settings page.
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity main = startMain(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到您没有打开通知权限，是否去打开", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lanmerio.hxtxjx", settings.getDataString());
    }

    @Test
    public void noticeOpensItsPageWithTheUsersFieldsOnlyOnTheAppsOwnServers() throws Exception {
        loggedInAsOperator();
        Bundle notice = new Bundle();
        notice.putString("xxly", "notice");
        // A notice URL on the app's host gets WX and TY appended after its own query.
        notice.putString("url", "http://127.0.0.1:18631/open/page/notice9.html?id=9");
        notice.putString("title", "通知");
        notice.putString("type", "recmes");
        Intent page = shadowOf(startMain(notice)).getNextStartedActivity();
        assertEquals(WebBrowserActivityEx.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18631/open/page/notice9.html?id=9&WX=" + wx() + "&TY=1", page.getStringExtra("url"));
        assertEquals("通知", page.getStringExtra("title"));
        assertEquals("notice", page.getStringExtra("xxly"));

        // A URL on any other host is opened unchanged, without the user's fields.
        notice.putString("url", "http://example.org/notice?id=9");
        page = shadowOf(startMain(notice)).getNextStartedActivity();
        assertEquals("http://example.org/notice?id=9", page.getStringExtra("url"));
    }
}
