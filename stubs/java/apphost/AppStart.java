/*
 * The service loop keeps taking started intents until none are left, so services started by
 * earlier jobs run too. Each one is created and, when it is an IntentService, given its intent
 * through onHandleIntent by reflection, and then the main looper is idled. The picture is at least
 * one pixel square, even for an unmeasured view.
 */
package apphost;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import shopstub.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host stand-in: Robolectric plays the device. Starts the shop server replacement, launches
 * the manifest's launcher activity, lets the services it starts run as the system would, prints
 * the texts the screen shows and writes a picture of it to target/start-screen.png.
 * Run by the README's start command (mvn -q -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer.start(new File("stubs/data"), new File("target/stub/shop.p12"));
        // As on a device, an uncaught exception ends up with the platform's handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The started services run their jobs here, on the main thread: Robolectric hands a
        // ResultReceiver's results to the sending thread, where a device posts them to the
        // receiver's Handler.
        Method job = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        job.setAccessible(true);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().get();
            if (service instanceof IntentService) {
                job.invoke(service, started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
