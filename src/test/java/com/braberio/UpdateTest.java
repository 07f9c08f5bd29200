/*
 * Drives the app's update check, FileDownloader and the game's URL download against LocalServer,
 * which serves each body by path. serveUpdate writes the update XML the check reads. The helpers
 * wait for the check's event or for a dialog of a given title, click its buttons and run the
 * queued work.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppTest
{
	private static final String PACKAGE = "com.braberio.zetrixtetrimino.free";

	/**
	 * Both the package name and the market URL use packageName. The message becomes the Warning
	 * text when the name differs from the app's.
	 */
	private static void serveUpdate(String packageName, String inner)
	{
		LocalServer.serve(LocalServer.updatePath(), "<package name=\"" + packageName + "\" url=\"market://details?id="
				+ packageName + "\" message=\"Get the new version\">" + inner + "</package>");
	}

	/**
	 * Version 11 is above the app's version code of 10, so an update is offered.
	 */
	private static final String NEWER = "<version current=\"11\" url=\"http://downloads.example/app.apk\"/>";

	/** Waits for the update check's last event. */
	private static void checked(int times)
	{
		// The count is cumulative over the test, so a second check waits for 2.
		waitFor(() -> countSent("ec=CheckPackage, ea=Check") == times);
	}

	/** Waits for the app to show a dialog of that title. */
	private static AlertDialog dialogTitled(String title)
	{
		// Matching the title keeps an older dialog still on screen from ending the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		idle();
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void newerVersionDownloadsAndOpensTheInstallerOrIsPutOff() throws Exception
	{
		serveUpdate(PACKAGE, NEWER);
		LocalServer.serve("/app.apk", "new apk");
		MyNativeActivity activity = AppHost.start();
		click(dialogTitled("Update"), DialogInterface.BUTTON_POSITIVE);
		// The update XML came over the HTTPS tunnel exactly once.
		assertEquals(1, LocalServer.hits("https:" + LocalServer.updatePath()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer's file holds exactly the served body, so the download wrote it whole.
		assertEquals("new apk", read(new File(installer.getData().getPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		MyNativeActivity again = AppHost.start();
		AlertDialog update = dialogTitled("Update");
		// Putting the update off starts nothing, and the apk stays fetched only by the first
		// launch.
		click(update, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(update.isShowing());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(1, LocalServer.hits("/app.apk"));
	}

	@Test
	public void installedFromThePlayStoreTheUpdateOpensThePackagePage()
	{
		serveUpdate(PACKAGE, NEWER);
		// With the installer recorded as com.android.vending, accepting the update opens the
		// package's market URL instead of downloading.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(PACKAGE, "com.android.vending");
		MyNativeActivity activity = AppHost.start();
		click(dialogTitled("Update"), DialogInterface.BUTTON_POSITIVE);

		assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void messageOfTheDayShowsOncePerDate()
	{
		serveUpdate(PACKAGE, "<motd date=\"2026-12-01\" title=\"News\" message=\"New levels\"/>");
		MyNativeActivity activity = AppHost.start();
		AlertDialog first = dialogTitled("News");
		assertEquals("New levels", shadowOf(first).getMessage().toString());

		// The same date again shows no new dialog, so the first stays the latest.
		activity.checker.checkPackageIsCurrent(activity);
		checked(2);
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

		// A different date counts as new and shows its own dialog.
		serveUpdate(PACKAGE, "<motd date=\"2026-12-12\" title=\"More news\" message=\"Even more\"/>");
		activity.checker.checkPackageIsCurrent(activity);
		dialogTitled("More news");
	}

	@Test
	public void anotherPackageNameShowsTheWarning()
	{
		serveUpdate("com.braberio.other", "");
		AppHost.start();
		assertEquals("Get the new version", shadowOf(dialogTitled("Warning")).getMessage().toString());
	}

	@Test
	public void appodealFlagIsStoredAndReadAtTheNextLaunch()
	{
		serveUpdate(PACKAGE, "<appodeal enabled=\"true\"/>");
		AppHost.start();
		// Waiting for the check makes sure the flag was stored before reset() empties the server,
		// so the second launch's value can only come from storage.
		checked(1);
		LocalServer.reset();

		assertTrue(AppHost.start().checker.appodealEnabled);
	}

	@Test
	public void aDownServerOrBrokenXmlShowsNothing() throws Exception
	{
		MyNativeActivity activity = AppHost.start();
		// The first launch found nothing served; this second check gets XML cut off mid-tag.
		LocalServer.serve(LocalServer.updatePath(), "<package name=");
		activity.checker.checkPackageIsCurrent(activity);
		// Two hits mean both checks reached the server. The sleep and idle() leave time for any
		// dialog or event they might raise.
		waitFor(() -> LocalServer.hits(LocalServer.updatePath()) == 2);
		Thread.sleep(200);
		idle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(sent("ec=CheckVersion"));
	}

	@Test
	public void launchAnalysisTellsFirstAndUpdatedLaunches()
	{
		AppHost.start();
		assertTrue(sent("ec=LaunchFirst"));
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PackageChecker", 0);
		assertEquals(10, prefs.getInt("lastVersionCode", 0));

		// Lowering the stored code to 7 makes the next launch an updated one, reported as from 7
		// to 10, and the code is stored back as 10.
		prefs.edit().putInt("lastVersionCode", 7).commit();
		AppHost.start();
		assertTrue(sent("ec=LaunchWithUpdatedVersion, ea=null, el=" + PACKAGE + " from 7 to 10"));
		assertEquals(10, prefs.getInt("lastVersionCode", 0));
	}

	@Test
	public void fileDownloadSavesOnceWithAProgressDialog() throws Exception
	{
		LocalServer.serve("/level.dat", "level data");
		MyNativeActivity activity = AppHost.start();
		FileDownloader.downloadFile(activity, "level.dat", LocalServer.url("/level.dat"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
		assertEquals("level data", read(new File(activity.getFilesDir(), "level.dat")));

		// With the file already saved, the second call shows no new dialog and the server is not
		// hit again.
		FileDownloader.downloadFile(activity, "level.dat", LocalServer.url("/level.dat"));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(1, LocalServer.hits("/level.dat"));
	}

	@Test
	public void urlDownloadGivesTheGameTheBodyOrNothing()
	{
		LocalServer.serve("/data.bin", "hello");
		AppHost.start();
		MyNativeActivity.downloadUrl(LocalServer.url("/data.bin"), 11, 12, 13);
		waitFor(() -> "11 hello".equals(game("downloadUrlFinished")));
		// The progress callback gives its id 12, then 5 and 5, matching the five bytes of hello.
		assertEquals("12 5 5", game("downloadProgress"));

		MyNativeActivity.downloadUrl(LocalServer.url("/missing"), 21, 22, 23);
		// A missing path answers 404, so the game gets the id followed by an empty body.
		waitFor(() -> "21 ".equals(game("downloadUrlFinished")));
	}
}
