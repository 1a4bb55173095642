package com.app.oneworldwizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadHosts;

/**
 * Starts the app, not a test: mvn -q test -Dtest=StartApp (see README.md). It launches the launcher entry
 * with the stand-in hosts serving stubs/www, answers the storage-permission request with Allow,
 * and prints what the screen then shows.
 */
public class StartApp extends AppHarness {

    private int dialogsShown, toastsShown;

    @Test
    public void start() throws Exception {
        serve(DownloadHosts.WWW);
        MainActivity main = launch();
        System.out.println("Screen: " + main.getTitle());
        printViews(main.findViewById(android.R.id.content));
        printNews();
        System.out.println("Permission asked: " + shadowOf(main).getLastRequestedPermission().requestedPermissions[0] + ", answered Allow");
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        printNews();
        settle();
        printNews();
    }

    private static void printViews(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.isShown()) {
            CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println("  " + view.getClass().getSimpleName() + ": " + word);
        }
    }

    /** Prints the dialogs and toasts shown since the last call. */
    private void printNews() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(dialogsShown);
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
