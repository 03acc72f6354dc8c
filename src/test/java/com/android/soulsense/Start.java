package com.android.soulsense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.soulsense.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric starts the manifest's launcher through SSApplication,
 * follows the screen it opens, prints the texts on that screen and writes target/start.png.
 * The backend stand-in runs on loopback and the host setting points the app at it. With
 * -Dstart.login=PHONE:PASSWORD the user signs in through the login screens first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer backend = BackendServer.start(0);
        AppPreferences.getInstance(app).setHost(backend.url());
        System.out.println("Backend stand-in: " + backend.url());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        activity = follow(activity);
        String login = System.getProperty("start.login", "");
        if (login.contains(":")) {
            // The user signs in as a person would: phone login, number, then password.
            activity.findViewById(R.id.iv_phone).performClick();
            activity = launch(shadowOf(activity).getNextStartedActivity());
            ((EditText) activity.findViewById(R.id.et_phone)).setText(login.substring(0, login.indexOf(':')));
            activity = submit(activity);
            ((EditText) activity.findViewById(R.id.et_pwd)).setText(login.substring(login.indexOf(':') + 1));
            activity = follow(submit(activity));
        }
        for (int i = 0; i < 50; i++) {
            // lets the screen's first requests to the backend come back
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        backend.stop();
    }

    /** Taps the screen's next button and opens the screen it starts, once the backend has answered. */
    private static Activity submit(Activity activity) throws Exception {
        activity.findViewById(R.id.iv_next).performClick();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return launch(next);
    }

    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        return activity;
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
