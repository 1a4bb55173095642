/*
 * Lets the user install the kodi.apk package, restore a saved data build from kodidata.zip, or
 * open ListActivity for add-ons. The first two buttons look for an earlier download in the
 * "oneworldwizard" folder on external storage. If one is found, a dialog offers the old file or a
 * fresh download; otherwise the file is downloaded through DownloadFileFromURL when the device is
 * online. The "Old" build path empties the .kodi folder under Android/data/org.xbmc.kodi/files and
 * hands the zip to Unzip. On creation the activity also asks for storage permission and starts
 * GetUpdates, which fetches a JSON notice list and shows the message of a flagged entry.
 */
package com.app.oneworldwizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.app.oneworldwizard.controller.DownloadFileFromURL;
import com.app.oneworldwizard.controller.HttpHandler;
import com.app.oneworldwizard.controller.Unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    ImageButton installxbmcButton, restorexbmcButton, restoreaddonButton;
	/**
	 * Download URLs set in onCreate and read by the click handlers and by the "New" dialog
	 * buttons, which show an alert instead of downloading when either is null or empty.
	 */
	String apkpath, xbmc_datapath;
	/**
	 * Kept so showInstallAlert can check whether any activity can handle the install intent.
	 */
	public PackageManager pm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, otherwise the window throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		pm = getPackageManager();

		installxbmcButton = findViewById(R.id.button_installxbmc_main);
		restorexbmcButton = findViewById(R.id.button_restorexbmc_main);
		restoreaddonButton = findViewById(R.id.button_restoreaddons_main);

		apkpath = "http://downloads.example/wizard/Tile%201/Kodi.apk";
		xbmc_datapath = "http://downloads.example/wizard/Tile%202/New%20Build.zip";

		// The permission request is asynchronous: onCreate carries on at once and the answer
		// arrives later in onRequestPermissionsResult.
		checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE);

		// Being offline only shows a toast; the buttons are still wired and GetUpdates still
		// starts.
		if(!isOnline()){
			Toast.makeText(getApplicationContext(), "Please check your Internet Connection.", Toast.LENGTH_LONG).show();
		}

		installxbmcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Same path that showInstallAlert's "Old" button installs from, so an earlier
				// download can be reused.
				File file = new File(Environment.getExternalStorageDirectory()+"/oneworldwizard/kodi.apk");
				if(file.exists()){
					showInstallAlert("OneWorld Wizard", "Previous Kodi download found. Would you like to use the old file or download new from server?");
				} else {
					if(!isOnline()){
						showAlert("OneWorld Wizard", "Please check your internet connection");
					}else {
						if ((apkpath != null) && !apkpath.equals("")) {
							try {
								// Uses the same file name and tag as the "New" button in
								// showInstallAlert, so both routes start the same download.
								new DownloadFileFromURL(MainActivity.this, "kodi.apk", "installxbmcButton").execute(apkpath);
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
							}
						} else {
							showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
						}
					}
				}

            }
        });

		restorexbmcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File file = new File(Environment.getExternalStorageDirectory()+"/oneworldwizard/kodidata.zip");
				if(file.exists()){
					showXBMCDataAlert("OneWorld Wizard", "Previous build found. Would you like to use the old file or download new from server?");
				} else {
					if(!isOnline()){
						showAlert("OneWorld Wizard", "Please check your internet connection");
					}else {
						if ((xbmc_datapath != null) && !xbmc_datapath.equals("")) {
							// Same download as the "New" button in showXBMCDataAlert, saving to
							// kodidata.zip.
							new DownloadFileFromURL(MainActivity.this, "kodidata.zip", "restorexbmcButton").execute(xbmc_datapath);
						} else {
							showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
						}
					}
				}
			}
		});

		restoreaddonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Opens the add-ons list without a network check, unlike the other two buttons.
                startActivity(new Intent(MainActivity.this, ListActivity.class));
			}
		});

		// Runs each time onCreate runs, so a recreated activity fetches the notice list again.
		new GetUpdates().execute();
	}

	/**
	 * Request code that onRequestPermissionsResult matches before reading the result.
	 */
	private static final int STORAGE_PERMISSION_CODE = 101;

	public void checkPermission(String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(MainActivity.this, permission)
				== PackageManager.PERMISSION_DENIED) {
			// Requests only when the permission is denied; if it is already granted nothing is
			// shown.
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == STORAGE_PERMISSION_CODE) {
			// grantResults can be empty when the request is interrupted. Only index 0 is read
			// because a single permission was requested.
			if (grantResults.length > 0 && grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(MainActivity.this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MainActivity.this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes depth first, children before their parent, because File.delete cannot remove a
	 * directory that still has entries.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	public void showAlert(String title, String message) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(message);
		builder1.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder1.create();
		builder1.show();
	}


	/**
	 * Copies src to dst on a background thread while a non-cancelable progress dialog blocks the
	 * screen. The dialog is closed in onPostExecute whether or not the copy succeeded, because any
	 * exception is caught and the same null result is returned.
	 */
	public void copy(final File src, final File dst, final String type){
		new AsyncTask<String, String, String>() {
			private ProgressDialog progressDialog;
			String responseGet = null;

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setTitle("Loading");
				progressDialog.setMessage("Please wait ...");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
				try {
					File folder = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard");
					if(!folder.exists()){
						// mkdir creates a single level, so the parent folder must exist before
						// temp is created below it.
						folder.mkdir();
					}
					File temp = new File(Environment.getExternalStorageDirectory() + "/oneworldwizard/temp");
					if(!temp.exists()){
						temp.mkdir();
					}
				} catch (Exception e){
					Log.e("error", e.toString());
				}
			}

			@Override
			public String doInBackground(String... params) {
				try (InputStream in = new FileInputStream(src);
					 OutputStream out = new FileOutputStream(dst)) {
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of file, which ends the loop. For example, a
					// 2500-byte file is written as 1024, 1024 and 452 bytes.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					return responseGet;
				} catch (Exception e) {
					return responseGet;
				}
			}

			@Override
			public void onProgressUpdate(String... progress) {
				super.onProgressUpdate(progress);
			}

			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);
				if (progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}.execute();
	}

	/**
	 * True only when an active network exists and reports itself available and connected;
	 * getActiveNetworkInfo returns null when there is no network, which yields false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()
				&& netInfo.isAvailable() && netInfo.isConnected()){
			return true;
		}
		return false;
	}

	public void showInstallAlert(String title, String message) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(message);
		builder1.setNegativeButton("Old", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The file is checked again here because it could have been removed after the
				// dialog was shown.
				String downloadpath = Environment.getExternalStorageDirectory() + "/oneworldwizard/kodi.apk";
				Log.e("path", downloadpath);
				File file = new File(downloadpath);
				if(file.exists()){
					// Android 7+ needs a content:// URI from the FileProvider to hand the APK to the installer
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The authority is the package name plus ".provider"; getUriForFile throws
						// unless a FileProvider with that authority is declared and covers this
						// path.
						Uri contentUri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", new File(downloadpath));
						installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
						installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Falls back to a chooser when no activity resolves the intent directly.
						if (installIntent.resolveActivity(pm) != null) {
							MainActivity.this.startActivity(installIntent);
						} else {
							MainActivity.this.startActivity(Intent.createChooser(installIntent, "Chooser"));
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(downloadpath)), "application/vnd.android.package-archive");
						MainActivity.this.startActivity(intent);
					}
				}else{
					showAlert("OneWorld Wizard", "Kodi installation could not be completed");
				}
			}
		});
		// Repeats the direct-download branch of the install button's click handler, including the
		// online and path checks.
		builder1.setPositiveButton("New", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!isOnline()){
					showAlert("OneWorld Wizard", "Please check your internet connection");
				}else {
					if ((apkpath != null) && !apkpath.equals("")) {
						new DownloadFileFromURL(MainActivity.this, "kodi.apk", "installxbmcButton").execute(apkpath);
					} else {
						showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
					}
				}
			}
		});
		builder1.create();
		builder1.show();
	}

	public void showXBMCDataAlert(String title, String message) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(message);
		builder1.setNegativeButton("Old", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String zippath = Environment.getExternalStorageDirectory() + "/oneworldwizard/kodidata.zip";
				File file = new File(zippath);
				if(file.exists()){
					// Build Kodi's data folder path, then replace its .kodi folder with the saved build
					File path = new File(Environment.getExternalStorageDirectory() + "/Android");
					// Each level is created separately because mkdir does not create missing
					// parents, so the order Android, data, org.xbmc.kodi, files matters.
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
					// Deleting and recreating .kodi leaves the folder empty, so after extraction
					// it holds only what the zip contains.
					if(kodipath.exists()){
						DeleteRecursive(kodipath);
						kodipath.mkdir();
					} else {
						kodipath.mkdir();
					}
					// Extracts the saved zip straight into the emptied .kodi folder, using the
					// same tag that the download route passes.
					new Unzip(zippath, kodipath.getAbsolutePath(), MainActivity.this, "restorexbmcButton").unzip();
				}
				else{
					showAlert("OneWorld Wizard", "Kodi build could not be completed");
				}
			}
		});
		builder1.setPositiveButton("New", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!isOnline()){
					showAlert("OneWorld Wizard", "Please check your Internet Connection.");
				}
				else {
					if ((xbmc_datapath != null) && !xbmc_datapath.equals("")) {
						new DownloadFileFromURL(MainActivity.this, "kodidata.zip", "restorexbmcButton").execute(xbmc_datapath);
					} else {
						showAlert("OneWorld Wizard", "There is a problem finding file path - Please restart this application");
					}
				}
			}
		});
		builder1.create();
		builder1.show();
	}

	// Fetches the update notice list and shows the message of a flagged entry
	class GetUpdates extends AsyncTask<Void, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute. choose stays 0 when no entry is
		 * flagged, and then no dialog is shown.
		 */
		String message;
		int choose;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpHandler sh = new HttpHandler();
			String updatesurl = "http://downloads.example/wizard/Notification/checkupdates.txt";
			// A null response goes to the else branch, which shows a toast instead of parsing.
			String jsonStr = sh.makeServiceCall(updatesurl);
			if (jsonStr != null) {
				try {
					// getJSONArray and getString throw JSONException when a key is missing, so one
					// entry without "message" stops the loop, even if that entry is not flagged.
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONArray updates = jsonObj.getJSONArray("updates");
					for (int i = 0; i < updates.length(); i++) {
						JSONObject c = updates.getJSONObject(i);
						String name = c.getString("name");
						String update = c.getString("update");
						String message = c.getString("message");

						// Later flagged entries overwrite earlier ones. For example, a flagged
						// "Kodi-Build" entry followed by a flagged "Add-ons" entry ends with
						// choose 2 and the Add-ons message.
						if (name.equals("Kodi-Build") && update.equals("yes")) {
							choose = 1;
							this.message = message;
						}
						if (name.equals("Add-ons") && update.equals("yes")) {
							choose = 2;
							this.message = message;
						}
					}
				} catch (final JSONException e) {
					Log.e("error", "Json parsing error: " + e.getMessage());
					// doInBackground runs on a worker thread, so the toast is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});

				}
			} else {
				Log.e("error", "Couldn't get json from server.");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both values show the same dialog with the last stored message.
			if (choose == 1){
				showAlert("OneWorld Wizard", message);
			} else if (choose == 2){
				showAlert("OneWorld Wizard", message);
			}
		}
	}
}
