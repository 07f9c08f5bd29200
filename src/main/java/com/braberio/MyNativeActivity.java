/*
 * Hosts the game's native code and gives it static entry points that reach the single live
 * instance through m_baseContext, which onCreate sets. onCreate starts analytics and crash
 * reporting, works out from the version name and Play services availability whether this is the
 * ad-supported build and whether Google features apply, then creates the interstitial, game
 * sign-in helper, preferences and audio focus. Cloud saves, leaderboards, achievements and in-app
 * billing entry points return early when bNoGoogleVersion is set. Work that needs sign-in goes
 * through performSignInAction, which runs it at once or holds it until the sign-in listener or
 * onResume drains it. Async results go back to native code through native callbacks keyed by an
 * address the caller passed in.
 */
package com.braberio;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.braberio.basegameutils.GameHelper;
import com.braberio.util.IabHelper;
import com.braberio.util.IabResult;
import com.braberio.util.Inventory;
import com.braberio.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

public class MyNativeActivity extends NativeActivity {

    /**
     * Instance that every static entry point works through; it is assigned in onCreate, so a
     * static call made before then dereferences null and throws unless that method catches it.
     */
    public static MyNativeActivity m_baseContext = null;
  
    /**
     * Analytics tracker created in onCreate; sendAnalyticsEvent and the purchase listener use it
     * without a null check, so they depend on onCreate having run.
     */
    public static Tracker t = null;

    /**
     * Returns the text of a string resource looked up by name, or an empty string when no such
     * resource exists: getIdentifier yields 0 for an unknown name, getString(0) then throws
     * Resources.NotFoundException, and the catch leaves s as "".
     */
    public static String getStringResourceByName(String aString) {
        android.util.Log.d(TAG, "Getting string " + aString);
        String s = "";
        try {
            String packageName = m_baseContext.getPackageName();
            int resId = m_baseContext.getResources().getIdentifier(aString, "string", packageName);
            s = m_baseContext.getString(resId);
        } catch (Resources.NotFoundException e) {
        }
        return s;
    }

    /**
     * Request code handed to the billing helper in performInAppPurchase, so the purchase result
     * comes back through onActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for purchase

    private static String mVersion;
    private static Integer mVersionCode;

    /**
     * Set when the version name marks a free build; it gates the banner and interstitials and is
     * cleared once a donation purchase is found or made.
     */
    private static boolean bFreeVersion = false;
    /**
     * Set by the version name or by Play services being unavailable; when true gameHelper is never
     * created and the Google-backed entry points return early.
     */
    private static boolean bNoGoogleVersion = false;
    private static boolean bInitialized = false;

    public static String getVersion() {
        return mVersion;
    }
    public static Integer getVersionCode() {
        return mVersionCode;
    }

    /**
     * Opens the store page for package st; showingAd is raised first so the onPause that follows
     * leaves the WebView timers running while the store is in front.
     */
    public static void crossPromote(String st) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=" + st));

        m_baseContext.showingAd = true;

