/*
 * Checks at startup whether the running app is the newest build and the expected package, and
 * offers an update if not. checkPackageIsCurrent records launch analytics, then downloads and
 * parses a remote XML config on a background thread. That thread fills the shared public fields
 * and posts dialogs to the UI thread. updateToLatestVersion reads downloadURL, installURL and
 * isInstalledFromGooglePlay, so it should only run after a check has set them, as the dialog
 * buttons do.
 */
package com.braberio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class PackageChecker
{	
	/**
	 * Default ratio, kept unless the remote config supplies a ratio attribute.
	 */
	public int adBuddizRatio = 50;
	/**
	 * Loaded from preferences before the network check, then overwritten by the remote value and
	 * saved again.
	 */
	public boolean appodealEnabled = false;
	public String downloadURL = "";
	public String installURL = "";
	public boolean isInstalledFromGooglePlay = false;

	// Function for downloading an InputStream from an URL
	// Its used by the thread which checks if the current package and version are current
	private InputStream downloadUrl(String urlString) throws IOException 
	{
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    // Starts the query
	    conn.connect();
	    InputStream stream = conn.getInputStream();
	    return stream;        
	}   
	
	/**
	 * Takes one of two paths. If the store installed the app, it opens installURL in whatever app
	 * handles it. Otherwise it downloads downloadURL with a cancellable progress dialog.
	 */
	public void updateToLatestVersion(final MyNativeActivity act)
	{
		// Asynchronous Tasks not allowed from non-UI threads, swap to the UIThread
		if (isInstalledFromGooglePlay == true)
		{
			Intent goMarket = new Intent(Intent.ACTION_VIEW,Uri.parse(installURL));
			try
			{
				act.startActivity(goMarket);
			}
			catch (ActivityNotFoundException e)
			{
				// Catching this keeps a device with no handler for the URL from crashing the app;
				// the request is only logged.
				Log.w("PackageChecker", "Nothing opens the package URL: " + installURL);
			}
		}
		else
		{
			// Dialogs and the updater must be created on the UI thread, because this method can be
			// reached from non-UI code.
			act.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				final ProgressDialog mProgressDialog;
			    mProgressDialog = new ProgressDialog(act);
			    mProgressDialog.setMessage("Downloading...");
			    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    mProgressDialog.setCancelable(true);
			    mProgressDialog.show();
		        // The updater gets the dialog so it can report progress, and the activity as
		        // context, before execute is called with the download URL.
		        final UpdateApp updater = new UpdateApp();
		        updater.setProgressDialog(mProgressDialog);
		        updater.setContext(act);
		        updater.execute(downloadURL);
		        	   
		        // Cancelling the dialog, for example with the back key, cancels the updater with
		        // interruption allowed.
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		                updater.cancel(true);
		            }
		        });
			}
			});
		}
	}

		
	// Check if the current version is the latest version
	public void checkPackageIsCurrent(final MyNativeActivity act)
	{
		// Reading the cached flag first gives appodealEnabled the last saved value even if the
		// download below fails.
		SharedPreferences mPrefs = act.getSharedPreferences("PackageChecker", Activity.MODE_PRIVATE);
		// Run analysis after loading
		appodealEnabled = mPrefs.getBoolean("appodealEnabled", false);
		// Launch analytics run synchronously on the caller's thread, before any network work.
		runLaunchAnalysis(act);

		// Start a new thread for Network calls
		Thread ThreadDownload = new Thread(new Runnable()    {	
			@Override
		    public void run() 
			{
		    	try
		    	{
		    		// Download the remote installation config XML file
		    		MyNativeActivity.sendAnalyticsEvent("","CheckPackage","Download","");
		    		InputStream is = downloadUrl("https://updates.example/packages/"+act.getPackageName()+".xml");
		
		    		XmlPullParser parser = Xml.newPullParser();
		    		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    		parser.setInput(is, null);
		    		// Moves to the first start tag so the loop begins at the document root.
		    		parser.nextTag();
		    		
		    		String packageName = act.getPackageName();
		    		String packageURL = "", packageMessage = "", motdDate = "", motdTitle = "", motdMessage = "";
		    		// Defaults to the installed version code, so a config with no version tag
		    		// counts as up to date.
		    		Integer latestVersion = MyNativeActivity.getVersionCode();
		    		int eventType = parser.getEventType();
		    		// Every start tag is visited; if a tag name repeats, its later attributes
		    		// overwrite the earlier ones.
		    		while (eventType != XmlPullParser.END_DOCUMENT)
		    	    {
		    	        if( eventType == XmlPullParser.START_TAG)
		    	        {	    	        
				        	if( parser.getName().equals("package") )
				        	{
				        		packageName = parser.getAttributeValue(null,"name");
					        	packageURL = parser.getAttributeValue(null,"url");
					        	packageMessage = parser.getAttributeValue(null,"message");
				        	}
				        	if( parser.getName().equals("motd") )
				        	{
					        	motdDate = parser.getAttributeValue(null,"date");
					        	motdTitle = parser.getAttributeValue(null,"title");
					        	motdMessage = parser.getAttributeValue(null,"message");
				        	}
				        	if( parser.getName().equals("adbuddiz") )
				        	{
					        	// A missing or non-numeric ratio throws NumberFormatException,
					        	// which skips the rest of the check through the catch below.
					        	adBuddizRatio = Integer.parseInt(parser.getAttributeValue(null,"ratio"));
				        	}
				        	if( parser.getName().equals("appodeal") )
				        	{
					        	// parseBoolean yields false for a missing attribute or any text
					        	// other than "true", ignoring case.
					        	appodealEnabled = Boolean.parseBoolean(parser.getAttributeValue(null,"enabled"));
				        	}
				        	if( parser.getName().equals("version") )
				        	{
								latestVersion = Integer.parseInt(parser.getAttributeValue(null,"current"));
			    	            downloadURL = parser.getAttributeValue(null,"url");
				        	}
		    	        }
		    	        eventType = parser.next();
		    	    }
		    	    is.close();
		    	    
		    		SharedPreferences mPrefs = act.getSharedPreferences("PackageChecker", Activity.MODE_PRIVATE);
		    	    SharedPreferences.Editor ed = mPrefs.edit();
		    	    
		    	    // Put these bool to internal storage
		    	    ed.putBoolean("appodealEnabled", appodealEnabled);
		    	    // commit writes synchronously, which is acceptable here because this runs off
		    	    // the UI thread.
		    	    ed.commit();
		    	    
		    	    final PackageManager pm = act.getPackageManager();
		    	    String installers = pm.getInstallerPackageName(act.getPackageName());
		    	    
		    	    // Calling equals on the literal handles a null installer name, which then
		    	    // counts as not from the store.
		    	    isInstalledFromGooglePlay = "com.android.vending".equals(installers);
		    	    // A missing url attribute becomes "" so installURL is never null.
		    	    installURL = packageURL != null ? packageURL : "";
		    	    
		    	    
					// Example: installed code 13 and `<version current="14">` gives 14 > 13, so
					// the update dialog is posted.
					if( latestVersion > MyNativeActivity.getVersionCode() )
					{
						MyNativeActivity.sendAnalyticsEvent("","CheckVersion","Check","NeedsUpdate");
						// Asynchronous Tasks not allowed from non-UI threads, swap to the UIThread
						act.runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
						    	    Drawable icon = pm.getApplicationIcon(act.getApplicationInfo());
								AlertDialog.Builder ab=new AlertDialog.Builder(act);  
								ab.setIcon(icon);
								ab.setTitle("Update").setMessage("A new version is available for download!").setPositiveButton("Download now",new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog,int whichButton) {  
										updateToLatestVersion(act);
							}   
								}).setNegativeButton("Later",new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog,int whichButton) {  
								MyNativeActivity.sendAnalyticsEvent("","CheckVersion","UpdateLater","");
					}}).show();
				                }
				            });
					}
					else
					{
						MyNativeActivity.sendAnalyticsEvent("","CheckVersion","Check","UpToDate");
					}
					
					
					// TextUtils.isEmpty treats null as empty, so the message of the day appears
					// only when date, title and message are all present.
					if( !TextUtils.isEmpty(motdDate) && !TextUtils.isEmpty(motdMessage) && !TextUtils.isEmpty(motdTitle) )
					{
			    		SharedPreferences mPrefsD = act.getSharedPreferences("PackageChecked", Activity.MODE_PRIVATE);
			    		// This key lives in the preferences file named "PackageChecked", not the
			    		// "PackageChecker" file used elsewhere.
			    		String lastDisplayed = mPrefsD.getString("MOTDDate", "");
			    		// On the first run the stored date is "", so any non-empty date differs
			    		// and the message is shown.
			    		Boolean needsDate = !lastDisplayed.equals(motdDate);
						if( needsDate )
						{
							MyNativeActivity.sendAnalyticsEvent("","ShowMOTD",motdDate,"");
							final String title = motdTitle;
							final String msg = motdMessage;
							SharedPreferences.Editor edD = mPrefsD.edit();
							// The date is saved before the dialog appears, so each date's message
							// is shown at most once whether or not the user dismisses it.
							edD.putString("MOTDDate", motdDate);
							edD.commit();
							// Asynchronous Tasks not allowed from non-UI threads, swap to the UIThread
							act.runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
							    	    Drawable icon = pm.getApplicationIcon(act.getApplicationInfo());
									AlertDialog.Builder ab=new AlertDialog.Builder(act);  
									ab.setIcon(icon);
									ab.setTitle(title).setMessage(msg).setPositiveButton("Ok",new DialogInterface.OnClickListener() {  
										public void onClick(DialogInterface dialog,int whichButton) {}}).show();
					                }
					            });
						}
					}
					
		    	    // A package tag whose name differs from this app's package triggers a warning
		    	    // dialog. Without a package tag, packageName keeps the app's own name and no
		    	    // warning is shown.
		    	    if( !packageName.equals(act.getPackageName()) )
		    	    {
						MyNativeActivity.sendAnalyticsEvent("","CheckPackage","Check","NeedsUpdate");
						final String msg = packageMessage;
						// Asynchronous Tasks not allowed from non-UI threads, swap to the UIThread
						act.runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
						    	    Drawable icon = pm.getApplicationIcon(act.getApplicationInfo());
						    	    AlertDialog.Builder ab=new AlertDialog.Builder(act);  
								ab.setIcon(icon);
								ab.setTitle("Warning").setMessage(msg).setPositiveButton("Download now",new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog,int whichButton) {  
										MyNativeActivity.sendAnalyticsEvent("","CheckPackage","UpdateNow","");
										updateToLatestVersion(act);
										}}).setNegativeButton("Later",new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog,int whichButton) {  
										MyNativeActivity.sendAnalyticsEvent("","CheckPackage","UpdateLater","");
									}}).show();
				                }
				            });
		    	    }
		    	    else
		    	    {
		    	    	MyNativeActivity.sendAnalyticsEvent("","CheckPackage","Check","UpToDate");
		    	    }
		    	}
		    	catch (Exception e) 
		    	{
		    		Log.w("PackageChecker", "Package check failed: " + e);
		    	}
		    }
		});
		ThreadDownload.start();
	}
	
	public void runLaunchAnalysis(MyNativeActivity act)
	{
		SharedPreferences mPrefs = act.getSharedPreferences("PackageChecker", Activity.MODE_PRIVATE);
		// A stored 0 marks a first launch, since nothing has been saved under this key yet.
		Integer lastVersionCode = mPrefs.getInt("lastVersionCode", 0);
		if( lastVersionCode == 0 )
		{
			MyNativeActivity.sendAnalyticsEvent("","LaunchFirst",act.getPackageManager().getInstallerPackageName(act.getPackageName()),act.getPackageName()+" with "+MyNativeActivity.getVersionCode());
		}
		else
		{
			// Update
			if( !lastVersionCode.equals(MyNativeActivity.getVersionCode()) )
			{
				MyNativeActivity.sendAnalyticsEvent("","LaunchWithUpdatedVersion",act.getPackageManager().getInstallerPackageName(act.getPackageName()),act.getPackageName()+" from "+lastVersionCode+" to "+MyNativeActivity.getVersionCode());
			}
		}
		
		// Store the current version code if it is not yet saved or has changed
		if( !lastVersionCode.equals(MyNativeActivity.getVersionCode()) )
		{
	        SharedPreferences.Editor ed = mPrefs.edit();
	        ed.putInt("lastVersionCode",MyNativeActivity.getVersionCode());
	        ed.commit();
		}
	}
}
