/*
 * Offers a new app build, downloads it and hands it to the system installer. Dialogs are built in
 * Runnables posted through mHandler, which is bound to the thread that constructed the object, so
 * they run on the UI thread when the object is built there. Confirming the update dialog starts
 * DownloadFilesTask, which writes the file to external storage and then either opens it with
 * InstallFile or posts the error dialog. The enabled flag gates starting and stopping the checker
 * thread. checkUpdate compares a remote version string with the installed versionCode.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class Update {
	private Activity activity;

	private String versionUrl, remoteApkUrl;
	private Context context;
	private Thread checkUpdate;
	private Handler mHandler;
	private AlertDialog alertUpdate, alertError, alertIsUpdated;
	private final String TAG_SUFFIX = "UpdateChecker";
	private String TAG = TAG_SUFFIX;
	private int alertIcon;
	public String localApkName = "update.apk", alertTitle = "This is a new Update",
			alertMessage1 = "Download file and install.",
			alertMessage2 = "Please re-open the application once update is installed",
			alertTitleError = "Download error",
			alertMessageError = "There was an error downloading the file",
			progressMessage = "Downloading file...";
	private boolean enabled = true;

	/**
	 * act shows the dialogs and launches the installer; its application context serves the package
	 * manager and connectivity lookups. The Handler binds to the calling thread's looper, so
	 * construct this object on the UI thread.
	 */
	public Update(Activity act, String remoteApkUrl, int alertIcon) {
		activity = act;
		context = act.getApplicationContext();
		this.versionUrl = act.getString(R.string.version_url);
		this.remoteApkUrl = remoteApkUrl;
		this.alertIcon = alertIcon;
		mHandler = new Handler();
	}

	private Runnable showError = new Runnable() {
		@Override
		public void run() {
			// The Ok button has an empty listener; a tap still closes the dialog, as AlertDialog
			// buttons do by default.
			alertError = new AlertDialog.Builder(activity).setIcon(alertIcon).setTitle(alertTitleError)
					.setMessage(alertMessageError).setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	};

	private Runnable showIsUpdated = new Runnable() {
		@Override
		public void run() {
			alertIsUpdated = new AlertDialog.Builder(activity)
					.setTitle("Updated")
					.setMessage("WelbeRio Driver is updated to the latest version")
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
		}
	};

	private Runnable showUpdate = new Runnable() {
		@Override
		public void run() {
			alertUpdate = new AlertDialog.Builder(activity)
					.setIcon(alertIcon)
					.setTitle(alertTitle)
					.setMessage(alertMessage1 + "\n\n" + alertMessage2)
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						// The download source is the remoteApkUrl given to the constructor;
						// localApkName is passed as the second task argument.
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d(TAG, "TAG:Starting to download");
							DownloadFilesTask downloadFile = new DownloadFilesTask();
							downloadFile.execute(remoteApkUrl, localApkName);
						}
					}).show();
		}
	};

	/**
	 * Does nothing while disabled or while an earlier checker thread is still alive. The new
	 * thread only posts showUpdate, so the update dialog appears without reading the remote
	 * version.
	 */
	public void startUpdateChecker() {
		if (enabled) {

			if (checkUpdate == null || !checkUpdate.isAlive() || checkUpdate.isInterrupted()) {

				checkUpdate = new Thread() {
					@Override
					public void run() {
						mHandler.post(showUpdate);
					}
				};

				checkUpdate.start();
			}
		}
	}

	/**
	 * Acts only while enabled, and interrupts a checker thread that is still alive and not yet
	 * interrupted.
	 */
	public void stopUpdateChecker() {
		if (enabled) {
			if (checkUpdate.isAlive() && !checkUpdate.isInterrupted()) {
				try {
					checkUpdate.interrupt();
				} catch (Exception e) {
					Log.w(TAG, "checkUpdate.interrupt() exception");
				}
			}
		}
	}

	private void checkUpdate() {
		// Skips the whole check while the update dialog is on screen.
		if (alertUpdate == null || !alertUpdate.isShowing()) {
			Log.v(TAG, "Checking updates...");

			try {
				URL updateURL = new URL(versionUrl);
				URLConnection conn = updateURL.openConnection();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				// remote file holds the latest version code
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				// The remote bytes become a string compared as text with the installed
				// versionCode. For example, installed code 12 against a remote "13" shows the
				// update dialog, while "12" shows the up-to-date dialog.
				String newVersion = new String(baf.toByteArray());

				int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				String curVersion = Integer.toString(currentVersionCode);
				Log.d(TAG, "Current version is: " + currentVersionCode + " and new one is: " + newVersion);

				if (!curVersion.equals(newVersion)) {
					if (alertUpdate != null && alertUpdate.isShowing()) {
						return;
					} else {
						// An open error dialog is closed first, so only one alert is visible.
						if (alertError != null && alertError.isShowing())
							alertError.dismiss();
						mHandler.post(showUpdate);
					}
				} else if (curVersion.equals(newVersion) && (alertUpdate == null || !alertUpdate.isShowing())) {
					if (alertError != null && alertError.isShowing())
						alertError.dismiss();
					mHandler.post(showIsUpdated);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void InstallFile() {
		// This is the same fixed path the download writes to. The ACTION_VIEW intent with the
		// package-archive MIME type opens the system installer for that file.
		String filepath = Environment.getExternalStorageDirectory().getPath() + "/update.apk";

		File file = new File(filepath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}

	/**
	 * For example, the prefix "Driver" gives the log tag "Driver UpdateChecker".
	 */
	public void setTagPrefix(String tagPrefix) {
		TAG = tagPrefix + " " + TAG_SUFFIX;
	}

	private class DownloadFilesTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog mProgressDialog;
		private String outFileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Non-cancelable horizontal bar from 0 to 100, matching the percentages published in
			// doInBackground.
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(progressMessage);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}

		/**
		 * Any exception, including the null network info returned when no network is active,
		 * counts as offline.
		 */
		private boolean isOnline() {
			boolean online = false;
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			} catch (Exception e) {
			}
			return online;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			if (isOnline()) {
				String inFileName = urls[0];

				try {
					URL url = new URL(inFileName);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					int lenghtOfFile = connection.getContentLength();

					InputStream in = new BufferedInputStream(url.openStream());
					OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/update.apk");

					byte[] buffer = new byte[1024];
					int readLength = 0;
					long total = 0;

					while ((readLength = in.read(buffer)) > 0) {
						total += readLength;
						// total is a long, so total * 100 stays in range for large files. For
						// example, 512 KB read of a 2048 KB file publishes 25.
						publishProgress((int) ((total * 100) / lenghtOfFile));
						out.write(buffer, 0, readLength);
					}

					out.flush();
					out.close();
					in.close();

					Log.d(TAG, "Saved file with name: " + outFileName + " | Size: " + total);
					return 1;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached when offline or after an IOException; the null result makes onPostExecute
			// post the error dialog.
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			mProgressDialog.setProgress(args[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// A download that failed or never started leaves no file to install.
			if (result == null)
				mHandler.post(showError);
			else
				InstallFile();
		}
	}
}
