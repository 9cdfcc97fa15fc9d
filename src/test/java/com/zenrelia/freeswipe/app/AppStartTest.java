package com.zenrelia.freeswipe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.lanvavik.battery.ChargingCoreService;
import com.zenrelia.freeswipe.common.crash.CrashHandler;
import com.zenrelia.freeswipe.core.CoreService;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.ui.FreeeSwipeMainActivity;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;
import com.zenrelia.freeswipe.ui.view.touchpoint.TouchPointView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, as Android makes it: the Application in the main process, then
 * the same Application in the ":win" process (where the manifest puts the services), the services
 * that the two processes start, and the launcher screen. The README's start command runs this class;
 * it writes the launcher screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void theAppStartsInBothProcessesAndShowsHandleAndSettings() throws Exception {
        FreeSwipeApplication app = (FreeSwipeApplication) RuntimeEnvironment.getApplication();
        // Main process: Robolectric ran onCreate; its delegate asked for FloatWindowService.
        Intent mainStart = shadowOf(app).getNextStartedService();
        assertEquals(FloatWindowService.class.getName(), mainStart.getComponent().getClassName());
        CrashHandler crashHandler = CrashHandler.getInstance(app);
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());

        // The ":win" process: a fresh process has the system's default handler and its own name.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler.defaultHandler);
        ShadowApplication.setProcessName(app.getPackageName() + ":win");
        app.onCreate();
        ShadowLooper.idleMainLooper();

        // Android creates the started services in ":win"; FloatWindowService's intent comes first.
        List<Intent> started = new ArrayList<>();
        started.add(mainStart);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        List<String> created = new ArrayList<>();
        for (int n = 0; n < started.size(); n++) {
            Intent intent = started.get(n);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            if (created.contains(name)) {
                continue;
            }
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, n + 1);
            created.add(name);
            ShadowLooper.idleMainLooper();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(i);
            }
        }
        assertTrue(created.contains(CoreService.class.getName()));
        assertTrue(created.contains(ChargingCoreService.class.getName()));

        // The handle is shown at the screen's edge.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        boolean handleShown = false;
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            handleShown |= view instanceof TouchPointView && view.isShown();
        }
        assertTrue(handleShown);
        // CoreModel's operator tracks packages.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == CoreModel.getInstance().operator));

        // The launcher opens the settings screen.
        Activity main = Robolectric.buildActivity(FreeeSwipeMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = main.getWindow().getDecorView();
        assertTrue(decor.isShown());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theCrashHandlerHandsAnUncaughtExceptionOnToTheHandlerItReplaced() {
        FreeSwipeApplication app = (FreeSwipeApplication) RuntimeEnvironment.getApplication();
        Throwable[] handedOn = new Throwable[1];
        CrashHandler.getInstance(app).defaultHandler = (thread, ex) -> handedOn[0] = ex;
        RuntimeException crash = new RuntimeException("crash");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
    }
}