        m_baseContext.startActivity(marketIntent);
    }

    /**
     * An empty screen skips the screen-view hit and an empty label skips the event, so
     * sendAnalyticsEvent("", "Launch", "GoogleVersion", pkg) sends only an event with that
     * category, action and label.
     */
    public static void sendAnalyticsEvent(String screen, String category, String action, String label) {
        if (!"".equals(screen)) {
            t.setScreenName(screen);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        if (!"".equals(label)) {
            // Build Google Analytics event
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, where a swipe shows them
     * briefly and they hide again; hideToolbar calls this on KitKat and later.
     */
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOwnedPurchases = new Inventory();

        // Analytics tracker, also used for uncaught exception reports
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so queued hits are dispatched every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        t = analytics.newTracker(AppInfo.global_tracker);
        t.enableExceptionReporting(true);
        t.enableAdvertisingIdCollection(true);
        t.enableAutoActivityTracking(true);
        t.setScreenName("loadingScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
        // The reporter wraps the previous default handler, so an uncaught exception is sent to
        // analytics and then still handed on to the old handler.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(t,
                Thread.getDefaultUncaughtExceptionHandler(), this);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // The third and fourth parts of the version name mark the free and no-Google builds
        try {
            String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mVersion = app_ver;
            mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String[] parts = app_ver.split("\\.");
            if (Integer.parseInt(parts[2]) == 1) {
                bFreeVersion = true;
            }
            if (Integer.parseInt(parts[3]) == 1) {
                bNoGoogleVersion = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Without Play services, report the version with its last part set to 1
        try {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
            if (status != ConnectionResult.SUCCESS) {
                bNoGoogleVersion = true;
                String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                mVersion = "";
                String[] parts = app_ver.split("\\.");
                for (int i = 0; i < parts.length - 1; i++) {
                    mVersion = mVersion + parts[i];
                    mVersion = mVersion + ".";
                }
                mVersion = mVersion + "1";
            }
        } catch (Exception e) {
        }

        // Sent once per creation to record which kind of build launched.
        if (bNoGoogleVersion) {
            sendAnalyticsEvent("", "Launch", "NoGoogleVersion", getPackageName());
        } else {
            sendAnalyticsEvent("", "Launch", "GoogleVersion", getPackageName());
        }

        // From here on the static entry points and the listeners below can reach this instance.
        m_baseContext = this;
        // Starting the clock at launch means showAdInterstitial requests no interstitial until 60
        // seconds after creation.
        m_baseContext.interstitialShownLast = System.currentTimeMillis();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AppInfo.interstitialID);
        interstitial.setAdListener(new InterstitialAdListener(this));

        // signingIn is raised before setup so callers see a sign-in under way while the helper
        // connects.
        if (!bNoGoogleVersion) {
            android.util.Log.d(TAG, "Creating GameHelper.");
            signedIn = false;
            signingIn = true;
            gameHelper = new GameHelper(this, 11);
            gameHelper.enableDebugLog(true, "GameHelper");
            GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
                // On success the action saved by a user-initiated sign-in runs first, then queued
                // actions run in the order they were added; m_runIntent is cleared afterwards so
                // onResume does not run it again.
                @Override
                public void onSignInSucceeded() {
                    signingIn = false;
                    signedIn = true;
                    if (m_runIntent != null) {
                        m_runIntent.run();
                    }
                    while (m_signInActions.size() > 0) {
                        m_signInActions.remove().run();
                    }
                    m_runIntent = null;
                    MyNativeActivity.sendAnalyticsEvent("", "GameServices", m_baseContext.getPackageName(), "Success");
                }

                // A failed sign-in drops the pending user-initiated action but leaves
                // m_signInActions queued, so those run on a later success or on the next onResume.
                @Override
                public void onSignInFailed() {
                    MyNativeActivity.sendAnalyticsEvent("", "GameServices", m_baseContext.getPackageName(), "Failed");
                    signingIn = false;
                    signedIn = false;
                    m_runIntent = null;
                }
            };
            gameHelper.setup(listener);
        }

        // The editor is kept and reused by recordRunTime and the notification toggles.
        settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        editor = settings.edit();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        OnAudioFocus onAudioFocus = new OnAudioFocus();
        // Requests lasting focus for the music stream so the game's audio plays.
        audioManager.requestAudioFocus(onAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        m_baseContext.checker.checkPackageIsCurrent(m_baseContext);
    }

    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    static Long startTime = 0l;
    private static boolean loginShown = false;

    public static boolean firstAd = true;
    public static boolean lastAppodeal = false;

    private static final int REQUEST_LEADERBOARDS = 0;
    private static final int REQUEST_ACHIEVEMENTS = 1;

    GameHelper gameHelper;

    /**
     * Upper bound on resolveConflict calls in processSnapshotOpenResult.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 6;
    AppInfo myAppInfo = new AppInfo();

    /**
     * Blocks on each Games call with await, so it must run off the main thread; saveSnapshot calls
     * it from doInBackground. It returns the snapshot to write, or null for any status other than
     * OK, contents unavailable, or conflict.
     */
    public Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
        retryCount++;

        int status = result.getStatus().getStatusCode();
        Snapshot resolvedSnapshot = null;

        android.util.Log.i(TAG, "Save Result status: " + status);
        if (status == GamesStatusCodes.STATUS_OK) {
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            android.util.Log.i(TAG, "Snapshot contents unavailable.");
            // With contents unavailable the snapshot is still returned, so the save overwrites
            // whatever the server held.
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
            android.util.Log.i(TAG, "Resolving conflict");

            Snapshot localSnapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            resolvedSnapshot = localSnapshot;

            // The newer of the two versions by last-modified time wins; on equal times the local
            // one is kept.
            if (localSnapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata()
                    .getLastModifiedTimestamp()) {

                resolvedSnapshot = conflictSnapshot;
            }

            android.util.Log.i(TAG, "Resolving..." + retryCount);
            // Resolving can itself return a new conflict, so the result is fed back through this
            // method.
            Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(
                    m_baseContext.gameHelper.getApiClient(), result.getConflictId(), resolvedSnapshot).await();

            // retryCount is incremented on entry, so a call starting at 0 makes resolveConflict
            // calls with counts 1 to 6; after the sixth a toast is shown and null is returned.
            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                // Recursively attempt again
                return processSnapshotOpenResult(resolveResult, retryCount);
            } else {
                String message = "Could not resolve snapshot conflicts";
                android.util.Log.e(TAG, message);
                showToast(message);
            }
        }

        // Fail, return null.
        return null;
    }

    /**
     * Returns whether the player was signed in at the time of the call, not whether the save
     * succeeded; the save runs in an AsyncTask and reports nothing back.
     */
    public static boolean saveSnapshot(final String saveName, final String saveData) {
        if (bNoGoogleVersion) {
            return false;
        }
        boolean connected = m_baseContext.gameHelper.isSignedIn();
        if (connected) {
            final AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task

                    = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

                @Override
                protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                    Snapshots.OpenSnapshotResult result = null;

                    try {
                        android.util.Log.i(TAG, "Opening snapshot: " + saveName);
                        // Opening with the create flag set makes a new snapshot when none has this
                        // name.
                        result = Games.Snapshots.open(m_baseContext.gameHelper.getApiClient(), saveName, true).await();

                        android.util.Log.i(TAG, "Processing snapshot result: " + result);
                        Snapshot toWrite = m_baseContext.processSnapshotOpenResult(result, 0);

                        if (toWrite != null) {

                            // getBytes uses the default charset, which on Android is UTF-8,
                            // matching the UTF-8 decoding in loadSnapshot.
                            toWrite.getSnapshotContents().writeBytes(saveData.getBytes());

                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setDescription("SaveData").build();

                            Games.Snapshots.commitAndClose(m_baseContext.gameHelper.getApiClient(), toWrite, metadataChange);
                        } else {
                            // When no writable snapshot could be obtained, every saved snapshot's
                            // metadata is loaded and the one whose unique name equals saveName is
                            // deleted, so the next save starts from a fresh snapshot.
                            android.util.Log.i(TAG, "Error saving to cloud, deleting");
                            SnapshotMetadataBuffer buf;
                            Snapshots.LoadSnapshotsResult loadResult = Games.Snapshots.load(m_baseContext.gameHelper.getApiClient(), true).await();
                            if (loadResult != null) {
                                android.util.Log.i(TAG, "Got load result");
                                buf = loadResult.getSnapshots();
                                for (int index = 0; index < buf.getCount(); index++) {
                                    SnapshotMetadata meta = buf.get(index);
                                    if (meta != null) {
                                        android.util.Log.i(TAG, "Meta " + index + " " + meta.getUniqueName());
                                        if (meta.getUniqueName().equals(saveName)) {
                                            // we found it
                                            Games.Snapshots.delete(m_baseContext.gameHelper.getApiClient(), meta).await();
                                        }
                                    }

                                }
                                // Closing the buffer releases the loaded metadata.
                                buf.close();
                            }
                        }

                    } catch (Exception e) {
                        android.util.Log.i(TAG, "Error saving to cloud: " + e);
                        result = null;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Snapshots.OpenSnapshotResult r) {

                }
            };

            // The task is started from the UI thread because AsyncTask.execute expects the main
            // thread on older platforms.
            m_baseContext.runOnUiThread(new Runnable() {
                public void run() {
                    task.execute();
                }
            }
            );
        }
        return connected;
    }

    /**
     * Any exception, such as gameHelper being null in the no-Google build, yields false.
     */
    public static boolean isSignedIn() {
        boolean result = false;
        try {
            result = m_baseContext.gameHelper.isSignedIn();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reports the helper's connecting state, not the signingIn field.
     */
    public static boolean isSigningIn() {
        boolean result = false;
        try {
            result = m_baseContext.gameHelper.isConnecting();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * span and collection are passed unchanged to the Games API; the rank and score reach native
     * code through the callback at callback_address, called on whatever thread delivers the
     * result.
     */
    public static void loadCurrentPlayerLeaderboardResult(String LeaderboardID,
                                                          int span, int collection, final long callback_address) {
        if (bNoGoogleVersion) {
            return;
        }
        try {
            PendingResult<Leaderboards.LoadPlayerScoreResult> res = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                    m_baseContext.gameHelper.getApiClient(), LeaderboardID, span, collection);
            res.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(Leaderboards.LoadPlayerScoreResult res) {
                    if (res != null) {
                        try {
                            // When getScore yields null the dereference throws inside the try and
                            // is swallowed, so the native side receives no callback for that
                            // request.
                            LeaderboardScore ss = res.getScore();
                            loadCurrentPlayerLeaderboardResultCallbackFinished(callback_address, ss.getRank(), ss.getRawScore(),
                                    ss.getDisplayRank(), ss.getDisplayScore(), ss.getScoreHolderDisplayName(), ss.getScoreTag());

                        } catch (Exception e) {

                        }
                    }

                }
            });

        } catch (Exception e) {
        }
    }

    private static native void loadSnapshotCallbackFinished
            (long callback_addr, String snapshotData);

    /**
     * Queues the load behind sign-in with performSignInAction(false); on STATUS_OK the contents
     * are decoded as UTF-8 and passed to the native callback from the background thread, while any
     * other status produces no callback.
     */
    public static void loadSnapshot(final String saveName, final long callback_address) {

        if (bNoGoogleVersion) {
            return;
        }
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                android.util.Log.i(TAG, "Opening snapshot " + saveName);
                try {
                    Snapshots.OpenSnapshotResult res = Games.Snapshots.open(m_baseContext.gameHelper.getApiClient(),
                            saveName, true).await();

                    int status = res.getStatus().getStatusCode();

                    android.util.Log.i(TAG, "Load Result status: " + status);
                    if (status == GamesStatusCodes.STATUS_OK) {
                        Snapshot snapshot = res.getSnapshot();

                        // readFully returns the whole snapshot body; the create flag on open means
                        // an unknown name yields a new empty snapshot.
                        String st = new String(snapshot.getSnapshotContents().readFully(), "UTF-8");

                        loadSnapshotCallbackFinished(callback_address, st);
                        showToast("Loaded from cloud");
                    }

                } catch (Exception e) {
                    showToast("Error loading from cloud: " + e);

                }
                return null;
            }

        };
        // If already signed in the task starts on the calling thread; otherwise it starts later
        // from the sign-in listener or onResume, both on the UI thread.
        m_baseContext.performSignInAction(false, new Runnable() {
            @Override
            public void run() {

                task.execute();
            }
        });
    }

    
    //Local member variables
    //Connection
    boolean signedIn = false;
    /**
     * Volatile because it is written from the UI thread, listeners and native calls.
     */
    volatile boolean signingIn = false;

    /**
     * FIFO queue of actions waiting for sign-in; onSignInSucceeded and onResume both drain it.
     */
    LinkedList<Runnable> m_signInActions = new LinkedList<Runnable>();
    /**
     * Single action saved by a user-initiated sign-in; a newer request replaces an older one that
     * has not run yet.
     */
    Runnable m_runIntent = null;

    /**
     * True while the app is left for an ad or the store, so onPause keeps WebView timers running;
     * onPause and onResume both reset it.
     */
    public boolean showingAd = false;

    public AudioManager audioManager = null;

    private static String TAG = "MyNativeActivity";

    public MyNativeActivity() {
        android.util.Log.v(TAG, "Creating MyNativeActivity");
    }

    /**
     * Posts to the UI thread, so background code such as doInBackground can call it.
     */
    public static void showToast(final String toast) {
        m_baseContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(m_baseContext, toast, Toast.LENGTH_SHORT).show();
            }
        }
        );
    }

    /**
     * Banner window; non-null while it is attached to the window manager.
     */
    LinearLayout mOverlay = null;
    /**
     * Cleared by showAdInterstitial before an interstitial is requested, which blocks further
     * requests until it is set true again.
     */
    public boolean bCanShowInterstitial = true;

    /**
     * When true, appResumed sends the task to the back once and clears it.
     */
    public boolean switchToBackOnResume = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the whole task to the back instead of finishing the activity.
     */
    public static void minimizeWindow() {
        m_baseContext.moveTaskToBack(true);
    }

    /**
     * Returns the default locale as text, for example "en_US".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    private static boolean m_bRateShown = false;
    Inventory mOwnedPurchases;
    /**
     * Returns true when the purchase flow was launched, not when the item was bought; the outcome
     * arrives in mPurchaseFinishedListener. Helper setup is asynchronous, so launching right after
     * creating it can throw, which rebuilds the helper and returns false.
     */
    public static boolean performInAppPurchase(final String type) {
        if (bNoGoogleVersion) {
            return false;
        }
        if (m_baseContext.mHelper == null) {
            m_baseContext.setupIABHelper();
        }
        // Kept so the purchase listener can label its analytics events with the item.
        m_baseContext.mCurrentPurchase = type;
        String payload = "";
        try {
            android.util.Log.d(TAG, "Launching purchase flow for " + type);
            m_baseContext.mHelper.launchPurchaseFlow(m_baseContext, type, IabHelper.ITEM_TYPE_INAPP, RC_REQUEST,
                    m_baseContext.mPurchaseFinishedListener, payload);
        } catch (Exception e) {
            m_baseContext.setupIABHelper();
            return false;
        }
        return true;
    }

    /**
     * Answers from the cached inventory: the empty Inventory set in onCreate, the last successful
     * inventory query, plus purchases made since; it returns false until the query has completed.
     */
    public static boolean hasInAppPurchase(final String type) {
        boolean result = false;
        if (bNoGoogleVersion) {
            return false;
        }
        try {

            if (m_baseContext.mOwnedPurchases != null) {
                result = m_baseContext.mOwnedPurchases.hasPurchase(type);
            }

        } catch (Exception e) {
            MyNativeActivity.showToast("Error hasIAB: " + e);
        }
        return result;
    }

    /**
     * Starts consumption only when the cached inventory holds the item and returns true once it is
     * posted; the cache entry is erased in the listener on the UI thread whatever the result says.
     */
    public static boolean consumeInAppPurchase(final String type) {
        if (bNoGoogleVersion) {
            return false;
        }
        if (m_baseContext.mHelper == null) {
            m_baseContext.setupIABHelper();
        }
        m_baseContext.mCurrentPurchase = type;
        try {

            // A null mOwnedPurchases or helper throws here, which rebuilds the helper and returns
            // false.
            if (m_baseContext.mOwnedPurchases.hasPurchase(type)) {
                android.util.Log.d(TAG, "Consuming IAP " + type);

                final IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        m_baseContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.util.Log.d(TAG, "onConsumeFinished " + result);
                                m_baseContext.mOwnedPurchases.erasePurchase(type);
                            }
                        });
                    }
                };

                m_baseContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_baseContext.mHelper.consumeAsync(m_baseContext.mOwnedPurchases.getPurchase(type), listener);
                    }
                });
                return true;
            }
        } catch (Exception e) {
            m_baseContext.setupIABHelper();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        android.util.Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper sees the result first; anything it does not claim goes to the
        // activity and then to gameHelper, which is null in the no-Google build.
        try {

            // Pass on the activity result to the helper for handling
            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                android.util.Log.d(TAG, "onActivityResult handled by IABUtil.");
            } else {
                // not handled by billing, so pass it to the activity and the game helper
                super.onActivityResult(requestCode, resultCode, data);
                if (gameHelper != null)
                    gameHelper.onActivityResult(requestCode, resultCode, data);

            }
        } catch (Exception e) {
            showToast("Error ActivityResult: " + e);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A null helper means it was replaced or failed setup, so the late result is ignored.
            if (mHelper == null) return;

            // A user cancel is only logged to analytics, while other failures also show an alert.
            if (result.isFailure()) {
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                    complain("Error purchasing: " + result);
                    MyNativeActivity.t.send(new HitBuilders.EventBuilder().setCategory("money").setAction("inapp-purchase-failed " + result).setLabel(mCurrentPurchase).build());
                } else {
                    // User cancelled
                    MyNativeActivity.t.send(new HitBuilders.EventBuilder().setCategory("money").setAction("inapp-purchase-cancelled").setLabel(mCurrentPurchase).build());
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            android.util.Log.d(TAG, "Purchase successful.");

            MyNativeActivity.t.send(new HitBuilders.EventBuilder().setCategory("money").setAction("inapp-purchase-success").setLabel(mCurrentPurchase).build());
            // The cached inventory is updated at once so hasInAppPurchase and consumeInAppPurchase
            // see the new item without another query.
            m_baseContext.mOwnedPurchases.addPurchase(purchase);
            // Buying "donation" clears bFreeVersion, so the next showAd removes the banner and
            // showAdInterstitial stops requesting interstitials.
            if (purchase.getSku().equals("donation")) {
                // bought the donation upgrade
                android.util.Log.d(TAG, "Purchase is donation. Congratulating user.");
                showToast("Thank you for the donation!");
                bFreeVersion = false;
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after a successful setup in setupIABHelper; a failed query leaves the cached
        // inventory as it was.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            android.util.Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            android.util.Log.d(TAG, "Query inventory was successful.");

       /*
        * Check for items we own. Notice that for each purchase, we check
        * the developer payload to see if it's correct! See
        * verifyDeveloperPayload().
        */

            // Has the user donated?
            m_baseContext.mOwnedPurchases = inventory;
            // The fresh inventory replaces the cache wholesale, and a donation purchase found
            // there clears bFreeVersion for this session.
            Purchase donationPurchase = inventory.getPurchase("donation");
            boolean isDonor = (donationPurchase != null && verifyDeveloperPayload(donationPurchase));
            android.util.Log.d(TAG, "User is " + (isDonor ? "DONOR" : "NOT DONOR"));
            if (isDonor) bFreeVersion = false;
            // Marks billing as ready; setupIABHelper sets this false again on each rebuild.
            mHandlerInited = true;

        }
    };

    // Time an interstitial was last allowed, used to keep them at least 60 seconds apart
    long interstitialShownLast = 0;

    /**
     * Returns true for the empty string, since the loop has nothing to reject; Character.isDigit
     * also accepts digits from non-Latin scripts.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    private static native boolean isAppInitialized();

    /**
     * Requests an interstitial only in the free build, when allowed, and more than 60000 ms after
     * interstitialShownLast; for example with the clock started at T, a call at T+30 s requests
     * nothing and one at T+61 s does.
     */
    public static boolean showAdInterstitial() {
        if (bFreeVersion) {
            if (m_baseContext.bCanShowInterstitial) {
                if (System.currentTimeMillis() - m_baseContext.interstitialShownLast > 60000) {
                    m_baseContext.bCanShowInterstitial = false;
                    m_baseContext.runOnUiThread(new Runnable() {
                        public void run() {
                            showDefaultInterstitial();
                        }
                    }
                    );

                    return true;
                }
            }
        }
        // Returns true in every path, so callers cannot tell whether an ad was requested.
        return true;
    }

    /**
     * The null check runs on the calling thread, while removal and clearing mOverlay happen on the
     * UI thread.
     */
    public void removeOverlay() {
        if (mOverlay != null) {
            m_baseContext.runOnUiThread(new Runnable() {
                public void run() {
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    wm.removeView(m_baseContext.mOverlay);
                    m_baseContext.mOverlay = null;
                }
            }
            );
        }
    }

    private AdView adView = null;

    /**
     * Adds a full-width banner window at the bottom of the screen; FLAG_NOT_FOCUSABLE with
     * FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the game. It is run on the UI
     * thread, where runOnUiThread runs at once, so removeOverlay takes the old banner away before
     * the new one is added.
     */
    public void createOverlay() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        removeOverlay();
        try {
            // Define layout params for banner ad
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            // Align params to bottom
            params.gravity = Gravity.BOTTOM;
            // Inflate layout for the ad
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated layout becomes the overlay window and holds the ad view.
            mOverlay = (LinearLayout) inflater.inflate(AppInfo.main_layout, null);

                wm.addView(mOverlay, params);
                adView = new AdView(this);
                adView.setAdListener(new BannerAdListener(this));

                // Each new banner picks one of two ad unit IDs with equal odds.
                Random r = new Random();
                if (r.nextInt(2) == 0) {
                    adView.setAdUnitId(AppInfo.bannerID);
                } else {
                    adView.setAdUnitId(AppInfo.bannerID2);
                }

                // A smart banner sizes itself to the screen width.
                adView.setAdSize(AdSize.SMART_BANNER);
                // Show AdMob ad
                mOverlay.addView(adView, params);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();

                adView.loadAd(adRequest);
        } catch (Exception e) {
            android.util.Log.i(TAG, "Error showing ad: " + e);
        }

    }

    /**
     * Called repeatedly by the game; always returns true.
     */
    public static boolean showAd() {
        // The first call records a successful launch in analytics.
        if (firstAd) {
            firstAd = false;
            MyNativeActivity.sendAnalyticsEvent("", "Launch", "Success", m_baseContext.getPackageName());
        }

        // The rating prompt is handled at most once per process, and only in the Google build.
        if (!m_bRateShown && !bNoGoogleVersion) {
            m_bRateShown = true;
            m_baseContext.runOnUiThread(new Runnable() {
                public void run() {
                    AppRater.app_launched(AppInfo.appName, m_baseContext);
                }
            });
        }
        if (bFreeVersion) {
            // Height is 0 both with no overlay and with one not yet laid out, so calls before
            // layout can rebuild the banner; createOverlay removes the previous one first.
            if (getOverlayHeight() == 0) {
                m_baseContext.runOnUiThread(new Runnable() {
                    public void run() {
                        m_baseContext.createOverlay();
                    }
                }
                );
            }
        } else {
            // Paid or donor builds take any banner away.
            m_baseContext.removeOverlay();
        }

        return true;
    }

    /**
     * Returns the banner's pixel height, or 0 when there is no overlay.
     */
    public static int getOverlayHeight() {

        return m_baseContext.mOverlay != null ? m_baseContext.mOverlay.getHeight() : 0;
    }

    /**
     * Rebuilds the billing helper and starts the game helper's connection on every call; returns
     * true whenever this is not the no-Google build.
     */
    public static boolean connectToGooglePlay() {
        if (bNoGoogleVersion) {
            return false;
        }
        m_baseContext.signingIn = true;
        m_baseContext.setupIABHelper();
        m_baseContext.gameHelper.onStart(m_baseContext);
        return true;
    }

    public static boolean isConnectedToFacebook() {
        return false;
    }

    /**
     * With signIn true the runner becomes m_runIntent and a user-initiated sign-in starts on the
     * UI thread; it runs after success or on the next onResume. With signIn false it runs at once
     * on the calling thread when signed in, or else waits in m_signInActions.
     */
    void performSignInAction(boolean signIn, Runnable runner) {
        android.util.Log.d(TAG, "Signing in to google play");

        // Start sign-in and keep the action to run afterwards
        if (signIn) {
            m_runIntent = runner;
            signingIn = true;
            m_baseContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_baseContext.gameHelper.beginUserInitiatedSignIn();
                }
            }
            );
        } else {
            // Run now if already signed in, otherwise queue until sign-in succeeds

            if (m_baseContext.gameHelper.isSignedIn())
                runner.run();
            else
                m_signInActions.add(runner);
        }
    }


    /**
     * Each call goes through a user-initiated sign-in, which then opens the leaderboard screen.
     */
    public static void googlePlayShowLeaderboard(final String LeaderboardID) {
        if (bNoGoogleVersion) {
            return;
        }
        android.util.Log.d(TAG, "In googlePlayShowLeaderboard, ID is " + LeaderboardID);
        m_baseContext.performSignInAction(true, new Runnable() {
            @Override
            public void run() {
                try {
                    m_baseContext.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_baseContext.gameHelper.getApiClient(), LeaderboardID), REQUEST_LEADERBOARDS);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * The value is parsed in base 10, so "1500" submits 1500; text that is not a number throws and
     * is swallowed after the analytics event has already been sent.
     */
    public static void googlePlaySubmitLeaderboardScore(final String LeaderboardID, final String Value, final String tag) {
        if (bNoGoogleVersion) {
            return;
        }
        m_baseContext.performSignInAction(false, new Runnable() {
            @Override
            public void run() {
                try {
                    MyNativeActivity.sendAnalyticsEvent("", "Leaderboards", m_baseContext.getPackageName(), Value);
                    android.util.Log.d(TAG, "In googlePlaySubmitLeaderboardScore, ID is " + LeaderboardID + ", value is " + Value + ", tag " + tag);

                    if (m_baseContext.gameHelper.isSignedIn()) {
                        // Re-checks sign-in because onResume can run queued actions while signed
                        // out.
                        Games.Leaderboards.submitScore(m_baseContext.gameHelper.getApiClient(), LeaderboardID, Long.parseLong(Value, 10), tag);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public static void googlePlayShowAchievements() {
        if (bNoGoogleVersion) {
            return;
        }
        android.util.Log.d(TAG, "In googlePlayShowAchievements");
        m_baseContext.performSignInAction(true, new Runnable() {
            @Override
            public void run() {
                try {
                    m_baseContext.startActivityForResult(Games.Achievements.getAchievementsIntent(m_baseContext.gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A value of 0 unlocks the achievement; any other value increments it by that many steps, so
     * "3" adds 3.
     */
    public static void googlePlayWriteAchievement(final String AchievementID, final String Value) {
        if (bNoGoogleVersion) {
            return;
        }
        m_baseContext.performSignInAction(false, new Runnable() {
            @Override
            public void run() {
                try {
                    int Val = Integer.parseInt(Value, 10);
                    if (m_baseContext.gameHelper.isSignedIn()) {
                        if (Val == 0) {
                            Games.Achievements.unlock(m_baseContext.gameHelper.getApiClient(), AchievementID);
                        } else {
                            Games.Achievements.increment(m_baseContext.gameHelper.getApiClient(), AchievementID, Val);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        );
    }

    /**
     * Replaces mHelper on every call; setup and the inventory query that follows are asynchronous
     * and report through the listeners above.
     */
    void setupIABHelper() {

        try {
            mHandlerInited = false;
            // Create the helper, passing it our context and the public key to verify signatures with
            android.util.Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(this, AppInfo.BASE64_PUBLIC_KEY);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            android.util.Log.d(TAG, "Starting setup.");

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    android.util.Log.d(TAG, "Setup finished.");

                    // A failed setup leaves mHelper null, so the next purchase call or onResume
                    // builds a new one.
                    if (!result.isSuccess()) {
                        mHelper = null;
                        // Oh noes, there was a problem.
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    android.util.Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (Exception e) {
                        showToast("Error: " + e);

                    }
                }
            }
            );
        } catch (Exception e) {

        }
    }

    /**
     * Logs the message and shows it in an alert.
     */
    void complain(String message) {
        android.util.Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }


    /**
     * Builds a dialog, so it must be called on the UI thread.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        android.util.Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;


    }


    /**
     * Only requests an ad load on the UI thread; nothing here calls show on the interstitial.
     */
    public static void showDefaultInterstitial() {
        m_baseContext.runOnUiThread(new Runnable() {
            public void run() {
                m_baseContext.interstitial.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private static native void loadCurrentPlayerLeaderboardResultCallbackFinished
            (long callback_addr, long rank, long rawScore, String displayRank, String displayScore, String holderDisplayName, String scoreTag);

    public InterstitialAd interstitial;

    /**
     * Reads in 1024-byte chunks and asks native code after each chunk whether to stop;
     * cancellation returns the bytes read so far. fileLength is -1 when the server gives no
     * length, and is passed to downloadProgress as is.
     */
    private static byte[] readFully(InputStream inputStream, final int fileLength, final long progress_address,
                                    long cancel_address) throws IOException {
        int totalRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int length = inputStream.read(buffer);
            if (length != -1) {
                baos.write(buffer, 0, length);
                totalRead += length;
                final int tempRead = totalRead;
                boolean cancelled = downloadCancelled(cancel_address);
                if (!cancelled) {
                    m_baseContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress(progress_address, tempRead, fileLength);
                        }
                    });
                    // Progress carries the running total, for example 1024 and then 2048 for two
                    // full chunks.
                    continue;
                }
            }
            // End of stream or cancelled: return what was read so far
            return baos.toByteArray();
        }
    }

    /**
     * Runs on a new thread; a successful body goes to native code on the UI thread.
     */
    public static void downloadUrl(final String urlString, final long callback_address, final long progress_address,
                                   final long cancel_address) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Times are in milliseconds: 15 seconds to connect and 10 seconds between
                    // reads.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    int fileLength = conn.getContentLength();
                    InputStream stream = conn.getInputStream();
                    final byte[] data = readFully(stream, fileLength, progress_address, cancel_address);
                    m_baseContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadUrlFinished(callback_address, data);
                        }
                    });
                } catch (Exception e) {
                    // On any error the callback gets an empty array straight from the worker
                    // thread, so an empty body and a failure look the same to native code.
                    downloadUrlFinished(callback_address, new byte[0]);
                }
            }
        });
        thread.start();
    }

    /**
     * Rebuilds billing if needed, runs pending sign-in actions, then resumes WebView timers and
     * hides the system bars again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (m_baseContext.mHelper == null) {
            m_baseContext.setupIABHelper();
        }
        // onResume is on the UI thread, so this runs at once; it drains m_runIntent and the queue
        // whether or not the player is signed in.
        m_baseContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_runIntent != null) {
                    m_runIntent.run();
                }
                m_runIntent = null;
                while (m_signInActions.size() > 0) {
                    m_signInActions.remove().run();
                }
            }
        });
        appResumed();
        // resumeTimers acts on every WebView in the process, undoing the pause from onPause.
        new WebView(this).resumeTimers();
        showingAd = false;
        hideToolbar();
    }

    /**
     * API 11 to 13 dims the bars, 14 to 18 also hides the status bar, and 19 and later use sticky
     * immersive mode; older versions are left unchanged.
     */
    void hideToolbar() {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
        }
    }

    /**
     * WebView timers are paused process-wide unless the app is being left for an ad or the store.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!showingAd) {
            WebView wv = new WebView(this);
            wv.pauseTimers();
        }
        showingAd = false;
    }


    /**
     * Stores the current time in milliseconds under "lastRun"; commit writes synchronously.
     */
    public void recordRunTime() {
        this.editor.putLong("lastRun", System.currentTimeMillis());
        this.editor.commit();

    }

    /**
     * Enabling also refreshes "lastRun" along with setting "enabled".
     */
    public void enableNotification(View v) {
        this.editor.putLong("lastRun", System.currentTimeMillis());
        this.editor.putBoolean("enabled", true);
        this.editor.commit();
        android.util.Log.v(TAG, "Notifications enabled");
    }

    /**
     * Clears "enabled" and leaves "lastRun" as it was.
     */
    public void disableNotification(View v) {
        this.editor.putBoolean("enabled", false);
        this.editor.commit();
        android.util.Log.v(TAG, "Notifications disabled");

    }

    /**
     * Called from onResume; sends the task back once when switchToBackOnResume was set.
     */
    public void appResumed() {
        if (switchToBackOnResume) {
            switchToBackOnResume = false;
            moveTaskToBack(true);

        }
    }

    /**
     * Native query polled by readFully after each chunk; true stops the download.
     */
    private static native boolean downloadCancelled(long callback_addr);

    private static native void downloadProgress(long callback_addr, long bytesRead, long totalLength);

    private static native void downloadUrlFinished(long callback_addr, byte[] data);

    public PackageChecker checker = new PackageChecker();

    private Handler mHandler;

    /**
     * False while the billing helper is being set up, true after a successful inventory query.
     */
    private boolean mHandlerInited = false;

    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Name of the private preferences file opened in onCreate.
     */
    public static final String PREFS = "PrefsFile";

    // The helper object
    IabHelper mHelper;

    // The item we are purchasing.
    String mCurrentPurchase;

}
