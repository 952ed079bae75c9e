/*
 * Drives MainActivity under Robolectric against a TelemetryServer that is started on a free
 * loopback port before each test and stopped after it, with a fake heart-rate sensor registered
 * beforehand. launch grants location permission and stores the server's URL in the settings
 * preferences before building the activity, and tracking then presses the start button. fix, fixes
 * and heartbeat feed in simulated locations and sensor events. idleUntil and awaitCounter pump the
 * main looper until text set from HTTP replies appears. Tests then read the screen, the activity's
 * buffer, the started services and the posts the server kept.
 */
package uk.co.ixteren.watch17;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import telemetry.TelemetryServer;
import uk.co.ixteren.watch17.databinding.ActivityMainBinding;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shadow heart-rate sensor: startServer adds it to the SensorManager so the activity can
     * find and listen to it, and heartbeat sends its events.
     */
    private final Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    private TelemetryServer server;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back into serverUrl.
        server = new TelemetryServer(0);
        serverUrl = "http://127.0.0.1:" + server.getPort();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(heart);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity launch() {
        // Granted before building, so the activity goes on without asking;
        // launchAsksForPermissionThenShowsLastFix builds one without it to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the URL is stored before setup runs onCreate;
        // failedPostsShowErrorOrFailAndEmptyTheBuffer swaps serverUrl before calling this.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("serverUrl", serverUrl).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric keeps the null listener that onCreate registers, and would throw on it
        app.getSystemService(SensorManager.class).unregisterListener((SensorEventListener) null);
        return activity;
    }

    private MainActivity tracking() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ButtonStart).performClick();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current elapsed realtime, then delivered; idling the main looper for
        // five seconds runs the callbacks that the fix queued before the caller asserts.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void fixes(int count) {
        for (int i = 1; i <= count; i++) {
            // Fix i sits at latitude 50 + i/100 and longitude -i/100, so the twelfth is at 50.12,
            // -0.12, as twelfthFixIsPosted expects.
            fix(LocationManager.NETWORK_PROVIDER, 50 + i / 100.0, -i / 100.0);
        }
    }

    private void heartbeat(int bpm) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(heart).setValues(new float[]{bpm}).build());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, which gives replies
        // from HTTP threads time to reach the looper; the final assert fails the test if the
        // condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitCounter(MainActivity activity, String ending) throws InterruptedException {
        idleUntil(() -> text(activity, R.id.Counter).endsWith(ending));
    }

    @Test
    public void launchAsksForPermissionThenShowsLastFix() {
        // Built without launch, so no permission is granted yet: the activity asks for fine
        // location and shows the placeholders "#" and "inact".
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("#", text(asking, R.id.HeartRate));
        assertEquals("inact", text(asking, R.id.ButtonStart));

        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(51.123456789);
        last.setLongitude(-0.987654321);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        MainActivity activity = launch();
        // The last known fix is shown with a Last prefix and cut to five decimals, not rounded:
        // 51.123456789 becomes 51.12345, where rounding would give 51.12346.
        assertEquals("Last51.12345", text(activity, R.id.Latitude));
        assertEquals("Last-0.98765", text(activity, R.id.Longitude));
    }

    @Test
    public void deniedPermissionFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A granted result leaves the activity running; only the denied one shows the toast and
        // finishes it.
        activity.onRequestPermissionsResult(101, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(101, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("This app requires location permissions to be granted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startThenStopTracking() {
        MainActivity activity = tracking();
        assertEquals("act", text(activity, R.id.ButtonStart));
        // Starting tracking starts ForegroundServiceHandler, and the first fix sets the latitude
        // and sets the counter to " 1".
        assertEquals(ForegroundServiceHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        fix(LocationManager.NETWORK_PROVIDER, 52.5, 1.25);
        assertEquals("52.5", text(activity, R.id.Latitude));
        assertEquals(" 1", text(activity, R.id.Counter));

        activity.findViewById(R.id.ButtonStart).performClick();
        assertEquals("inact", text(activity, R.id.ButtonStart));
        assertEquals(ForegroundServiceHandler.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After stopping, the service is stopped and a further fix leaves the counter at " 1", so
        // updates are no longer delivered.
        fix(LocationManager.NETWORK_PROVIDER, 53.5, 1.25);
        assertEquals(" 1", text(activity, R.id.Counter));
    }

    @Test
    public void twelfthFixIsPosted() throws Exception {
        MainActivity activity = tracking();
        fixes(12);
        // One post kept after twelve fixes means posting happens on the twelfth, and that post
        // carries the twelfth fix's coordinates.
        awaitCounter(activity, "success");
        assertEquals(1, server.posts.size());
        JsonObject post = server.posts.get(0);
        assertEquals(activity.getString(R.string.deviceName), post.get("clientId").getAsString());
        assertEquals("50.12", post.get("posLatitude").getAsString());
        assertEquals("-0.12", post.get("posLongitude").getAsString());
        assertFalse(post.get("posTimestamp").getAsString().isEmpty());
        // The counter joins the fix count, the server's reply text and the word success.
        assertEquals(" 12" + post.get("reply").getAsString() + "success", text(activity, R.id.Counter));
    }

    @Test
    public void failedPostsShowErrorOrFailAndEmptyTheBuffer() throws Exception {
        // A server that answers every request with status 500 and no body; serverUrl is pointed at
        // it before tracking stores it.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        serverUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
        MainActivity activity = tracking();
        // Backdated by 16 seconds; the test then expects the next heartbeat to land in buffer[0].
        activity.dateHeart = new Date(new Date().getTime() - 16000);
        // The activity's private reading buffer, read by reflection so the test can watch its
        // first slot.
        SensorValue[] buffer = ReflectionHelpers.getField(activity, "sensorValueArray");

        heartbeat(72);
        assertEquals("72", buffer[0].value);
        fixes(12);
        // A 500 answer shows error after the count, and the buffer's first value is emptied even
        // though the post failed.
        awaitCounter(activity, " 12error");
        assertEquals("", buffer[0].value);

        // With the server gone the connection fails, which shows as fail; the count carries on
        // from 12 to 24.
        failing.stop(0);
        heartbeat(73);
        assertEquals("73", buffer[0].value);
        fixes(12);
        awaitCounter(activity, " 24fail");
        assertEquals("", buffer[0].value);
    }

    @Test
    public void modeSwitchesProvider() {
        MainActivity activity = tracking();
        activity.findViewById(R.id.ButtonMode).performClick();
        assertEquals("gps", text(activity, R.id.ButtonMode));
        // In gps mode a network fix is ignored and only the GPS fix counts, leaving " 1"; back in
        // wifi mode the reverse holds and the counter reaches " 2".
        fix(LocationManager.NETWORK_PROVIDER, 52.5, 1.25);
        fix(LocationManager.GPS_PROVIDER, 52.5, 1.25);
        assertEquals(" 1", text(activity, R.id.Counter));

        activity.findViewById(R.id.ButtonMode).performClick();
        assertEquals("wifi", text(activity, R.id.ButtonMode));
        fix(LocationManager.GPS_PROVIDER, 52.5, 1.25);
        fix(LocationManager.NETWORK_PROVIDER, 52.5, 1.25);
        assertEquals(" 2", text(activity, R.id.Counter));
    }

    @Test
    public void heartRateIsShownAndAFullBufferPosted() throws Exception {
        // Only launched, not tracking: heart-rate readings are still shown without pressing start.
        MainActivity activity = launch();
        heartbeat(70);
        assertEquals("70", text(activity, R.id.HeartRate));

        activity.dateHeart = new Date(new Date().getTime() - 16000);
        SensorValue[] buffer = ReflectionHelpers.getField(activity, "sensorValueArray");
        heartbeat(59);
        // Posts straight away with only 59 buffered, so the server's reply counts one reading.
        activity.logLocationAPI();
        heartbeat(60); // buffered while that post is in flight: its answer keeps it
        awaitCounter(activity, "readings 1success");
        assertEquals("60", buffer[0].value);

        for (int i = 1; i < 185; i++) { // full at 180; the last five arrive while it is posted
            heartbeat(60 + i % 40);
        }
        // 180 readings reach the server in the second post, the first being the 60 kept from the
        // earlier answer.
        awaitCounter(activity, "readings 180success");
        assertEquals(2, server.posts.size());
        JsonObject post = server.posts.get(1);
        assertEquals("60", post.getAsJsonArray("sensors").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void alertResendsTheStoredFixes() throws Exception {
        MainActivity activity = tracking();
        // The alert view is taken as the last child of the counter's parent layout.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.Counter).getParent();
        View alert = screen.getChildAt(screen.getChildCount() - 1);
        fixes(5);
        alert.performClick(); // five fixes stored: five alerts
        idleUntil(() -> server.posts.size() == 5);
        fixes(50);
        // 55 fixes give four timed posts, at fixes 12, 24, 36 and 48, which with the five alerts
        // make 9.
        idleUntil(() -> server.posts.size() == 9);
        alert.performClick(); // the ring of 50 is full
        // The full ring resends its 50 fixes, which are the second batch, 50.01 to 50.50, since it
        // keeps only the newest 50: 9 + 50 = 59.
        idleUntil(() -> server.posts.size() == 59);
        // Only Alert posts are compared, and they are sorted so that send order doesn't matter.
        List<String> resent = server.posts.stream().filter(post -> post.get("msgType").getAsString().equals("Alert"))
                .map(post -> post.get("posLatitude").getAsString()).sorted().collect(Collectors.toList());
        assertEquals(IntStream.concat(IntStream.rangeClosed(1, 5), IntStream.rangeClosed(1, 50))
                .mapToObj(i -> String.valueOf(50 + i / 100.0)).sorted().collect(Collectors.toList()), resent);
    }

    @Test
    public void backMovesTaskToBack() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // Back moves the task behind others instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serviceRunsInForegroundOnTheActivitysChannel() {
        tracking();
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs the service's start command from the intent that tracking sent, then checks that
        // its foreground notification uses CHANNEL_ID01 and that the channel is registered.
        ForegroundServiceHandler service = Robolectric.buildService(ForegroundServiceHandler.class, intent).create().startCommand(0, 1).get();
        assertEquals("CHANNEL_ID01", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("CHANNEL_ID01"));
    }

    @Test
    public void bindingFindsTheSixViewsOrNamesTheMissingOne() {
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(app));
        assertSame(binding.Counter, binding.getRoot().findViewById(R.id.Counter));
        assertSame(binding.ButtonMode, binding.getRoot().findViewById(R.id.ButtonMode));
        // Binding an empty layout throws a NullPointerException whose message names ButtonMode as
        // the missing view.
        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(new ConstraintLayout(app)));
        assertEquals("Missing required view with ID: uk.co.ixteren.watch17:id/ButtonMode", missing.getMessage());
    }

    @Test
    public void getPostsReturnsTheLastPost() throws Exception {
        MainActivity activity = launch();
        activity.logLocationAPI();
        awaitCounter(activity, "success");
        // A Retrofit client on the same base URL; its getPosts answer carries the reply of the one
        // post kept.
        ApiInterface api = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
        assertEquals(server.posts.get(0).get("reply").getAsString(), api.getPosts().execute().body().getReply());
    }
}
