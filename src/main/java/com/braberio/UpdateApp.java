package com.braberio;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Downloads the new version's APK like DownloadFile, then opens the package installer on it.
 */
public class UpdateApp extends DownloadFile
{
	/**
	 * The APK always goes to update.apk, replacing an earlier download.
	 */
	public void setContext(MyNativeActivity act)
	{
		setContext(act, "update.apk");
	}

	@Override
	protected void onPostExecute(File file)
	{
		super.onPostExecute(file);
		// null means the download failed or was cancelled, and then no installer opens.
		if (file != null)
		{
			// The installer runs as another app and reads the file from here.
			file.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
