/*
 * Exercises WebBrowserActivityEx with no server. Each test opens it on a fixed takecar URL with a
 * title and type, then acts as the page would, either calling the injectedObject bridge by
 * reflection or invoking the WebView's clients. Checks cover the title bar, the result code, the
 * intents it starts and the javascript: URLs it loads back into the page. Some values pass through
 * static fields of WebBrowserActivityEx and MainActivity, which the tests set or reset directly.
 */
package com.lanmerio.hxtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmerio.hxtxjx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityExTest {
    /**
     * Robolectric's WebView does not fetch this address. It only has to come back unchanged as the
     * last loaded URL.
     */
    private static final String URL = "http://127.0.0.1:18631/open/page/takecar.html?WX=AB&TY=1";

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop, restart
     * and resume itself.
     */
    private static ActivityController<WebBrowserActivityEx> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivityEx.class)
                .putExtra("url", URL).putExtra("title", "接车登记").putExtra("type", "takecar");
        return Robolectric.buildActivity(WebBrowserActivityEx.class, intent).setup();
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.web_webbrowserex_Content);
    }

    /** Calls the page's bridge as the page's JavaScript does: injectedObject.name(args). */
    private static void callFromPage(WebBrowserActivityEx page, String name, String... args) throws Exception {
        // The method is looked up with one String parameter per argument, so the number of
        // arguments picks the overload.
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("injectedObject");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // Without @JavascriptInterface the page's script could not reach the method, so a missing
        // annotation fails here.
        assertTrue(name + " is exposed to the page", method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(bridge, (Object[]) args);
        AppTestSupport.waitFor(() -> true);
    }

    private static String lastLoaded(Activity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    @Test
    public void opensTheUrlWithItsTitleAndTheBackInTheTitleBarCancels() {
        WebBrowserActivityEx page = open().get();
        assertEquals(URL, lastLoaded(page));
        assertEquals("接车登记", ((TextView) page.findViewById(R.id.txt_webbrowserex_title)).getText().toString());
        ((ViewGroup) page.findViewById(R.id.lay_webbrowserex_title)).getChildAt(0).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void pageDrivesTheTitleBarAndTheHomeCounts() throws Exception {
        WebBrowserActivityEx page = open().get();
        View titleBar = page.findViewById(R.id.lay_webbrowserex_title);
        callFromPage(page, "hideNavigationBar");
        assertEquals(View.GONE, titleBar.getVisibility());
        callFromPage(page, "showNavigationBar");
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        callFromPage(page, "showTitle", "车辆详情");
        assertEquals("车辆详情", ((TextView) page.findViewById(R.id.txt_webbrowserex_title)).getText().toString());
        // The flag is reset first, so only Get_ReloadMsg can have set it.
        MainActivity.bMustRefresh = false;
        callFromPage(page, "Get_ReloadMsg", "");
        assertTrue(MainActivity.bMustRefresh);
    }

    @Test
    public void backFromThePageIsDoneAndTheBackKeyCancels() throws Exception {
        WebBrowserActivityEx page = open().get();
        // Back from the page counts as done and returns RESULT_OK. The back key on a second page
        // returns RESULT_CANCELED.
        callFromPage(page, "Back", "");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        WebBrowserActivityEx other = open().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void telLinkCallsItsNumber() {
        WebBrowserActivityEx page = open().get();
        WebView web = webView(page);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel://057188886666"));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:057188886666", call.getDataString());
    }

    @Test
    public void albumPictureIsCroppedAndHandedToThePage() throws Exception {
        WebBrowserActivityEx page = open().get();
        callFromPage(page, "GetLocalPiture", "photo1");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请您选择上传图片来源？", shadowOf(choice).getTitle().toString());
        // Picking item 1 and then pressing positive takes the album path with request code 1004.
        // The camera test below presses positive without picking and gets 1003.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);

        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1004, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("true", pick.intent.getStringExtra("crop"));
        Uri output = pick.intent.getParcelableExtra("output");
        // Acting as the gallery, the test writes a 4 by 4 PNG where the pick intent told the crop
        // output to go, then reports RESULT_OK with no data.
        try (FileOutputStream picture = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, null);
        String call = lastLoaded(page);
        assertTrue(call, call.startsWith("javascript: showCamera('photo1','"));
        // The picture comes back as showCamera('photo1','<base64>'). Cutting the last two
        // characters, the quote and the bracket, leaves the Base64 text, which must hold no line
        // breaks inside the javascript: URL.
        String png = call.substring("javascript: showCamera('photo1','".length(), call.length() - 2);
        assertFalse(png, png.contains("\n"));
        assertTrue(Base64.decode(png, Base64.DEFAULT).length > 0);
    }

    @Test
    public void fileInputOfThePageGetsThePickedFile() {
        WebBrowserActivityEx page = open().get();
        WebView web = webView(page);
        Uri[][] picked = new Uri[1][];
        // onShowFileChooser returns true to say it will answer. The lambda records what reaches
        // the callback, which after RESULT_OK must be exactly the one picked URI.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/images/media/1");
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void cameraPictureIsCapturedThenCropped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebBrowserActivityEx page = open().get();
        callFromPage(page, "GetLocalPiture", "photo2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);

        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1003, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture returns no data. The crop that follows, with request code 1005, must work on
        // the same URI the capture was told to write to.
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1005, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
    }

    @Test
    public void idCardAndVinReadingsReachThePageWhenTheScreenComesBack() throws Exception {
        ActivityController<WebBrowserActivityEx> controller = open();
        WebBrowserActivityEx page = controller.get();
        // Get_SFZ only starts the reading. The values are then set in static fields while the
        // screen is stopped and must reach the page as it comes back to the front.
        callFromPage(page, "Get_SFZ", "sfz1");
        controller.pause().stop();
        WebBrowserActivityEx.gSFZ_HM = "330102199001011234"; // what the card reader hands back
        WebBrowserActivityEx.gSFZ_XM = "张三";
        controller.restart().resume();
        assertEquals("javascript: showSFZ('sfz1','330102199001011234','张三')", lastLoaded(page));

        controller.pause().stop();
        // The value err makes the page hide its tip instead of receiving card data.
        WebBrowserActivityEx.gSFZ_HM = "err";
        controller.restart().resume();
        assertEquals("javascript: HideTip()", lastLoaded(page));

        // The VIN reading follows the same pattern. It is started with the etop.vin.scan_camera
        // action and its value is read from gCJH.
        callFromPage(page, "Get_CJH", "cjh1");
        assertEquals("etop.vin.scan_camera", shadowOf(page).getNextStartedActivity().getAction());
        controller.pause().stop();
        WebBrowserActivityEx.gCJH = "LSVAA4182E2123456"; // what the VIN scanner hands back
        controller.restart().resume();
        assertEquals("javascript: showCJH('cjh1','LSVAA4182E2123456')", lastLoaded(page));
    }
}
