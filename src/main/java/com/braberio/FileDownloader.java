/*
 * Downloads a named file into the app's private files directory once, showing a cancelable
 * horizontal progress dialog while a DownloadFile task runs. downloadFile checks for the file on
 * the calling thread, then builds the dialog and starts the task on the UI thread. Cancelling the
 * dialog cancels the task.
 */
package com.braberio;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader
{
	private InputStream downloadUrl(String urlString) throws IOException
	{
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    conn.connect();
	    InputStream stream = conn.getInputStream();
	    return stream;
	}
	
	public static void downloadFile(final MyNativeActivity act, final String fn, final String downloadURL)
	{
		File outputFile = new File(act.getFilesDir(), fn);
		// Any existing file with that name, whatever its size, skips the download and the dialog
		// entirely.
		if (!outputFile.exists())
		{
			// Dialogs must be created on the UI thread, so the dialog setup and the task start
			// both run inside runOnUiThread.
			act.runOnUiThread(new Runnable()
			{
				public void run()
				{
					final ProgressDialog mProgressDialog = new ProgressDialog(act);
					mProgressDialog.setMessage("Downloading file...");
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(true);
					mProgressDialog.show();

					final DownloadFile updater = new DownloadFile();
					updater.setProgressDialog(mProgressDialog);
					updater.setContext(act, fn);
					updater.execute(downloadURL);

					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// cancel(true) may interrupt the task's thread mid-transfer.
							updater.cancel(true);
						}
					});
				}
			});
		}
	}
}
