/*
 * Checks the main screen at launch: its three buttons and their content descriptions, the
 * storage-permission request and the toast for each answer, and the offline toast. It also checks
 * the update check that runs at launch. A served notice becomes an alert, while a non-JSON body
 * and a missing file each give their own toast and no alert.
 */
package com.app.oneworldwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadHosts;

public class MainActivityTest extends AppHarness {

    @Test
    public void launchShowsTheButtonsAndToastsThePermissionAnswer() throws Exception {
        serve(DownloadHosts.WWW);
        MainActivity main = launch();
        View[] buttons = {main.installxbmcButton, main.restorexbmcButton, main.restoreaddonButton};
        String[] words = {"Install Kodi", "Restore Build", "Add-ons"};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(buttons[i].isShown());
            assertEquals(words[i], buttons[i].getContentDescription());
        }
        // launch() leaves the request unanswered, so the test answers the same request twice to
        // see both toasts.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        assertEquals("Storage Permission Granted", ShadowToast.getTextOfLatestToast());
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("Storage Permission Denied", ShadowToast.getTextOfLatestToast());
        // settle() lets the launch's background update check end before the test finishes.
        settle();
    }

    @Test
    public void offlineLaunchToastsTheConnection() throws Exception {
        serve(DownloadHosts.WWW);
        goOffline();
        launch();
        assertEquals("Please check your Internet Connection.", ShadowToast.getTextOfLatestToast());
        settle();
    }

    @Test
    public void flaggedUpdateIsShownInAnAlert() throws Exception {
        serve(DownloadHosts.WWW);
        launch();
        // The alert appears only after settle(), because the update list is fetched in the
        // background.
        settle();
        assertEquals("OneWorld Wizard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("A new Kodi build is ready: press Restore Build to get it.", alertMessage());
    }

    @Test
    public void updateListThatIsNotJsonOrMissingIsToasted() throws Exception {
        serveOnly("downloads.example/wizard/Notification/checkupdates.txt", "<html>maintenance</html>");
        launch();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error: "));
        // The first server is stopped so that the second launch finds no update list at all.
        stopHosts();
        serveOnly();
        launch();
        settle();
        assertEquals("Couldn't get json from server. Check LogCat for possible errors!", ShadowToast.getTextOfLatestToast());
        // Neither failing launch showed an alert, only toasts.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
