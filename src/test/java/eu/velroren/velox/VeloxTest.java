/*
 * Robolectric tests that drive the whole recording flow: clicks in MainActivity, simulated GPS
 * fixes through the shadow location manager, and RecordingService's notification, task removal and
 * refused starts. The fields share the application's location and notification managers, and fine
 * location is granted before each test so start can register for GPS.
 */
package eu.velroren.velox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VeloxTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    { shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION"); }

    @Test public void recordPauseFinish() {
        ViewGroup buttons = Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content);
        // The content view's first child is the LinearLayout, whose children are Record, Pause and
        // Finish in that order.
        buttons = (ViewGroup) buttons.getChildAt(0);
        buttons.getChildAt(0).performClick();
        assertEquals("recording", shadowOf(app).getNextStartedService().getStringExtra("state"));
        assertEquals(1, routeAfterAFix());
        buttons.getChildAt(1).performClick();
        assertEquals("paused", shadowOf(app).getNextStartedService().getStringExtra("state"));
        // After Pause the new fix is dropped, so the route still holds only the one fix taken
        // while recording.
        assertEquals(1, routeAfterAFix());
        buttons.getChildAt(2).performClick();
        // Finish stops the service instead of starting it, so its intent is read from the stopped
        // queue.
        assertEquals("idle", shadowOf(app).getNextStoppedService().getStringExtra("state"));
        // The tracker was the only listener, so an empty list shows that stop unregistered it.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    private int routeAfterAFix() {
        gps.simulateLocation(new Location("gps"));
        // Runs the queued listener callback before the route size is read.
        ShadowLooper.idleMainLooper();
        return LocationTracker.INSTANCE.route.size();
    }

    private RecordingService service() {
        return Robolectric.buildService(RecordingService.class).create().get();
    }

    @Test public void notificationFollowsTheRecording() {
        // The channel is created with high importance so the later check shows the service left it
        // at high.
        notifications.createNotificationChannel(new NotificationChannel("recording", "Recording", NotificationManager.IMPORTANCE_HIGH));
        RecordingService service = service();
        // A null intent is expected to show the recording notification under id 1, which
        // assertShown reads.
        service.onStartCommand(null, 0, 1);
        Notification shown = assertShown("Velox is recording", "Your route is recorded with the screen off. Tap to open Velox.");
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The paused notification replaces the first one under the same id.
        service.onStartCommand(new Intent().putExtra("state", "paused"), 0, 2);
        assertShown("Recording paused", "Tap to resume or finish your route");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("recording").getImportance());
        service.onDestroy();
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    private Notification assertShown(String title, String text) {
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals(title, shadowOf(shown).getContentTitle());
        assertEquals(text, shadowOf(shown).getContentText());
        return shown;
    }

    @Test public void swipingAwayEndsTheRecording() {
        // Sets up an active recording with GPS registered so that task removal has something to
        // end.
        LocationTracker.INSTANCE.recording = true;
        LocationTracker.INSTANCE.start(app);
        RecordingService service = service();
        service.onTaskRemoved(null);
        assertFalse(LocationTracker.INSTANCE.recording);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void refusedStartsAreSurvived() {
        // The context refuses startForegroundService, and the test passes only if update absorbs
        // the exception.
        RecordingService.update(new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent intent) { throw new IllegalStateException(); }
        }, "recording");
        RecordingService service = service();
        // The service's own startForeground then throws, and the service is expected to stop
        // itself instead of crashing.
        shadowOf(service).setThrowInStartForeground(new IllegalStateException());
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
