/*
 * Drives the download and install flows end to end: the main screen's install and restore buttons,
 * the detail screen's install button and the list screen's old-or-new alert. Each test serves
 * files, clicks, and lets settle() finish the background work. It then compares the saved file
 * byte for byte with the served one and inspects the Intent the app started. With a file already
 * saved, the negative button reuses it and the positive button downloads again. The failure cases
 * check the alert texts and that nothing is saved or installed.
 */
package com.app.oneworldwizard;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.DownloadHosts;

public class InstallTest extends AppHarness {

    /**
     * Served path for the main screen's installer; the app saves it locally under the different
     * name kodi.apk.
     */
    private static final String KODI_APK = "downloads.example/wizard/Tile 1/Kodi.apk";

    @Test
    public void installKodiDownloadsTheApkAndStartsTheInstaller() throws Exception {
        serve(DownloadHosts.WWW);
        MainActivity main = launch();
        main.installxbmcButton.performClick();
        settle();
        assertSaved(KODI_APK, "kodi.apk");
        assertInstallerStarted(main, "kodi.apk");
    }

    @Test
    public void savedKodiOffersOldOrNew() throws Exception {
        serve(DownloadHosts.WWW);
        MainActivity main = launch();
        // settle() first lets the launch's update check finish, so the old-or-new alert is the
        // latest one when it is read.
        settle();
        File saved = saved("kodi.apk");
        saved.getParentFile().mkdirs();
        // The content "old" shows later whether the file was reused or replaced by a fresh
        // download.
        Files.write(saved.toPath(), "old".getBytes());
        main.installxbmcButton.performClick();
        assertEquals("Previous Kodi download found. Would you like to use the old file or download new from server?", alertMessage());
        // The negative button reuses the saved file, so the installer starts without settle() and
        // the content stays "old".
        clickAlert(BUTTON_NEGATIVE);
        assertInstallerStarted(main, "kodi.apk");
        assertEquals("old", new String(Files.readAllBytes(saved.toPath())));

        main.installxbmcButton.performClick();
        // The positive button downloads again and overwrites the saved file, which assertSaved
        // then compares with the served bytes.
        clickAlert(BUTTON_POSITIVE);
        settle();
        assertSaved(KODI_APK, "kodi.apk");
        assertInstallerStarted(main, "kodi.apk");
    }

    @Test
    public void restoreReplacesKodiDataWithTheBuild() throws Exception {
        serve(DownloadHosts.WWW);
        MainActivity main = launch();
        settle();
        // The build does not contain this file, so its absence after the restore shows the folder
        // was cleared first.
        File stale = staleKodiFile();
        main.restorexbmcButton.performClick();
        settle();
        assertSaved("downloads.example/wizard/Tile 2/New Build.zip", "kodidata.zip");
        assertRestored(stale);

        // with the saved build, Old unpacks it again in place of what is there
        assertTrue(stale.createNewFile());
        main.restorexbmcButton.performClick();
        assertEquals("Previous build found. Would you like to use the old file or download new from server?", alertMessage());
        clickAlert(BUTTON_NEGATIVE);
        settle();
        assertRestored(stale);
    }

    @Test
    public void detailInstallDownloadsTheAppAndStartsTheInstaller() throws Exception {
        serve(DownloadHosts.WWW);
        DetailActivity detail = openDetail(openCatalog(launch()), 0);
        detail.install.performClick();
        settle();
        assertSaved("www.apkcatalog.example/Applications/apks/Player.apk", "Player.apk");
        assertInstallerStarted(detail, "Player.apk");

        // This second tap finds Player.apk already saved and asks first, whereas the first tap
        // downloaded at once.
        detail.install.performClick();
        assertEquals("Previous game download found. Would you like to use the old file or download new from server?", alertMessage());
        clickAlert(BUTTON_NEGATIVE);
        assertInstallerStarted(detail, "Player.apk");
    }

