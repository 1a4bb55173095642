/*
 * Holds the two steps that follow a download. unzip() extracts an archive on a background
 * AsyncTask under a blocking progress dialog, then reports the outcome in an alert; install()
 * hands a saved APK to the system installer. unzip() treats zipFile as a full path and location as
 * the target folder. install() treats zipFile as a bare name inside the oneworldwizard folder and
 * ignores location. copyStream and showAlert are shared with DownloadFileFromURL.
 */
package com.app.oneworldwizard.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

    private String zipFile, location;
    private Context context;

    // type, the button that started the work, changes nothing here
    public Unzip(String zipFile, String location, Context context, String type) {
        this.zipFile = zipFile;
        this.location = location;
        this.context = context;
    }

    // Unpacks every entry of zipFile under location in the background, then tells the user
    public void unzip() {
        new AsyncTask<String, String, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Loading");
                progressDialog.setMessage("Please wait ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public Boolean doInBackground(String... params) {
                // One stream serves every entry: getNextEntry moves it to the next entry's data,
                // and copyStream reads until that entry ends.
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        // Entry names resolve against location, so "userdata/guisettings.xml"
                        // lands at location/userdata/guisettings.xml.
                        File target = new File(location, entry.getName());
                        if (entry.isDirectory()) {
                            target.mkdirs();
                            continue;
                        }
                        // Parents are made here because an archive may list a file without, or
                        // before, its directory entry.
                        target.getParentFile().mkdirs();
                        // Only out is closed for each entry; closing in here would end the loop
                        // after the first file.
                        try (OutputStream out = new FileOutputStream(target)) {
                            copyStream(in, out);
                        }
                    }
                    return true;
                } catch (IOException e) {
                    Log.e("error", e.toString());
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean done) {
                super.onPostExecute(done);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlert(context, done ? "Kodi build has been restored." : "Kodi build could not be completed");
            }
        }.execute();
    }

    // Hands <external storage>/oneworldwizard/<zipFile> to the package installer
    public void install() {
        File apk = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard/" + zipFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // Android 7+ needs a content:// URI from the FileProvider to hand the APK to the installer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apk);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser wrap happens only when no activity resolves the installer intent, so
            // startActivity then targets the system chooser.
            if (installIntent.resolveActivity(context.getPackageManager()) == null) {
                installIntent = Intent.createChooser(installIntent, "Chooser");
            }
        } else {
            installIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        context.startActivity(installIntent);
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // read returns -1 at end of stream, which ends the loop; on any other call a blocking read
        // into this 8192-byte buffer returns at least one byte.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    static void showAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("OneWorld Wizard");
        builder.setMessage(message);
        // The only button has no listener, so pressing it just dismisses the alert.
        builder.setNegativeButton("OK", null);
        builder.show();
    }
}
