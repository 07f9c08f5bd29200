package com.braberio.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Play Games and reports the outcome to a listener. A failed connection that
 * can be resolved is resolved only when the player asked to sign in; otherwise sign-in failed.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/** In the mask of clients to use: the Games API (the others are not used by this app). */
	public static final int CLIENT_GAMES = 1;

	/** Request code of the sign-in screen that resolves a failed connection. */
	static final int RC_RESOLVE = 9001;

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private Activity mActivity;
	/**
	 * A bit mask of the CLIENT_ constants. Only CLIENT_GAMES adds an API.
	 */
	private final int mRequestedClients;
	private GoogleApiClient mGoogleApiClient = null;
	private GameHelperListener mListener = null;
	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";
	private boolean mConnecting = false;
	/**
	 * Set only by beginUserInitiatedSignIn. It decides whether a resolvable failure opens the
	 * sign-in screen.
	 */
	private boolean mUserInitiatedSignIn = false;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	/** Builds the client; only the Games API is used by this app. */
	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
		{
			builder.addApi(Games.API);
		}
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}

	/**
	 * The new activity replaces the old one, so a resolution starts from the current screen. setup
	 * must have run first.
	 */
	public void onStart(Activity activity)
	{
		mActivity = activity;
		if (!mGoogleApiClient.isConnected())
		{
			connect();
		}
	}

	public void beginUserInitiatedSignIn()
	{
		// Already connected: success is reported at once and no connect happens.
		if (mGoogleApiClient.isConnected())
		{
			notifyListener(true);
			return;
		}
		mUserInitiatedSignIn = true;
		connect();
	}

	private void connect()
	{
		debugLog("Connecting client.");
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("Connected.");
		mConnecting = false;
		// Cleared so that a later automatic connect that fails does not open the sign-in screen.
		mUserInitiatedSignIn = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("Connection failed: " + result.getErrorCode());
		// A connect the player did not ask for never shows UI. It only reports failure.
		if (mUserInitiatedSignIn && result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				// The outcome comes back through onActivityResult with RC_RESOLVE. mConnecting
				// stays true until then.
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
				debugLog("Sign-in screen could not start: " + e);
			}
		}
		signInFailed();
	}

	/** The sign-in screen's answer: OK connects again, anything else ends in failure. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// Results of other requests are left alone and do not touch this helper's state.
		if (requestCode != RC_RESOLVE)
		{
			return;
		}
		if (responseCode == Activity.RESULT_OK)
		{
			connect();
		}
		else
		{
			signInFailed();
		}
	}

	private void signInFailed()
	{
		mConnecting = false;
		mUserInitiatedSignIn = false;
		notifyListener(false);
	}

	/**
	 * With no listener (setup not run), the outcome is only logged.
	 */
	private void notifyListener(boolean success)
	{
		debugLog("Sign-in " + (success ? "succeeded" : "failed"));
		if (mListener != null)
		{
			if (success)
			{
				mListener.onSignInSucceeded();
			}
			else
			{
				mListener.onSignInFailed();
			}
		}
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
		{
			Log.d(mDebugTag, message);
		}
	}
}