    @Test
    public void listScreenOffersOldOrNewForItsApps() throws Exception {
        serve(DownloadHosts.WWW);
        ListActivity list = openCatalog(launch());
        // Calls the alert directly for position 1, the Weather entry, instead of going through a
        // tap; the positive button downloads that entry's APK.
        list.showAddonsAlert("OneWorld Wizard", "Previous game download found.", 1);
        clickAlert(BUTTON_POSITIVE);
        settle();
        assertSaved("www.apkcatalog.example/Applications/apks/Weather.apk", "Weather.apk");
        assertInstallerStarted(list, "Weather.apk");
        list.showAddonsAlert("OneWorld Wizard", "Previous game download found.", 1);
        clickAlert(BUTTON_NEGATIVE);
        assertInstallerStarted(list, "Weather.apk");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/.kodi").isDirectory());

        // the detail screen finds the file that the list screen saved
        openDetail(list, 1).install.performClick();
        assertEquals("Previous game download found. Would you like to use the old file or download new from server?", alertMessage());
    }

    @Test
    public void failuresAreAlertedAndInstallNothing() throws Exception {
        // One entry points to a file the site does not serve and the other has an empty URL, which
        // give a download failure and a path failure.
        serveOnly("www.apkcatalog.example/Applications/appks.txt", "{\"apks\":["
                + "{\"name\":\"Gone\",\"url\":\"http://www.apkcatalog.example/Gone.apk\",\"adult\":\"\",\"description\":\"\",\"logo\":\"\"},"
                + "{\"name\":\"Nowhere\",\"url\":\"\",\"adult\":\"\",\"description\":\"\",\"logo\":\"\"}]}");
        MainActivity main = launch();
        // kept must survive the failed restore, since the .kodi folder is cleared only after a
        // download returns a path.
        File kept = staleKodiFile();
        String failed = "Download failed - please check your internet connection and try again";
        main.installxbmcButton.performClick();
        settle();
        assertEquals(failed, alertMessage());
        main.restorexbmcButton.performClick();
        settle();
        assertEquals(failed, alertMessage());
        assertTrue(kept.exists());
        // The failed install download leaves no partial kodi.apk behind.
        assertFalse(saved("kodi.apk").exists());

        ListActivity list = openCatalog(main);
        DetailActivity gone = openDetail(list, 0);
        gone.install.performClick();
        settle();
        assertEquals(failed, alertMessage());
        openDetail(list, 1).install.performClick();
        // The empty URL fails before any download starts, so the alert is there without settle().
        assertEquals("There is a problem finding file path - Please restart this application", alertMessage());

        // Offline, each button alerts at once; the null checks below show that no activity was
        // started.
        goOffline();
        for (Runnable click : new Runnable[]{main.installxbmcButton::performClick, main.restorexbmcButton::performClick, gone.install::performClick}) {
            click.run();
            assertEquals("Please check your internet connection", alertMessage());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "oneworldwizard/" + name);
    }

    private static File staleKodiFile() throws Exception {
        // The file sits in userdata, so its grandparent is the .kodi folder that assertRestored
        // walks back to.
        File stale = new File(Environment.getExternalStorageDirectory(), "Android/data/org.xbmc.kodi/files/.kodi/userdata/stale.xml");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        return stale;
    }

    private static void assertSaved(String served, String name) throws Exception {
        // Compares the served bytes with the saved copy, so a partial or old file fails the check.
        assertArrayEquals(Files.readAllBytes(DownloadHosts.WWW.resolve(served)), Files.readAllBytes(saved(name).toPath()));
    }

    private static void assertRestored(File stale) {
        File kodi = stale.getParentFile().getParentFile();
        assertFalse(stale.exists());
        assertTrue(new File(kodi, "userdata/guisettings.xml").isFile());
        assertTrue(new File(kodi, "addons/skin.sample/addon.xml").isFile());
        assertTrue(new File(kodi, "userdata/addon_data").isDirectory());
        assertEquals("Kodi build has been restored.", alertMessage());
    }

    private static void assertInstallerStarted(Activity from, String name) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // Unzip.install wraps the installer intent in a chooser only when nothing resolves it,
        // which happens in this environment.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Uri.encode escapes characters such as spaces in the name; for "Player.apk" it changes
        // nothing.
        assertEquals("content://com.app.oneworldwizard.provider/external/oneworldwizard/" + Uri.encode(name), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
