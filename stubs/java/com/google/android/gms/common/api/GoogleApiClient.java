// Stand-in for Google Play services sign-in (a sign-in service is not rebuilt): connecting signs the
// player in and reports it on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final ConnectionCallbacks callbacks;
		private final List<Api> apis = new ArrayList<Api>();

		/**
		 * The failure listener is dropped; unlike the library, this stub never fails to connect.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			this.callbacks = callbacks;
		}

		public Builder addApi(Api api)
		{
			apis.add(api);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(callbacks, apis);
		}
	}

	private final ConnectionCallbacks callbacks;
	private final List<Api> apis;
	private volatile boolean connecting = false;
	private volatile boolean connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks, List<Api> apis)
	{
		this.callbacks = callbacks;
		this.apis = apis;
	}

	/** Does nothing while connected or connecting. */
	public void connect()
	{
		if (connected || connecting)
		{
			return;
		}
		connecting = true;
		// This always signs in, one main-thread turn later; the library can report a failure
		// instead.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				connecting = false;
				connected = true;
				Log.i("GoogleApiClient", "Signed in to " + apis);
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isConnecting()
	{
		return connecting;
	}
}
