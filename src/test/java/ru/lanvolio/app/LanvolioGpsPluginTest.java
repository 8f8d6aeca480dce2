/*
 * Exercises the LanvolioGps plugin, its foreground service and the accelerometer step detector
 * under Robolectric, with shadowed location, sensor, power and notification services. Before each
 * test, location and notification permissions are granted and the GPS and network providers are
 * enabled. The activity is then started and listeners are registered for location and step events;
 * their ids let events() read what the plugin has pushed to the page. After each test,
 * stopTracking is called. Helpers build sensors, sensor events, location fixes and a synthetic
 * walk, and the tests check the resulting listeners, events and reported state.
 */
package ru.lanvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LanvolioGpsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the app's location and sensor managers: tests push fixes and sensor events
     * through them and count the listeners the plugin has registered.
     */
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private MainActivity activity;
    /**
     * Callback ids of the two addListener calls made in start(); the events pushed to the page for
     * each listener are read back with AppHost.replies(id).
     */
    private String locations;
    private String steps;

    @Before
    public void start() {
        // Granted before the activity starts, since startTracking replies with an error when fine
        // location is missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        // Both standard providers are enabled so the plugin can register for each; a test can
        // enable more, such as fused.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity = AppHost.start();
        locations = AppHost.listen(activity, "LanvolioGps", "onLocationUpdate");
        steps = AppHost.listen(activity, "LanvolioGps", "onStepUpdate");
    }

    /**
     * Runs after every test, even one that never started tracking, and call() asserts success, so
     * stopTracking has to succeed from any state.
     */
    @After
    public void stop() throws Exception {
        call("stopTracking", "{}");
    }

    /**
     * Fails the test, with the whole reply as the message, unless success is true; returns the
     * data object, or null when the reply has none.
     */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject reply = AppHost.call(activity, "LanvolioGps", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Unwraps the data payload of each event delivered under the listener id, oldest first;
     * AppHost.replies idles the main looper before reading.
     */
    private List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject reply : AppHost.replies(listenerId)) events.add(reply.getJSONObject("data"));
        return events;
    }

    /**
     * Newest event for the listener; with no events yet, get(-1) throws, so a missing event fails
     * the test.
     */
    private JSONObject lastEvent(String listenerId) throws Exception {
        List<JSONObject> events = events(listenerId);
        return events.get(events.size() - 1);
    }

    /**
     * Creates a sensor of the given type and adds it to the shadow manager so lookups by type can
     * return it; every test adds its sensors before startTracking.
     */
    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Builds one sensor event with the given accuracy, timestamp in nanoseconds and values, and
     * delivers it to the listeners registered with the shadow manager.
     */
    private void send(Sensor sensor, int accuracy, long timestampNs, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setAccuracy(accuracy).setTimestamp(timestampNs).setValues(values).build());
    }

    /**
     * Simulates one fix from the provider at a fixed longitude of 37.6, with the given latitude, a
     * fix time in ms and the elapsed time from Robolectric's clock, then idles the main looper
     * through AppHost.replies so the resulting event reaches the page.
     */
    private void fix(String provider, double latitude, long time) throws Exception {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        AppHost.replies(locations);
    }

    /** Feeds a 2 Hz walk at 50 Hz, ±3 m/s² around gravity, from startNs for the given seconds. */
    private static void walk(BiConsumer<Long, float[]> samples, long startNs, double seconds) {
        // Produces seconds × 50 samples, 20 ms apart; for 3 s that is 150 samples with t running
        // from 0 to 2.98 s.
        for (int i = 0; i < seconds * 50; i++) {
            double t = i / 50.0;
            // Only z varies, so the magnitude swings between 6.81 and 12.81 m/s² and peaks at t =
            // 0.125 + 0.5k s, six times in 3 s.
            samples.accept(startNs + (long) (t * 1e9), new float[] {0f, 0f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * 2 * t))});
        }
    }

    @Test
    public void startTrackingIsRejectedWithoutFineLocation() throws Exception {
        // Withdraws the grant made in start(); the activity is already running.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject reply = AppHost.call(activity, "LanvolioGps", "startTracking", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("ACCESS_FINE_LOCATION not granted", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void startTrackingRegistersEachSourceOnceAndSeedsTheNewestCachedFix() throws Exception {
        // Three providers are enabled, and the cached network fix (time 2000 ms) is newer than the
        // cached GPS fix (time 1000 ms).
        gps.setProviderEnabled("fused", true);
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setTime(1_000);
        Location newer = new Location(LocationManager.NETWORK_PROVIDER);
        newer.setLatitude(55.7);
        newer.setTime(2_000);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        sensor(Sensor.TYPE_ACCELEROMETER);

        // Starting twice must leave exactly one listener per provider and two sensor listeners, so
        // a repeated start adds nothing.
        for (int i = 0; i < 2; i++) {
            call("startTracking", "{\"enableStepDetection\":true}");
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"}) {
                assertEquals(provider, 1, gps.getLocationUpdateListeners(provider).size());
            }
            assertEquals(2, sensors.getListeners().size());
        }
        // The first location event is the seed from the newest cached fix: the network one,
        // latitude 55.7.
        JSONObject seed = events(locations).get(0);
        assertEquals(55.7, seed.getDouble("latitude"), 0);
        assertEquals("network", seed.getString("source"));
    }

    @Test
    public void twoStartTrackingCallsSentAtOnceRegisterOneSetOfListenersThatStopTrackingRemoves() throws Exception {
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        // post() returns without waiting, so both calls are queued on the bridge before either
        // reply is read.
        String first = AppHost.post(activity, "LanvolioGps", "startTracking", "{}");
        String second = AppHost.post(activity, "LanvolioGps", "startTracking", "{}");
        // Both calls run on the plugins' thread before the main thread runs what the first posted.
        CountDownLatch handled = new CountDownLatch(1);
        // The latch opens only when the bridge runs this task, which is queued after both calls.
        activity.getBridge().execute(handled::countDown);
        handled.await();
        assertTrue(AppHost.reply(first).getBoolean("success"));
        assertTrue(AppHost.reply(second).getBoolean("success"));
        // Two concurrent starts still leave one GPS listener, which stopTracking then removes
        // along with the sensor listeners.
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        call("stopTracking", "{}");
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void startTrackingSendsGpsFixesAndNetworkFixesOnlyAfterGpsIsSilentFor2500ms() throws Exception {
        call("startTracking", "{}");
        // A GPS fix is sent at once, tagged gps with hasGpsFix true.
        fix(LocationManager.GPS_PROVIDER, 55.1, 1);
        assertEquals("gps", lastEvent(locations).getString("source"));
        assertTrue(lastEvent(locations).getBoolean("hasGpsFix"));

        // A network fix right after a GPS fix is dropped: the last event still shows 55.1.
        fix(LocationManager.NETWORK_PROVIDER, 55.2, 2);
        assertEquals(55.1, lastEvent(locations).getDouble("latitude"), 0);

        // The plugin reads the wall clock, which Robolectric leaves running; the location manager's
        // 1 s update interval runs on Robolectric's clock.
        Thread.sleep(2_600);
        // 2600 ms clears the 2500 ms GPS silence by 100 ms on both the wall clock and
        // Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_600));
        // This time the network fix is sent, with source network and latitude 55.3.
        fix(LocationManager.NETWORK_PROVIDER, 55.3, 3);
        assertEquals("network", lastEvent(locations).getString("source"));
        assertEquals(55.3, lastEvent(locations).getDouble("latitude"), 0);
    }

    @Test
    public void hardwareStepsAreSentAndEachResendsTheLastPositionAsPdrBetweenGpsFixes() throws Exception {
        // With ACTIVITY_RECOGNITION granted and a step detector present, steps come from the
        // hardware.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor detector = sensor(Sensor.TYPE_STEP_DETECTOR);
        // A cached fix gives the plugin a last position to resend when a step arrives.
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        call("startTracking", "{\"enableStepDetection\":true}");

        // One detector event with value 1 at timestamp 1 ns is one step: delta 1, total 1.
        send(detector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 1, 1f);
        AppHost.replies(steps);
        JSONObject step = lastEvent(steps);
        assertEquals(1, step.getInt("stepsDelta"));
        assertEquals(1, step.getInt("totalSteps"));
        assertEquals("hardware", step.getString("stepSource"));
        // The step also produced a location event that resends the last position with source pdr.
        assertEquals("pdr", lastEvent(locations).getString("source"));
    }

    @Test
    public void theStepCountersFirstValueIsItsBaseline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor counter = sensor(Sensor.TYPE_STEP_COUNTER);
        call("startTracking", "{\"enableStepDetection\":true}");

        // The first counter reading, 10234, only sets the baseline and sends no step event; the
        // second, 10237, gives a delta and total of 10237 − 10234 = 3.
        send(counter, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 1, 10_234f);
        assertTrue(events(steps).isEmpty());
        send(counter, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 2, 10_237f);
        assertEquals(3, lastEvent(steps).getInt("stepsDelta"));
        assertEquals(3, lastEvent(steps).getInt("totalSteps"));
    }

    @Test
    public void stepDetectionFallsBackToTheAccelerometerWithoutActivityRecognition() throws Exception {
        // start() grants no ACTIVITY_RECOGNITION, so although a step detector exists, the
        // accelerometer is used.
        sensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        call("startTracking", "{\"enableStepDetection\":true}");

        // A 3 s walk starting at 1 ns, with each sample sent at high accuracy.
        walk((timestampNs, values) -> send(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, timestampNs, values), 1, 3);
        JSONObject step = lastEvent(steps);
        assertEquals("accelerometer", step.getString("stepSource"));
        // Each counted step is sent as its own event, so the running total equals the number of
        // step events.
        assertEquals(events(steps).size(), step.getInt("totalSteps"));
        // The status reports the hardware detector as present and registered, while the step
        // source is the accelerometer and the permission is not granted.
        JSONObject status = call("getMotionSensorStatus", "{}");
        assertTrue(status.getBoolean("stepSensorAvailable"));
        assertTrue(status.getBoolean("stepSensorRegistered"));
        assertTrue(status.getBoolean("accelerometerFallbackAvailable"));
        assertEquals("accelerometer", status.getString("stepSource"));
        assertFalse(status.getBoolean("activityRecognitionPermissionGranted"));
    }

    @Test
    public void theCompassHeadingIsSentOnlyWhileItsAccuracyIsTrusted() throws Exception {
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        call("startTracking", "{}");
        // A GPS fix first, so getLatestGpsState returns a location object to read the heading
        // from.
        fix(LocationManager.GPS_PROVIDER, 55.1, 1);

        // A flat device turned a quarter to the right: heading 90°, estimated within 0.1 rad.
        float[] east = {0f, 0f, (float) -Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4), 0.1f};
        send(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 1, east);
        JSONObject location = call("getLatestGpsState", "{}").getJSONObject("location");
        assertEquals(90.0, location.getDouble("compassHeading"), 0);
        assertEquals(5.7, location.getDouble("compassHeadingAccuracyDeg"), 0);

        // Low sensor accuracy clears the heading, even with the same rotation.
        send(rotation, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 2, east);
        assertTrue(call("getLatestGpsState", "{}").getJSONObject("location").isNull("compassHeading"));
        // An estimate of 0.7 rad (about 40°) exceeds 35°, so high accuracy alone doesn't bring the
        // heading back.
        east[4] = 0.7f;
        send(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 3, east);
        assertTrue(call("getLatestGpsState", "{}").getJSONObject("location").isNull("compassHeading"));
    }

    @Test
    public void isCompassReadingReliableNeedsMediumAccuracyAndAnEstimateWithin35Degrees() {
        // Per these cases, accuracy must be at least medium and the estimate at most 35°: 0.5 rad
        // ≈ 28.6° passes and 0.7 rad ≈ 40.1° fails. −1 passes at high accuracy and NaN fails.
        assertTrue(LanvolioGpsPlugin.isCompassReadingReliable(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, -1f));
        assertTrue(LanvolioGpsPlugin.isCompassReadingReliable(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0.5f));
        assertFalse(LanvolioGpsPlugin.isCompassReadingReliable(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0.7f));
        assertFalse(LanvolioGpsPlugin.isCompassReadingReliable(SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0.1f));
        assertFalse(LanvolioGpsPlugin.isCompassReadingReliable(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Float.NaN));
    }

    @Test
    public void getLatestGpsStateAndEachLocationCarryTheGnssStatus() throws Exception {
        // Before startTracking, the state reports not tracking.
        assertFalse(call("getLatestGpsState", "{}").getBoolean("isTracking"));
        call("startTracking", "{}");
        // Arguments per satellite are constellation, id, C/N0 in dB-Hz, elevation and azimuth,
        // then the ephemeris, almanac, used-in-fix and carrier-frequency flags, the carrier
        // frequency and the baseband values; the third satellite is not used in the fix.
        gps.simulateGnssStatus(new GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40f, 45f, 90f, true, true, true, true, 1176.45e6f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 2, 30f, 45f, 90f, true, true, true, true, 1575.42e6f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20f, 45f, 90f, true, true, false, true, 1602e6f, false, 0f)
            .build());
        fix(LocationManager.GPS_PROVIDER, 55.1, 1);

        JSONObject state = call("getLatestGpsState", "{}");
        assertTrue(state.getBoolean("isTracking"));
        assertTrue(state.getBoolean("hasGpsFix"));
        // Two of the three satellites were used, and the mean C/N0 of 35 is (40 + 30) / 2 over the
        // used ones; only one of the carrier frequencies counts as dual-frequency.
        assertEquals(2, state.getInt("satellitesUsed"));
        assertEquals(3, state.getInt("satellitesInView"));
        assertEquals(35.0, state.getDouble("meanCn0DbHz"), 0);
        assertEquals(1, state.getInt("dualFrequencyCount"));
        assertTrue(state.getBoolean("hasDualFrequency"));
        JSONObject location = lastEvent(locations);
        // The location event lists only the used constellations, in an order the test doesn't fix.
        assertEquals(2, location.getInt("satellites"));
        assertEquals(new HashSet<>(Arrays.asList("GPS", "GALILEO")),
            new HashSet<>(Arrays.asList(location.getString("constellations").split(", "))));
    }

    @Test
    public void stopTrackingUnregistersEveryListenerAndStopsTheService() throws Exception {
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        sensor(Sensor.TYPE_ACCELEROMETER);
        // enableForeground makes startTracking also start the service with ACTION_START.
        call("startTracking", "{\"enableForeground\":true}");
        assertEquals(2, sensors.getListeners().size());
        assertEquals(LanvolioGpsService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        call("stopTracking", "{}");
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
        // Stopping sends ACTION_STOP to the service as the next started-service intent.
        assertEquals(LanvolioGpsService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertFalse(call("getLatestGpsState", "{}").getBoolean("isTracking"));
    }

    @Test
    public void theForegroundServiceShowsItsNotificationAndHoldsAWakeLockUntilStopped() throws Exception {
        call("startForegroundService", "{}");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LanvolioGpsService.ACTION_START, start.getAction());
        // The service is built from the very intent the plugin sent, then created and given start
        // id 1.
        ServiceController<LanvolioGpsService> controller = Robolectric.buildService(LanvolioGpsService.class, start)
            .create().startCommand(0, 1);
        LanvolioGpsService service = controller.get();
        assertEquals("lanvolio_gps_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("lanvolio_gps_channel") != null);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("lanvolio:gps_service_wakelock", shadowOf(wakeLock).getTag());

        call("stopForegroundService", "{}");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(LanvolioGpsService.ACTION_STOP, stop.getAction());
        // Feeding the stop intent as start id 2 releases the wake lock, leaves the foreground and
        // stops the service itself.
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void requestActivityRecognitionPermissionAsksAndResolvesTheAnswer() throws Exception {
        // post() is used because the call replies only after the permission answer; the loop waits
        // up to 5 s for the request to reach the activity.
        String callbackId = AppHost.post(activity, "LanvolioGps", "requestActivityRecognitionPermission", "{}");
        for (int i = 0; i < 500 && shadowOf(activity).getLastRequestedPermission() == null; i++) Thread.sleep(10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION), Arrays.asList(request.requestedPermissions));

        // The grant is made before the result is delivered, so the shadow's permission state
        // matches the granted result code.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.reply(callbackId).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void accelerometerStepDetectorCountsAWalkNotStillnessAndKeepsItsCountOverAGap() {
        AccelerometerStepDetector detector = new AccelerometerStepDetector();
        // 150 still samples 20 ms apart (up to 3.0 s), at gravity, give no step.
        for (int i = 1; i <= 150; i++) assertFalse(detector.addSample(0f, 0f, 9.81f, i * 20_000_000L));
        // The walk starts at 3.02 s, keeping the 20 ms spacing, and ends near 6.0 s; of its six
        // peaks, the test expects 5 to be counted.
        walk((timestampNs, values) -> detector.addSample(values[0], values[1], values[2], timestampNs), 3_020_000_000L, 3);
        int walked = detector.getTotalSteps();
        assertEquals(5, walked);  // a 2 Hz walk for 3 s

        // A gap over 1 s restarts the signal: the sample after it only seeds the window.
        assertFalse(detector.addSample(0f, 0f, 15f, 7_000_000_000L));
        assertEquals(walked, detector.getTotalSteps());
        walk((timestampNs, values) -> detector.addSample(values[0], values[1], values[2], timestampNs), 7_020_000_000L, 3);
        // A second 3 s walk after the gap adds at least 5 more steps.
        assertTrue(detector.getTotalSteps() >= walked + 5);
    }
}
