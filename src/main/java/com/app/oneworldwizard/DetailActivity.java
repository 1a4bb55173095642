/*
 * Shows one entry's details (image, description, name, adult flag) from the launching intent and
 * lets the user install its package. The install button first looks for a saved copy at
 * oneworldwizard/<name>.apk under external storage. If a copy exists, a dialog offers to reuse it,
 * which unpacks it into Kodi's .kodi folder through Unzip, or to download it again. Otherwise the
 * button checks connectivity and the URL before starting DownloadFileFromURL. Both download paths
 * depend on the URL and name fields set in onCreate.
 */
package com.app.oneworldwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.oneworldwizard.controller.DownloadFileFromURL;
import com.app.oneworldwizard.controller.Unzip;

import java.io.File;

public class DetailActivity extends Activity {

    ImageView mImage;
    TextView mDescription,mname,madult;
    Button install;
    /**
     * Both come from the intent extras. Name is also the saved file's base name, so "Game" maps to
     * oneworldwizard/Game.apk.
     */
    String URL, name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        mImage = findViewById(R.id.ivImage);
        mDescription = findViewById(R.id.tvDescription);
        mname = findViewById(R.id.tvname);
        madult = findViewById(R.id.tvadult);
        install = findViewById(R.id.install);

        // With no extras, URL and name stay null. String concatenation then builds "null.apk", and
        // unless such a file exists the click ends at the file-path alert.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Bitmap image = extras.getParcelable("Image"); //load image
            mImage.setImageBitmap(image);
            mDescription.setText("Description :  "+extras.getString("Description")); //load description
            mname.setText("Name :  "+extras.getString("Name")); //load name
            madult.setText("Adult :  "+extras.getString("Adult")); //load adult
            URL = extras.getString("URL"); //get url
            name = extras.getString("Name"); //get name for the saved file
        }

        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved-file check comes before the connectivity check, so a previous download
                // can still be reused while offline.
                File file = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard/",name + ".apk");
                if(file.exists()){
                    showAddonsAlert("OneWorld Wizard","Previous game download found. Would you like to use the old file or download new from server?");
                }else{
                    if (!isOnline()) {
                        showAlert("OneWorld Wizard", "Please check your internet connection");

                    } else {
                        // An empty URL is treated the same as a missing one, because neither can
                        // be downloaded.
                        if(URL == null || URL.equals(""))
                        {
                            showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
                        }else{
                            // The file name passed here matches the one checked above, so a
                            // finished download is what the next click finds.
                            new DownloadFileFromURL(DetailActivity.this, name + ".apk", "restoreaddonButton").execute(URL);
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns true only if an active network exists and it reports connected-or-connecting,
     * available and connected. A null from getActiveNetworkInfo means there is no active network
     * and gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()
                && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * A single-button dialog whose button only dismisses it. All error messages in this activity
     * go through it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers the saved copy ("Old") or a fresh download ("New"). Title and message come from the
     * caller, while the button actions use the URL and name fields.
     */
    public void showAddonsAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Old",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard/",name + ".apk");
                        // Existence is checked again because the file can disappear while the
                        // dialog is open. A missing file ends in the failure alert instead.
                        if(file.exists()){
                            // Each level is created in turn because File.mkdir creates only the
                            // last path component. Android, data, org.xbmc.kodi, files and .kodi
                            // must therefore be made parent first.
                            File path = new File(Environment.getExternalStorageDirectory() + "/Android");
                            if(!path.exists()){
                                path.mkdir();
                            }

                            File data = new File(path.getAbsolutePath() + "/data");
                            if(!data.exists()){
                                data.mkdir();
                            }

                            File datapath = new File(data.getAbsolutePath() + "/org.xbmc.kodi");
                            if(!datapath.exists()){
                                datapath.mkdir();
                            }

                            File filepath = new File(datapath.getAbsolutePath() + "/files");
                            if(!filepath.exists()){
                                filepath.mkdir();
                            }

                            File kodipath = new File(filepath.getAbsolutePath() + "/.kodi");
                            if(!kodipath.exists()){
                                kodipath.mkdir();
                            }

                            // Unzip receives the saved file's name, the .kodi folder as its
                            // target, this activity and a tag string, and install starts the work.
                            new Unzip(name + ".apk", kodipath.getAbsolutePath(), DetailActivity.this, "restoreaddonButton").install();

                        }else{
                            showAlert("OneWorld Wizard", "Add-ons could not be completed");
                        }
                    }
                });
        builder.setPositiveButton("New",
                new DialogInterface.OnClickListener() {
                    // Repeats the install button's online and URL checks, then downloads to the
                    // same file name, so the result is found as the saved copy afterwards.
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isOnline()) {
                            showAlert("OneWorld Wizard", "Please check your internet connection");

                        } else {
                            if(URL == null || URL.equals(""))
                            {
                                showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
                            }else{
                                new DownloadFileFromURL(DetailActivity.this, name + ".apk", "restoreaddonButton").execute(URL);
                            }
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }
}
