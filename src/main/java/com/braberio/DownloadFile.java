package com.braberio;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Downloads a URL's body into the app's files directory under a given name, advancing the progress
 * dialog, and dismisses the dialog at the end. The result is the file, or null when the download
 * failed or was cancelled.
 */
public class DownloadFile extends AsyncTask<String, Integer, File>
{
	/**
	 * Protected so UpdateApp can start the installer from it.
	 */
	protected MyNativeActivity mContext;
	private String mFileName;
	private ProgressDialog mProgressDialog;

	public void setProgressDialog(ProgressDialog dialog)
	{
		mProgressDialog = dialog;
	}

	public void setContext(MyNativeActivity act, String fileName)
	{
		mContext = act;
		mFileName = fileName;
	}

	@Override
	protected File doInBackground(String... urls)
	{
		// FileOutputStream truncates, so any earlier file of that name is overwritten.
		File file = new File(mContext.getFilesDir(), mFileName);
		try
		{
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			// This is -1 when the server sends no length. Progress is then never published.
			int fileLength = connection.getContentLength();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(buffer)) != -1)
				{
					// Checked once per 4096-byte block. The finally block still closes both
					// streams before null is returned.
					if (isCancelled())
					{
						return null;
					}
					output.write(buffer, 0, count);
					total += count;
					if (fileLength > 0)
					{
						// Percent done: 2,048 of 8,192 bytes gives 25. total is a long, so total *
						// 100 does not overflow past about 21 MB.
						publishProgress((int) (total * 100 / fileLength));
					}
				}
			}
			finally
			{
				output.close();
				input.close();
			}
			return file;
		}
		catch (IOException e)
		{
			Log.w("DownloadFile", "Download of " + urls[0] + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// setProgressDialog must have been called before execute. The dialog is used here and in
		// onPostExecute without a null check.
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(File file)
	{
		// AsyncTask runs this after success and after failure, but not after cancellation.
		mProgressDialog.dismiss();
	}
}
