/*
 * Exercises the Google Play games calls on the activity. Actions asked for before sign-in run once
 * it finishes, and the screens open with their own request codes. The leaderboard keeps the best
 * score, achievements unlock or step, saved games round-trip by name and a conflict resolves to
 * the newer contents. Failed or cancelled sign-in reports failure. signedIn() calls idle() so the
 * connection started by connectToGooglePlay can complete.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class GamesTest extends AppTest
{
	private static MyNativeActivity signedIn()
	{
		MyNativeActivity activity = AppHost.start();
		MyNativeActivity.connectToGooglePlay();
		idle();
		return activity;
	}

	@Test
	public void signInRunsTheActionsQueuedBeforeIt()
	{
		AppHost.start();
		// Submitted before any sign-in, the score sends no Leaderboards event yet; it goes out
		// only after the connection below completes.
		MyNativeActivity.googlePlaySubmitLeaderboardScore("queued", "500", "");
		assertFalse(sent("ec=Leaderboards"));

		assertTrue(MyNativeActivity.connectToGooglePlay());
		// Sign-in is still under way here, and the idle() that follows is what lets it finish.
		assertTrue(MyNativeActivity.isSigningIn());
		idle();

		assertTrue(MyNativeActivity.isSignedIn());
		assertTrue(sent("ec=GameServices, ea=com.braberio.zetrixtetrimino.free, el=Success"));
		assertTrue(sent("ec=Leaderboards, ea=com.braberio.zetrixtetrimino.free, el=500"));
	}

	@Test
	public void showsLeaderboardAndAchievementScreens()
	{
		MyNativeActivity activity = AppHost.start();
		MyNativeActivity.googlePlayShowLeaderboard("board");
		idle();
		ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("board", board.intent.getStringExtra("leaderboardId"));
		// Request code 0 marks the leaderboard screen and 1 the achievements screen. Each
		// getNextStartedActivityForResult call takes the next started screen off the list.
		assertEquals(0, board.requestCode);

		MyNativeActivity.googlePlayShowAchievements();
		idle();
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
		assertEquals(1, achievements.requestCode);
	}

	@Test
	public void leaderboardKeepsTheBestScoreAndGivesItBackToTheGame()
	{
		signedIn();
		// Trace: 1200 tagged level9 is kept. The lower 900 and the non-numeric "lots" do not
		// replace it, so the callback reports 1200 with level9 after the request id 77.
		MyNativeActivity.googlePlaySubmitLeaderboardScore("best", "1200", "level9");
		MyNativeActivity.googlePlaySubmitLeaderboardScore("best", "900", "level2");
		MyNativeActivity.googlePlaySubmitLeaderboardScore("best", "lots", "level5");
		MyNativeActivity.loadCurrentPlayerLeaderboardResult("best", 2, 0, 77);
		idle();

		assertEquals("77 1 1200 1 1200 Player level9", game("loadCurrentPlayerLeaderboardResultCallbackFinished"));
	}

	@Test
	public void achievementsUnlockAtZeroAndIncrementByTheValue()
	{
		signedIn();
		MyNativeActivity.googlePlayWriteAchievement("first", "0");
		MyNativeActivity.googlePlayWriteAchievement("lines", "5");
		// Two increments of 5 on the same achievement add up to 10 steps, while "0" unlocks
		// outright.
		MyNativeActivity.googlePlayWriteAchievement("lines", "5");

		assertTrue(logged("Games", "Achievement first unlocked"));
		assertTrue(logged("Games", "Achievement lines at 10 steps"));
	}

	@Test
	public void savedGamesLoadBackByName()
	{
		AppHost.start();
		// Before sign-in, a save is refused with false.
		assertFalse(MyNativeActivity.saveSnapshot("slot1", "early"));
		MyNativeActivity.connectToGooglePlay();
		idle();

		assertTrue(MyNativeActivity.saveSnapshot("slot1", "level=3"));
		assertTrue(MyNativeActivity.saveSnapshot("slot2", "level=8"));
		MyNativeActivity.loadSnapshot("slot1", 42);
		// Loads finish asynchronously, so the test waits for the callback value: the request id, a
		// space, then the saved text.
		waitFor(() -> "42 level=3".equals(game("loadSnapshotCallbackFinished")));
		waitFor(() -> "Loaded from cloud".equals(ShadowToast.getTextOfLatestToast()));
		MyNativeActivity.loadSnapshot("slot2", 43);
		waitFor(() -> "43 level=8".equals(game("loadSnapshotCallbackFinished")));
	}

	@Test
	public void aConflictResolvesToTheNewerSnapshot()
	{
		MyNativeActivity activity = signedIn();
		GoogleApiClient client = activity.gameHelper.getApiClient();
		// The older snapshot is committed with "old". The newer one is opened again and written
		// "new" but not committed.
		Snapshot older = Games.Snapshots.open(client, "conflict", true).await().getSnapshot();
		older.getSnapshotContents().writeBytes("old".getBytes());
		Games.Snapshots.commitAndClose(client, older, null);
		Snapshot newer = Games.Snapshots.open(client, "conflict", true).await().getSnapshot();
		newer.getSnapshotContents().writeBytes("new".getBytes());

		// Both orders are tried, so the choice must follow which snapshot is newer, not which side
		// of the conflict it arrives on.
		for (Snapshot[] localAndConflicting : new Snapshot[][] {{older, newer}, {newer, older}})
		{
			Snapshot resolved = activity.processSnapshotOpenResult(conflict(localAndConflicting[0], localAndConflicting[1]), 0);
			assertEquals("new", new String(resolved.getSnapshotContents().readFully()));
		}
	}

	/**
	 * Builds a result that reports STATUS_SNAPSHOT_CONFLICT with the given local and conflicting
	 * snapshots and a fixed conflict id.
	 */
	private static Snapshots.OpenSnapshotResult conflict(final Snapshot local, final Snapshot conflicting)
	{
		return new Snapshots.OpenSnapshotResult()
		{
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT);
			}

			public Snapshot getSnapshot()
			{
				return local;
			}

			public Snapshot getConflictingSnapshot()
			{
				return conflicting;
			}

			public String getConflictId()
			{
				return "conflict-1";
			}
		};
	}

	@Test
	public void signInFailsWithoutResolutionOrWhenTheSignInScreenIsCancelled()
	{
		MyNativeActivity activity = AppHost.start();
		// Code 7 comes with no resolution, so the failure is reported at once.
		activity.gameHelper.onConnectionFailed(new ConnectionResult(7));
		assertEquals(1, countSent("el=Failed"));

		MyNativeActivity.googlePlayShowAchievements();
		PendingIntent signInScreen = PendingIntent.getActivity(activity, 0, new Intent("SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
		// Code 4 carries a sign-in screen, which the helper starts through its intent sender
		// instead of failing straight away.
		activity.gameHelper.onConnectionFailed(new ConnectionResult(4, signInScreen));
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(signInScreen.getIntentSender(), request.intentSender);
		// Cancelling that screen counts as the second failure and leaves the client neither signed
		// in nor signing in.
		activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);

		assertEquals(2, countSent("el=Failed"));
		assertFalse(MyNativeActivity.isSignedIn());
		assertFalse(MyNativeActivity.isSigningIn());
	}
}
