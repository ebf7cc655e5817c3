/*
 * Drives ObviliaSupportModule as JS would, through a ReactHost that has already resumed an
 * activity, and reads the results back from Robolectric's shadows of the window,
 * NotificationManager, PowerManager and PackageManager. JUnit makes a new instance for each test,
 * so the field initializers give every test its own host, activity and module. Promise-based calls
 * settle a CompletableFuture through ReactHost.promise, and events sent to JS collect in
 * host.events, which the teardown test counts.
 */
package app.obvilia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class ObviliaSupportModuleTest {

    /**
     * The ReactHost constructor calls onHostResume with its activity, so the module sees an
     * attached activity until a test calls onHostDestroy.
     */
    private final ReactHost host = new ReactHost();
    private final View decorView = host.activity.getWindow().getDecorView();
    private final NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);

    /**
     * Robolectric keeps the Intent each PendingIntent was built from; its data string is the deep
     * link that the notification or button opens.
     */
    private static String link(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getDataString();
    }

    @Test
    public void splashScreenHidesBehindGreyAndShowsTheFirstOriginalAgain() {
        Drawable original = new ColorDrawable(Color.BLUE);
        decorView.setBackground(original);

        // Showing before any hide leaves the current background alone.
        host.module.showSplashScreen();
        assertSame(original, decorView.getBackground());

        // Hide swaps in a flat #f2f2f2 drawable and remembers what it replaced.
        host.module.hideSplashScreen();
        assertEquals(Color.parseColor("#f2f2f2"), ((ColorDrawable) decorView.getBackground()).getColor());
        // A second hide must not take the grey for the original, so the following show still
        // restores the very blue drawable, which assertSame checks by identity.
        host.module.hideSplashScreen();
        host.module.showSplashScreen();
        assertSame(original, decorView.getBackground());
    }

    @Test
    public void navigationBarColorTogglesTheLightFlagAndKeepsTheOthers() {
        // The light status bar flag is set first to prove that only the navigation bar bit
        // changes.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // With false the module sets SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR and with true it clears
        // it, leaving the status bar bit as it was in both cases.
        host.module.setNavigationBarColor("#123456", false);
        assertEquals(Color.parseColor("#123456"), host.activity.getWindow().getNavigationBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, decorView.getSystemUiVisibility());

        host.module.setNavigationBarColor("#ffffff", true);
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decorView.getSystemUiVisibility());
    }

    @Test
    public void notificationChannelsTakeTheirImportanceOnlyWhileAnActivityIsAttached() {
        String[] names = {"min", "low", "default", "high", "urgent"};
        // Paired with names by index, so both arrays must keep the same length and order.
        int[] importances = {NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_LOW,
                NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_NONE};
        for (int i = 0; i < names.length; i++) {
            host.module.createNotificationChannel(names[i], "Channel " + names[i], names[i]);
            assertEquals(importances[i], notificationManager.getNotificationChannel(names[i]).getImportance());
        }

        // Once the activity is detached, createNotificationChannel creates nothing, so the lookup
        // below finds no channel.
        host.context.onHostDestroy();
        host.module.createNotificationChannel("detached", "Detached", "high");
        assertNull(notificationManager.getNotificationChannel("detached"));
    }

    @Test
    public void vetCallAlarmPostsACallThenATicketNotification() {
        JavaOnlyMap alarm = JavaOnlyMap.of("alarm", "vet_call", "status", "initiated", "supportTicketID", "T7",
                "vetCallID", "C9", "notificationTitle", "Vet calling", "notificationText", "Your vet is calling",
                "notificationAcceptButton", "Accept", "notificationAcceptWithoutCameraButton", "Audio only");
        // An initiated alarm posts the call notification under the id "C9".hashCode(), derived
        // from vetCallID, so later alarms for the same call replace it.
        host.module.handleAlarmNotification(alarm);

        // With the screen still interactive, the first alarm takes no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        Notification call = shadowOf(notificationManager).getNotification("C9".hashCode());
        assertEquals("vetCallAlarms", call.getChannelId());
        assertEquals(app.obvilia.R.drawable.ic_stat_notify_default, call.getSmallIcon().getResId());
        assertEquals("Vet calling", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your vet is calling", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, call.category);
        // The body opens the ticket, while the two buttons accept the call with the camera on or
        // off; each link carries the call and ticket IDs as query parameters.
        assertEquals("app.obvilia.vetcall://ticket?ticket=T7", link(call.contentIntent));
        assertEquals("Accept", call.actions[0].title);
        assertEquals("app.obvilia.vetcall://accept?camera=on&call=C9&ticket=T7", link(call.actions[0].actionIntent));
        assertEquals("Audio only", call.actions[1].title);
        assertEquals("app.obvilia.vetcall://accept?camera=off&call=C9&ticket=T7", link(call.actions[1].actionIntent));

        // Turning the screen off makes the next alarm wake the device, so its wake lock must be
        // held.
        shadowOf(host.application.getSystemService(PowerManager.class)).setIsInteractive(false);
        alarm.putString("status", "cancelled");
        host.module.handleAlarmNotification(alarm);

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The cancelled status replaces the call under the same id rather than adding a second
        // notification, and it drops the buttons.
        assertEquals(1, shadowOf(notificationManager).size());
        Notification ticket = shadowOf(notificationManager).getNotification("C9".hashCode());
        assertEquals("vetCallAlarms", ticket.getChannelId());
        assertNull(ticket.actions);
        assertEquals("app.obvilia.vetcall://ticket?ticket=T7", link(ticket.contentIntent));
    }

    /**
     * The proxy Promise completes the future with the method name and then its arguments, so index
     * 0 must be "resolve" and index 1 is the boolean answer; get() blocks until the module settles
     * it.
     */
    private Object installedAndEnabled(String packageName) throws Exception {
        CompletableFuture<List<Object>> result = new CompletableFuture<>();
        host.module.isAndroidPackageInstalledAndEnabled(packageName, ReactHost.promise(result));
        assertEquals("resolve", result.get().get(0));
        return result.get().get(1);
    }

    @Test
    public void packageCountsOnlyWhenInstalledAndEnabled() throws Exception {
        // Both packages are installed and only their enabled flag tells them apart;
        // com.example.missing is never installed.
        for (String packageName : new String[] {"com.example.enabled", "com.example.disabled"}) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageName;
            packageInfo.applicationInfo.enabled = packageName.endsWith(".enabled");
            shadowOf(host.application.getPackageManager()).installPackage(packageInfo);
        }

        assertEquals(true, installedAndEnabled("com.example.enabled"));
        assertEquals(false, installedAndEnabled("com.example.disabled"));
        assertEquals(false, installedAndEnabled("com.example.missing"));
    }

    @Test
    public void randomBytesAreBase64OnOneLineAndDiffer() {
        // 100 bytes encode to 136 Base64 characters (34 groups of 4, the last one padded), which
        // must arrive without line breaks and decode back to exactly 100 bytes.
        String bytes = host.module.getRandomBytes(100);

        assertFalse(bytes.contains("\n"));
        assertEquals(100, Base64.getDecoder().decode(bytes).length);
        assertNotEquals(bytes, host.module.getRandomBytes(100));
    }

    @Test
    public void teardownUnregistersTheCompressionReceiverUntilTheNextCompression() throws Exception {
        // The source does not exist, so each compression ends after a single event.
        String missing = host.application.getCacheDir() + "/missing.mp4";
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.application);
        // If the receiver were still registered, this finished broadcast would add an event for
        // the stale listener, so the event count shows whether teardown unregistered it.
        Intent finished = new Intent(VideoProcessor.ACTION_COMPRESS_FINISHED).putExtra("eventListenerID", "stale");

        // The host's teardown, then the bridge's: each leaves JS deaf until the next compressVideo.
        Runnable[] teardowns = {host.context::onHostDestroy, host.module::invalidate};
        for (int i = 0; i < teardowns.length; i++) {
            // Events accumulate across rounds, so the expected count is 1 after the first round
            // and 2 after the second.
            int eventsBefore = i + 1;
            // Each compressVideo registers the receiver again, which is what lets the second
            // teardown be tested after the first one.
            host.module.compressVideo(missing, 0, 1, false, missing + ".out", ReactHost.NOTIFICATION_DATA, "teardown" + i);
            host.runUntil(() -> host.events.size() == eventsBefore);
            teardowns[i].run();
            broadcasts.sendBroadcast(finished);
            // LocalBroadcastManager delivers sendBroadcast on the main looper, so the looper must
            // idle before the count means anything.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(eventsBefore, host.events.size());
        }
    }
}
