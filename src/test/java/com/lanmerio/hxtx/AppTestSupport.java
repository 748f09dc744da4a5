package com.lanmerio.hxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanmerio.hxtxjx.R;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hxtxserver.StandInServer;

/** Starts the stand-in server for a test and waits on the app's background work. */
public abstract class AppTestSupport {
    /** The home screen's count thread, as it stands in a thread's frames. */
    protected static final String COUNT_THREAD = MainActivity.class.getName() + "$GetOtherTJThread";
    /**
     * Set by startServer and stopped after each test; it stays null in tests that start no server.
     */
    protected StandInServer server;

    /** Starts the stand-in server on the default data, changed first by the test where it needs. */
    protected StandInServer startServer(DataChange change) throws Exception {
        // Each test gets a fresh copy of the default data, so a change made in one test never
        // reaches another.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(StandInServer.DEFAULT_DATA.toPath()), StandardCharsets.UTF_8));
        change.apply(data);
        File file = File.createTempFile("standin-data", ".json");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(file);
        return server;
    }

    protected StandInServer startServer() throws Exception {
        return startServer(data -> { });
    }

    @After
    public void stopServerAndHomeThread() throws InterruptedException {
        // A static flag, so it also ends count threads left by earlier MainActivity instances.
        MainActivity.bStop = true;
        // Reset so that the next test starts with a reachable push service.
        pushStandIn().reachable = true;
        // the home screen's count thread sleeps 2 s before it first looks at bStop: let it end first
        for (Thread thread : threadsIn(COUNT_THREAD)) thread.join();
        if (server != null) server.stop();
        // Destroyed so that the next test can initialise ImageLoader again.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** Starts the stand-in on its own data and logs in as QY001's operator 13800000001. */
    protected void loggedInAsOperator() throws Exception {
        startServer();
        loggedIn("13800000001", "123456");
    }

    /** Logs in through LoginActivity, as a user would, so that the user is saved. */
    protected void loggedIn(String phone, String password) {
        LoginActivity login = startLogin();
        typeAndLogin(login, phone, password);
        // Login counts as passed only once TabMainActivity has been started.
        assertEquals(TabMainActivity.class.getName(), startedScreen(login));
    }

    /** Runs the main looper until the condition holds: the app's replies arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        // Idled first so that work already posted to the main thread runs before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                // The sleep gives background threads time to deliver replies before the looper is
                // idled again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The threads that run code of a class whose name begins so. */
    public static List<Thread> threadsIn(String className) {
        List<Thread> found = new ArrayList<>();
        // A thread counts if any frame's class name starts with the given name, so nested and
        // anonymous classes inside it match too.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(className)))
                found.add(thread.getKey());
        return found;
    }

    /** LoginActivity as the launcher starts it, once its road file has been read. */
    public static LoginActivity startLogin() {
        // setup() runs create, start and resume before the wait.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitWhileLoading();
        return login;
    }

    /** Waits until no LoadingDialog is the dialog on top: the request behind it has been answered. */
    public static void waitWhileLoading() {
        // Only the latest dialog is checked; a LoadingDialog lying under another dialog does not
        // hold the wait.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Types the account and password and presses login. */
    public static void typeAndLogin(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.txt_login_username)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Waits for the activity to start another screen and gives its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep what it found; getNextStartedActivity takes the intent
        // off the queue, so it can be read only once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the activity to start another screen and gives that screen's class name. */
    public static String startedScreen(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    /** The push service stand-in that the app's screens get from PushServiceFactory. */
    public static PushServiceFactory.StandInPushService pushStandIn() {
        return (PushServiceFactory.StandInPushService) PushServiceFactory.getCloudPushService();
    }

    /**
     * Ignores both outcomes, for calls whose result a test does not check.
     */
    public static final CommonCallback NO_CALLBACK = new CommonCallback() {
        @Override
        public void onSuccess(String response) {
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {
        }
    };

    public interface DataChange {
        /**
         * Declared to throw, so a change can use JSONObject methods that throw JSONException.
         */
        void apply(JSONObject data) throws Exception;
    }
}
