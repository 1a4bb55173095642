/*
 * Loads a catalogue of packages from a JSON file on a web server and shows it as a three-column
 * grid. GetApks fetches and parses the file in the background, filling two parallel lists in one
 * pass: apkList keeps each entry's name and URL, and mWizardList holds WizardData objects with the
 * logo bitmap. It attaches MyAdapter in onPostExecute once the lists are complete. showAddonsAlert
 * uses a list position to either unpack a previously saved package into Kodi's .kodi folder or
 * download it again, reading name and URL from apkList.
 */
package com.app.oneworldwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.oneworldwizard.controller.DownloadFileFromURL;
import com.app.oneworldwizard.controller.HttpHandler;
import com.app.oneworldwizard.controller.MyAdapter;
import com.app.oneworldwizard.controller.Unzip;
import com.app.oneworldwizard.controller.WizardData;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends Activity{

    WizardData mWizardData;
    /**
     * Filled in the same loop iteration as apkList, so both lists hold entries in the same order.
     */
    List<WizardData> mWizardList;
    private String TAG = MainActivity.class.getSimpleName();
    RecyclerView mRecyclerView;
    /**
     * Each map holds only the keys "name" and "URL", and showAddonsAlert reads entries by list
     * position.
     */
    ArrayList<HashMap<String, String>> apkList;
    /**
     * Starts as the bundled logo and is overwritten for every catalogue entry. At any moment it
     * holds the logo loaded most recently.
     */
    public static Bitmap bmImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        bmImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo); // initial image

        apkList = new ArrayList<HashMap<String, String>>();
        mRecyclerView = findViewById(R.id.recyclerview);

        // The grid has three columns, so the fourth entry starts the second row.
        GridLayoutManager manager = new GridLayoutManager(this,3);
        mRecyclerView.setLayoutManager(manager);

        mWizardList = new ArrayList<WizardData>();
        // The lists are empty until the background task finishes, and the adapter is attached only
        // after that.
        new GetApks().execute(); //get list from file from the internet

    }

    /**
     * True only when an active network exists and reports connected-or-connecting, available and
     * connected. A null network info gives false.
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
     * A single-button dialog that only dismisses itself, used for every error message in this
     * activity.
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
     * Position must be a valid index into apkList. Index 2, for example, refers to the third
     * catalogue entry, and its "name" gives oneworldwizard/<name>.apk.
     */
    public void showAddonsAlert(String title, String message,final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Old",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved file is looked up again on each click, since it may have been
                        // removed after the dialog appeared.
                        File file = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard/",apkList.get(position).get("name") + ".apk");
                        if(file.exists()){
                            // File.mkdir makes only the final component, so each folder down to
                            // .kodi is created after its parent.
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

                            // The saved file's name and the .kodi path go to Unzip, whose install
                            // call starts the work.
                            new Unzip(apkList.get(position).get("name") + ".apk", kodipath.getAbsolutePath(), ListActivity.this, "restoreaddonButton").install();

                        }else{
                            showAlert("OneWorld Wizard", "Add-ons could not be completed");
                        }

                    }
                });
        builder.setPositiveButton("New",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isOnline()) {
                            showAlert("OneWorld Wizard", "Please check your internet connection");

                        } else {
                            // An empty URL is handled like a missing one, since neither can be
                            // fetched.
                            if(apkList.get(position).get("URL") == null || apkList.get(position).get("URL").equals(""))
                            {
                                showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
                            }else{
                                new DownloadFileFromURL(ListActivity.this, apkList.get(position).get("name") + ".apk", "restoreaddonButton").execute(apkList.get(position).get("URL"));
                            }
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * doInBackground does network and parsing work off the main thread, and onPostExecute then
     * hands the collected list to the RecyclerView on the main thread.
     */
    private class GetApks extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            String url = "http://www.apkcatalog.example/Applications/appks.txt";
            // A null result means no usable response, and it leads to the error toast below.
            String jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null) {

                try {
                    // The response must be an object with an "apks" array whose elements each have
                    // name, url, adult, description and logo strings. A missing key throws
                    // JSONException, which stops the loop but keeps the entries already added.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray apks = jsonObj.getJSONArray("apks");

                    // looping through all apks
                    for (int i = 0; i < apks.length(); i++) {
                        JSONObject c = apks.getJSONObject(i);

                        String name = c.getString("name");
                        String URL = c.getString("url");
                        String adult = c.getString("adult");
                        String description = c.getString("description");
                        String logo = c.getString("logo");

                        // All five fields are read before anything is added. A failed read
                        // therefore adds to neither list, which keeps their indices aligned.
                        HashMap<String, String> apk = new HashMap<String, String>();
                        apk.put("name", name);
                        apk.put("URL", URL);
                        apkList.add(apk);

                        try {
                            // The logo is fetched synchronously on this background thread. Any
                            // exception, such as a malformed URL or a network failure, replaces it
                            // with the bundled logo, so a bad logo does not drop the entry.
                            URL aURL = new URL(logo);
                            InputStream logoStream = aURL.openStream();
                            bmImage = BitmapFactory.decodeStream(logoStream);
                            logoStream.close();
                        }
                        catch (Exception e) {
                            Log.e("error", e.toString());
                            bmImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo); // this entry's logo can't be had
                        }

                        // The description and adult values are kept only here, alongside the
                        // bitmap that bmImage holds at this point.
                        mWizardData = new WizardData(name,description,adult,URL,bmImage);

                        mWizardList.add(mWizardData);

                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts have to be shown on the UI thread, so the error is posted there from
                    // the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            // The task's results are carried in the activity's lists rather than a return value,
            // so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Builds the adapter from whatever entries were collected. After a fetch or parse
            // failure this is an empty or partial list.
            try {
                //load list to recyclerview from filled array
                MyAdapter adapter = new MyAdapter(ListActivity.this,mWizardList);
                mRecyclerView.setAdapter(adapter);
            }
            catch (Exception e) {
                // A failure while attaching the adapter is only logged, which leaves the grid
                // empty.
                Log.e("error", e.toString());
            }
        }
    }
}
