package com.app.oneworldwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DownloadHosts;

/** Runs the app as a user does: from the manifest's launcher entry, with the stand-in hosts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final AtomicInteger running = new AtomicInteger();
    private HttpServer hosts;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the first test's external storage root, while each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the app's background work runs on real threads, counted so that settle() can wait for it
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopHosts() {
        if (hosts != null) {
            hosts.stop(0);
        }
    }

    void serve(Path root) throws IOException {
        hosts = DownloadHosts.start(root);
    }

    /** Serves a site that holds only the given file, if any. */
    void serveOnly(String... pathAndContent) throws IOException {
        Path root = temp.newFolder().toPath();
        if (pathAndContent.length > 0) {
            Path file = root.resolve(pathAndContent[0]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathAndContent[1].getBytes());
        }
        serve(root);
    }

    static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts the launcher entry's activity; the storage-permission request stays unanswered. */
    static MainActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        return main;
    }

    /** Answers the storage-permission request as the system's permission screen does. */
    static void answerPermission(MainActivity main, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    /** Runs the main looper until the app's background work is done and its results are shown. */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("the app's background work did not end", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity that an activity started, built as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    ListActivity openCatalog(MainActivity main) throws InterruptedException {
        main.restoreaddonButton.performClick();
        ListActivity list = next(main, ListActivity.class);
        settle();
        return list;
    }

    static DetailActivity openDetail(ListActivity list, int position) {
        list.mRecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        return next(list, DetailActivity.class);
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
