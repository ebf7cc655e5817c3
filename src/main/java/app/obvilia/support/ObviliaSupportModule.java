/*
 * Serves as the native module that JavaScript reaches as ObviliaSupport: it swaps the window
 * background for splash handling, tints the navigation bar, runs video frame and compression work
 * through VideoProcessor, creates notification channels, posts call alarm notifications, checks
 * installed packages and returns random bytes. Two fields are shared state across calls: the saved
 * window background links hideSplashScreen to showSplashScreen, and the lazily registered
 * broadcast receiver turns compression broadcasts into "compressVideo" events for JavaScript. The
 * module registers itself for host lifecycle callbacks so that cleanup() unregisters that receiver
 * when the host activity or the React instance is destroyed.
 */
package app.obvilia.support;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.security.SecureRandom;

public class ObviliaSupportModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    /**
     * Created on the first compressVideo call and reused by every later call; cleanup() sets it
     * back to null, so the next compressVideo registers a fresh receiver.
     */
    private BroadcastReceiver videoProcessorBroadcastReceiver;
    private final ReactApplicationContext reactContext;
    /**
     * Stays null until hideSplashScreen first runs, so showSplashScreen does nothing before that;
     * once set, it keeps the first background the decor view had.
     */
    private Drawable originalActivityWindowBackgroundDrawable;

    public ObviliaSupportModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        // These registrations are what route onHostDestroy to cleanup(); the ActivityEventListener
        // callbacks below have empty bodies and exist only to satisfy the interface.
        this.reactContext.addLifecycleEventListener(this);
        this.reactContext.addActivityEventListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @ReactMethod
    public void showSplashScreen() {
        if (this.originalActivityWindowBackgroundDrawable != null) {
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                // Window and view changes must happen on the activity's UI thread, and React
                // methods are not called on it, so the restore is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().getDecorView().setBackground(ObviliaSupportModule.this.originalActivityWindowBackgroundDrawable);
                    }
                });
            }
        }
    }

    @ReactMethod
    public void hideSplashScreen() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Capturing only while the field is null keeps the real original; without the
                    // check, a second hide would save the grey ColorDrawable set on the next line
                    // and showSplashScreen could never restore the first background.
                    if (ObviliaSupportModule.this.originalActivityWindowBackgroundDrawable == null) {
                        ObviliaSupportModule.this.originalActivityWindowBackgroundDrawable =
                                activity.getWindow().getDecorView().getBackground();
                    }
                    activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#f2f2f2"));
                }
            });
        }
    }

    @ReactMethod
    public void setNavigationBarColor(final String color, final boolean lightContent) {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The light navigation bar flag needs API 26. With lightContent true the flag
                    // is cleared so the bar icons are drawn light, and with false it is set for
                    // dark icons; other visibility bits are kept by the mask and OR. Below API 26
                    // the requested color is ignored and the bar is set to black.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.getWindow().setNavigationBarColor(Color.parseColor(color));
                        if (lightContent) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                        } else {
                            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                        }
                    } else {
                        activity.getWindow().setNavigationBarColor(Color.BLACK);
                    }
                }
            });
        }
    }

    @ReactMethod
    public void setAudioVideoPlayback(boolean playback) {
    }

    @ReactMethod
    public void getVideoFrameAtTime(final String videoPath, final float time, final int maxWidth, final int maxHeight, final Promise promise) {
        // Frame extraction runs on a new thread so the bridge call returns at once; the promise
        // resolves with whatever string VideoProcessor returns, and any exception rejects it with
        // code E_UNKNOWN and the exception's message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String base64Image = VideoProcessor.getVideoFrameAtTime(videoPath, time, maxWidth, maxHeight);
                    promise.resolve(base64Image);

                } catch (Exception e) {
                    promise.reject("E_UNKNOWN", e.getMessage(), e);
                }
            }
        }).start();
    }

    @ReactMethod
    public void compressVideo(final String videoPath, final float startTime, final float endTime, final boolean highQuality, final String outputPath, final ReadableMap notificationData, final String eventListenerID) {
        // One receiver serves all compressions; LocalBroadcastManager delivers only broadcasts
        // sent within this process.
        if (videoProcessorBroadcastReceiver == null) {
            videoProcessorBroadcastReceiver = new BroadcastReceiver() {

                // Every event goes out under the single JS event name "compressVideo", so the
                // JavaScript side tells compressions apart by listenerID. For example, a progress
                // intent with progress 0.5 and eventListenerID "a" becomes {eventName: "progress",
                // listenerID: "a", data: {progress: 0.5}}.
                private void emitEvent(String eventName, @Nullable ReadableMap data, @Nullable String listenerID) {
                    WritableMap emitData = Arguments.createMap();
                    emitData.putString("eventName", eventName);
                    emitData.putString("listenerID", listenerID);
                    emitData.putMap("data", data);

                    ObviliaSupportModule.this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("compressVideo", emitData);
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    String listenerID = intent.getStringExtra("eventListenerID");
                    WritableMap data = Arguments.createMap();

                    switch (intent.getAction()) {
                        case "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_STARTED":
                            // Missing width or height extras fall back to 0, and a missing frame
                            // extra is passed on as null.
                            data.putInt("width", intent.getIntExtra("width", 0));
                            data.putInt("height", intent.getIntExtra("height", 0));
                            data.putString("frame", intent.getStringExtra("base64Frame"));
                            emitEvent("started", data, listenerID);
                            break;
                        case "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_PROGRESS":
                            // WritableMap has no float setter, so the float extra is widened to
                            // double; a missing extra reports 0.
                            data.putDouble("progress", intent.getFloatExtra("progress", 0));
                            emitEvent("progress", data, listenerID);
                            break;
                        case "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_FINISHED":
                            emitEvent("finished", data, listenerID);
                            break;
                        case "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_IGNORED":
                            emitEvent("ignored", data, listenerID);
                            break;
                        case "app.obvilia.support.VideoProcessor.ACTION_COMPRESS_ERROR":
                            data.putString("error", intent.getStringExtra("error"));
                            emitEvent("error", data, listenerID);
                            break;
                    }
                }
            };

            // This filter must list the same action strings as the switch above: an action present
            // only in the switch is never delivered, and one present only here is received and
            // silently dropped.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("app.obvilia.support.VideoProcessor.ACTION_COMPRESS_STARTED");
            intentFilter.addAction("app.obvilia.support.VideoProcessor.ACTION_COMPRESS_PROGRESS");
            intentFilter.addAction("app.obvilia.support.VideoProcessor.ACTION_COMPRESS_FINISHED");
            intentFilter.addAction("app.obvilia.support.VideoProcessor.ACTION_COMPRESS_IGNORED");
            intentFilter.addAction("app.obvilia.support.VideoProcessor.ACTION_COMPRESS_ERROR");

            LocalBroadcastManager.getInstance(this.reactContext).registerReceiver(videoProcessorBroadcastReceiver, intentFilter);
        }

        // Compression runs on its own thread and compressVideo returns nothing, so JavaScript
        // learns of start, progress, finish, skip or error only through the emitted events.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The intermediate file sits at a fixed path under the cache directory,
                // <cacheDir>/media/video_intermediate.mp4, the same path for every call.
                String intermediatePath = ObviliaSupportModule.this.reactContext.getCacheDir().getAbsolutePath() + "/media/video_intermediate.mp4";

                // notificationData must supply channelID, progressTitle and errorTitle; they are
                // read on the worker thread and handed to VideoProcessor along with the listener
                // ID that tags the events.
                String channelID = notificationData.getString("channelID");
                String notificationTitle = notificationData.getString("progressTitle");
                String errorTitle = notificationData.getString("errorTitle");

                VideoProcessor.compressVideo(ObviliaSupportModule.this.reactContext, videoPath, startTime, endTime,
                        highQuality, intermediatePath, outputPath, channelID, notificationTitle, errorTitle, eventListenerID);
            }
        }).start();
    }

    @ReactMethod
    public void createNotificationChannel(final String channelID, final String name, final String importance) {
        // Create the notification channel (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importanceKey = NotificationManager.IMPORTANCE_DEFAULT;
            // "min", "low", "default" and "high" map to the matching importance levels; any other
            // string falls to IMPORTANCE_NONE, so a misspelled level yields a channel that shows
            // nothing. Below API 26 the whole method does nothing.
            switch (importance) {
                case "min":
                    importanceKey = NotificationManager.IMPORTANCE_MIN;
                    break;
                case "low":
                    importanceKey = NotificationManager.IMPORTANCE_LOW;
                    break;
                case "default":
                    importanceKey = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "high":
                    importanceKey = NotificationManager.IMPORTANCE_HIGH;
                    break;
                default:
                    importanceKey = NotificationManager.IMPORTANCE_NONE;
                    break;
            }

            NotificationChannel channel = new NotificationChannel(channelID, name, importanceKey);

            // The channel is created through the current activity's system service, so with no
            // current activity the call returns without creating it and without reporting that.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                NotificationManager notificationManager =
                        activity.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    @ReactMethod
    public void handleAlarmNotification(final ReadableMap notificationData) {
        PowerManager powerManager = (PowerManager)this.reactContext.getSystemService(Context.POWER_SERVICE);
        // When the screen is off, a dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it on;
        // acquire(3000) releases it by timeout after 3 seconds, which is why no explicit release
        // follows.
        if (!powerManager.isInteractive()) { // if screen is not already on, turn it on (get wake lock)
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "app.obvilia:wakeup");
            wl.acquire(3000);
        }

        String alarmType = notificationData.getString("alarm");
        // Only the "vet_call" alarm type is handled; any other value falls through the switch and
        // posts nothing, although the wake lock above may already have lit the screen.
        switch (alarmType) {
            case "vet_call": {
                // Status "initiated" builds an incoming-call notification with two accept actions;
                // every other status posts a plain notification that only opens the ticket.
                if (notificationData.getString("status").equals("initiated")) { // initiated
                    Intent goToRequestIntent = new Intent();
                    goToRequestIntent.setAction(Intent.ACTION_VIEW);
                    // The deep link URIs are built by plain concatenation, so IDs are inserted
                    // into the query string exactly as received.
                    goToRequestIntent.setData(Uri.parse("app.obvilia.vetcall://ticket?ticket="+notificationData.getString("supportTicketID")));

                    Intent accecptCallWithCameraIntent = new Intent();
                    accecptCallWithCameraIntent.setAction(Intent.ACTION_VIEW);
                    accecptCallWithCameraIntent.setData(Uri.parse("app.obvilia.vetcall://accept?camera=on&call="+notificationData.getString("vetCallID")+"&ticket="+notificationData.getString("supportTicketID")));

                    Intent accecptCallWithoutCameraIntent = new Intent();
                    accecptCallWithoutCameraIntent.setAction(Intent.ACTION_VIEW);
                    accecptCallWithoutCameraIntent.setData(Uri.parse("app.obvilia.vetcall://accept?camera=off&call="+notificationData.getString("vetCallID")+"&ticket="+notificationData.getString("supportTicketID")));

                    // On API 26 and above the notification appears only if a channel with ID
                    // "vetCallAlarms" exists, for example one made through
                    // createNotificationChannel. The call notification is removed after 4000 ms.
                    // All three pending intents use request code 0, but their intents differ in
                    // data URI, so Android treats them as distinct and they do not overwrite one
                    // another.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.reactContext, "vetCallAlarms")
                            .setSmallIcon(app.obvilia.R.drawable.ic_stat_notify_default)
                            .setContentTitle(notificationData.getString("notificationTitle"))
                            .setContentText(notificationData.getString("notificationText"))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)     // Automatically dismiss the notification when it is touched
                            .setTimeoutAfter(4000)
                            .setContentIntent(PendingIntent.getActivity(this.reactContext, 0, goToRequestIntent, PendingIntent.FLAG_ONE_SHOT))
                            .addAction(0, notificationData.getString("notificationAcceptButton"), PendingIntent.getActivity(this.reactContext, 0, accecptCallWithCameraIntent, PendingIntent.FLAG_ONE_SHOT))
                            .addAction(0, notificationData.getString("notificationAcceptWithoutCameraButton"), PendingIntent.getActivity(this.reactContext, 0, accecptCallWithoutCameraIntent, PendingIntent.FLAG_ONE_SHOT));

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.reactContext);
                    // The notification ID is the hash of vetCallID, so a later notification for
                    // the same call, such as the non-initiated branch below, replaces the ringing
                    // one instead of stacking beside it.
                    notificationManager.notify(notificationData.getString("vetCallID").hashCode(), builder.build());
                } else { // other than "initiated"
                    Intent goToRequestIntent = new Intent();
                    goToRequestIntent.setAction(Intent.ACTION_VIEW);
                    goToRequestIntent.setData(Uri.parse("app.obvilia.vetcall://ticket?ticket="+notificationData.getString("supportTicketID")));

                    // This notification lasts up to 24*60*60*1000 = 86,400,000 ms, one day, and
                    // setOnlyAlertOnce keeps a re-post under the same ID from sounding again.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.reactContext, "vetCallAlarms")
                            .setSmallIcon(app.obvilia.R.drawable.ic_stat_notify_default)
                            .setContentTitle(notificationData.getString("notificationTitle"))
                            .setContentText(notificationData.getString("notificationText"))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true)     // Automatically dismiss the notification when it is touched
                            .setTimeoutAfter(24*60*60*1000)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(PendingIntent.getActivity(this.reactContext, 0, goToRequestIntent, PendingIntent.FLAG_ONE_SHOT));

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.reactContext);
                    notificationManager.notify(notificationData.getString("vetCallID").hashCode(), builder.build());
                }
                break;
            }
        }
    }

    @ReactMethod
    public void isAndroidPackageInstalledAndEnabled(final String packageName, final Promise promise) {
        // Resolves true only when the package is installed and its application is enabled; an
        // uninstalled package resolves false rather than rejecting, so the promise is never
        // rejected here.
        PackageManager pm = reactContext.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            promise.resolve(appInfo.enabled);

        } catch (PackageManager.NameNotFoundException e) {
            promise.resolve(false);
        }
    }

    /**
     * Runs synchronously on the JavaScript thread and returns the Base64 text without line breaks,
     * so 16 bytes come back as ceil(16/3)*4 = 24 characters; a negative count throws when the
     * array is allocated.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getRandomBytes(final int numberOfBytes) {
        final SecureRandom ranGen = new SecureRandom();
        final byte[] aesKey = new byte[numberOfBytes];
        ranGen.nextBytes(aesKey);

        return Base64.encodeToString(aesKey, Base64.NO_WRAP);
    }

    /**
     * Safe to run more than once: the null check makes a second call do nothing, and nulling the
     * field lets a later compressVideo register a new receiver.
     */
    private void cleanup() {
        if (videoProcessorBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this.reactContext).unregisterReceiver(videoProcessorBroadcastReceiver);
            videoProcessorBroadcastReceiver = null;
        }
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
        cleanup();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Both this and onHostDestroy call cleanup(), whichever comes first unregisters the
        // receiver and the other finds it null.
        cleanup();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so changing it breaks every caller on
        // that side.
        return "ObviliaSupport";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
