/*
 * The start command's host (not a test): launches the app under Robolectric as Android would
 * (BaseApplication, then the launcher activity), with Bluetooth on and the MetersHeadphones
 * stand-in advertising to every scan, and writes a PNG of each screen it shows. The system
 * property steps lists the steps a user takes, one screen each: a view id to tap (in the dialog on top, else the screen),
 * or the name of the string a view shows, "grant" to allow the location permission, "back" (Back on the
 * top screen), or "wait" for five seconds.
 * System properties sw and hw set the headphones' firmware version and hardware revision, battery their battery
 * level, and partial the bytes they hold of another image, cut off (at most OTHER_IMAGE_LENGTH).
 */
package com.norvaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norvaria.app.services.GaiaGattBleService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int OTHER_IMAGE_LENGTH = 3000;
    private static Activity sTopActivity;
    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();
    private int mScreen;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MetersHeadphones headphones = new MetersHeadphones("00:11:22:33:44:55", "METERS OV-1-B", -50)
                .setSwVersion(System.getProperty("sw", "1.47"))
                .setHwRevision(System.getProperty("hw", "1.1"))
                .setBatteryLevel(Integer.getInteger("battery", 100))
                .holdPartOfImage(new byte[OTHER_IMAGE_LENGTH], Integer.getInteger("partial", 0))
                .install();
        trackTopActivity(app);
        // Android creates the service that an activity binds; Robolectric needs it handed in.
        GaiaGattBleService service = Robolectric.setupService(GaiaGattBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GaiaGattBleService.class), service.onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        sActivities.add(Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup());
        settle(headphones, 500);
        screenshot("start");
        String steps = System.getProperty("steps", "").trim();
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            take(step, headphones);
            screenshot(step);
        }
    }

    private static void trackTopActivity(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { sTopActivity = activity; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Activities go through Android's lifecycle. One the app starts covers the top one, which is
     * paused before it is created and resumed, then stopped. A finished top one is paused, the one
     * below is restarted and resumed, then the finished one is stopped. Finished ones are destroyed.
     */
    private static void launchStartedActivities() {
        Intent next;
        while (!sActivities.isEmpty() && (next = shadowOf(top().get()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("The app opened " + next);
                continue;
            }
            ActivityController<? extends Activity> covered = top();
            covered.pause();
            try {
                sActivities.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            covered.stop();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(sActivities)) {
            if (controller != top() && controller.get().isFinishing()) {
                controller.destroy();
                sActivities.remove(controller);
            }
        }
        while (!sActivities.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> finished = sActivities.remove(sActivities.size() - 1);
            finished.pause();
            if (!sActivities.isEmpty()) {
                top().restart().resume();
            }
            finished.stop().destroy();
        }
    }

    private static ActivityController<? extends Activity> top() {
        return sActivities.get(sActivities.size() - 1);
    }

    private static void settle(MetersHeadphones headphones, long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 100) {
            headphones.advertise();
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
            launchStartedActivities();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void take(String step, MetersHeadphones headphones) throws InterruptedException {
        switch (step) {
            case "wait":
                settle(headphones, 5000);
                return;
            case "back":
                // As a key press, the way Android hands Back to the activity.
                sTopActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                sTopActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                sTopActivity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        new int[]{PackageManager.PERMISSION_GRANTED});
                break;
            default:
                Dialog dialog = topDialog();
                View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), step);
                if (view == null) {
                    view = find(sTopActivity.getWindow().getDecorView(), step);
                }
                if (view == null) {
                    throw new IllegalArgumentException("No view " + step + " on " + sTopActivity);
                }
                view.performClick();
        }
        settle(headphones, 500);
    }

    /** The view with the id the step names, else the one showing the string it names. */
    private static View find(View root, String step) {
        String app = sTopActivity.getPackageName();
        View view = root.findViewById(root.getResources().getIdentifier(step, "id", app));
        int text = root.getResources().getIdentifier(step, "string", app);
        if (view == null && text != 0) {
            String shows = root.getResources().getString(text);
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, shows, View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(shown -> !((TextView) shown).getText().toString().equals(shows));
            view = found.isEmpty() ? null : found.get(0);
        }
        return view;
    }

    private static Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void screenshot(String step) throws IOException {
        View decor = sTopActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File file = new File("target/screens", String.format("%02d-%s-%s.png", mScreen++,
                sTopActivity.getClass().getSimpleName(), step.replaceAll("[^A-Za-z0-9_]", "")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
