/*
 * Runs one download off the main thread while a non-cancelable progress dialog blocks the screen,
 * then picks the next step on the main thread. doInBackground streams the body through
 * Unzip.copyStream, and onPostExecute dismisses the dialog and branches on type. The branches are
 * an alert when the path is null, unpacking over the .kodi folder for "restorexbmcButton", and
 * otherwise handing the saved APK to Unzip.install. The context must be able to show dialogs, and
 * it must be a MainActivity whenever type is "restorexbmcButton".
 */
package com.app.oneworldwizard.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.app.oneworldwizard.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads a URL into <external storage>/oneworldwizard/<fileName>, then installs or unpacks it
public class DownloadFileFromURL extends AsyncTask<String, String, String> {

    private Context context;
    /**
     * fileName is the saved file's name and also the name Unzip.install looks up later; type names
     * the button that started the download.
     */
    private String fileName, type;
    private ProgressDialog progressDialog;

    public DownloadFileFromURL(Context context, String fileName, String type) {
        this.context = context;
        this.fileName = fileName;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Downloading");
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // Returns the saved file's path, or null when the download fails
    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is read; for fileName "kodi.apk" the target is <external
        // storage>/oneworldwizard/kodi.apk, and an existing file of that name is overwritten.
        File file = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard", fileName);
        try (InputStream in = new URL(urls[0]).openStream()) {
            // The folder is made only once the connection has opened, so a connection failure
            // creates nothing on disk.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                Unzip.copyStream(in, out);
            } catch (IOException e) {
                file.delete(); // a broken download is not offered as a saved file later
                throw e;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("error", e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (path == null) {
            Unzip.showAlert(context, "Download failed - please check your internet connection and try again");
        } else if (type.equals("restorexbmcButton")) {
            // Replace Kodi's .kodi folder with the downloaded build
            File kodipath = new File(Environment.getExternalStorageDirectory() + "/Android/data/org.xbmc.kodi/files/.kodi");
            ((MainActivity) context).DeleteRecursive(kodipath);
            kodipath.mkdirs();
            new Unzip(path, kodipath.getAbsolutePath(), context, type).unzip();
        } else {
            // install() takes the bare file name and rebuilds the oneworldwizard path itself; it
            // does not use the location argument.
            new Unzip(fileName, new File(path).getParent(), context, type).install();
        }
    }
}
