/*
 * Starts the login screen against the server. When the phone property is set, it submits that
 * phone with the password property and waits for an outcome. It then prints the screen's visible
 * texts, the next started activity, any showing dialog with its visible buttons, and the latest
 * toast.
 */
package com.lanmerio.hxtx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stand-in server and the app's launcher, LoginActivity, under
 * Robolectric, and prints the screen it reaches. With -Dphone=... -Dpassword=... it also logs in.
 * Not a test: surefire's default run leaves it out; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {
    @Test
    public void start() throws Exception {
        startServer();
        LoginActivity login = startLogin();
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            typeAndLogin(login, phone, System.getProperty("password", ""));
            // Any of three outcomes ends the wait: the screen finishing after a login, a dialog
            // such as a tip or update prompt, or a toast such as an error message.
            waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                    || ShadowToast.getTextOfLatestToast() != null);
        }
        System.out.println("== Activity: " + login.getClass().getSimpleName() + (login.isFinishing() ? " (finished)" : ""));
        printTexts(login.getWindow().getDecorView(), "   ");
        // peekNextStartedActivity reads the started intent without removing it from the queue.
        Intent started = shadowOf(login).peekNextStartedActivity();
        if (started != null)
            System.out.println("== Started: " + started.getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            // Only the positive and negative buttons are listed, each only if it exists and is
            // visible.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE)
                    System.out.println("   [" + button.getText() + "]");
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the view tree depth-first and skips any view that is not VISIBLE, along with its
     * children. A TextView under a password transformation prints one asterisk per character, so
     * 123456 prints ******. An empty one prints its hint in brackets, and one with neither text
     * nor hint is left out.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "*".repeat(text.getText().length()) : text.getText().toString();
            shown = shown.length() > 0 ? shown
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty())
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
