/*
 * Bridges Android location, GNSS satellite status, a rotation-vector compass and step sensors to a
 * Capacitor WebView. Each fix is pushed as an "onLocationUpdate" event and each detected step as
 * an "onStepUpdate" event. startTracking checks fine-location permission and then, on the UI
 * thread, initListeners resets session state and registers the satellite callback, optional step
 * listeners, the compass listener and the GPS, network and fused location listeners. Those
 * callbacks write shared fields that formatLocation copies into every payload. A 2.5 s GPS
 * freshness window decides when network fixes and step-driven "pdr" re-emits are shown, and
 * stopTracking and handleOnDestroy unregister everything through stopInternalTracking.
 */
package ru.lanvolio.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lanvolio — Native Android GPS & Pedestrian Dead Reckoning (PDR) Bridge.
 * Expose high-accuracy GNSS observations and step-based movement to WebView.
 */
@CapacitorPlugin(
    name = "LanvolioGps",
    permissions = {
        @Permission(
            alias = "activityRecognition",
            strings = { Manifest.permission.ACTIVITY_RECOGNITION }
        )
    }
)
public class LanvolioGpsPlugin extends Plugin {

    private static final String TAG = "LanvolioGpsPlugin";

    // ─── State ────────────────────────────────────────────────────────────────
    private LocationManager locationManager;
    // Receives GPS-provider fixes. Non-null, together with isTracking, marks a running session so
    // that repeat startTracking calls take the already-tracking path; stopInternalTracking sets it
    // back to null.
    private LocationListener gpsListener;
    // Shared by the network provider and, on API 31+, the fused provider. Its fixes are emitted
    // only when GPS has been silent for more than 2.5 s.
    private LocationListener networkListener;
    // Rebuilds the satellite fields below on every status change; registered in initListeners and
    // unregistered in stopInternalTracking.
    private GnssStatus.Callback gnssCallback;
    private SensorManager sensorManager;
    // Hardware step detector or step counter listener; stays null when no step sensor exists or
    // ACTIVITY_RECOGNITION is not granted.
    private SensorEventListener stepListener;
    // Compass listener; created only when a magnetometer and a rotation-vector sensor are both
    // present.
    private SensorEventListener orientationListener;
    // Accelerometer listener feeding accelerometerStepDetector. It is set only when the hardware
    // step path did not register, and is set back to null if its own registration fails.
    private SensorEventListener accelerometerStepListener;
    // Accelerometer-derived step total, reset at each session start and each step registration so
    // its count and totalStepsDetected both start from zero.
    private final AccelerometerStepDetector accelerometerStepDetector = new AccelerometerStepDetector();

    // ─── Digital Compass / Azimuth-Lock state ─────────────────────────────────
    // The compass reading is ONLY trusted when Android reports MEDIUM or
    // HIGH accuracy; everything else degrades the reading to -1 (unknown).
    private float currentCompassHeadingDeg = -1f;
    // Heading uncertainty in degrees, taken from the rotation vector's values[4]; -1 when the
    // sensor gives no estimate or the reading was rejected.
    private float currentCompassAccuracyDeg = -1f;
    // Scratch buffers reused by every compass event, so no arrays are allocated per sample. The
    // 3x3 matrix is filled from the rotation vector, and getOrientation writes azimuth, pitch and
    // roll into the 3-element array.
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    // Tracking state
    private boolean isTracking = false;
    // Set by each GPS fix and cleared on session start, stop or GPS provider disable. It is never
    // reported on its own, because hasFreshGpsFix also requires a fix within the last 2.5 s.
    private boolean hasGpsFix  = false;
    // satellitesInView counts every satellite in the last status. satellitesUsed and meanCn0DbHz
    // cover only the satellites used in the fix, and meanCn0DbHz is 0 when none are used.
    private int satellitesInView = 0;
    private int satellitesUsed = 0;
    private double meanCn0DbHz = 0;
    // Number of used satellites whose carrier frequency lies strictly between 1150 and 1200 MHz;
    // any value above zero is reported as hasDualFrequency.
    private int dualFrequencyCount = 0;
    // Names of the constellations in the last status. It is replaced and read only under a lock on
    // this set, so a payload does not see a half-rebuilt list.
    private final Set<String> constellationsActive = new HashSet<>();

    // Step detector state
    private int totalStepsDetected = 0;
    // Wall-clock time of the latest counted step. 0 means no step yet this session, which makes
    // timeSinceLastStepMs report -1.
    private long lastStepTimestampMs = 0L;
    private boolean stepSensorAvailable = false;
    // True once either the hardware or the accelerometer listener has registered, so on its own it
    // does not say which; stepSource names the one in use.
    private boolean stepSensorRegistered = false;
    private boolean accelerometerFallbackAvailable = false;
    private String stepSource = "none"; // hardware | accelerometer | none

    // Newest fix emitted from any source: GPS, network/fused, or a cached seed. It is re-emitted
    // on repeat startTracking calls and reused as the position for "pdr" step updates, and it is
    // not cleared when tracking stops.
    private Location lastLocation = null;
    // Wall-clock time of the latest GPS-provider fix. It stays 0 until the first one, which lets
    // network fixes through immediately.
    private long lastGpsTimestampMs = 0L;

    // Caches the two system services once the plugin is loaded; initListeners and
    // getMotionSensorStatus fetch them again if either is still null.
    @Override
    public void load() {
        super.load();
        Context context = getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    // ─── 1. START NATIVE GPS TRACKING ──────────────────────────────────────────

    @PluginMethod
    public void startTracking(PluginCall call) {
        // Only fine location is checked here. ACTIVITY_RECOGNITION is optional, and without it
        // step detection goes to the accelerometer fallback.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("ACCESS_FINE_LOCATION not granted");
            return;
        }

        // Step detection defaults to the foreground flag, so a caller asking only for the
        // foreground service also gets steps. Boolean.TRUE.equals turns a null from getBoolean
        // into false.
        boolean enableForeground = Boolean.TRUE.equals(call.getBoolean("enableForeground", false));
        boolean enableStepDetection = Boolean.TRUE.equals(call.getBoolean("enableStepDetection", enableForeground));

        // isTracking alone is not enough: gpsListener is set to null in stopInternalTracking, so
        // both must hold for the session to count as live.
        if (isTracking && gpsListener != null) {
            // Already tracking: enable step detection / foreground state if requested
            getActivity().runOnUiThread(() -> {
                // Lets a later call add step detection to a session started without it; the
                // registered flag prevents a second registration of the step listeners.
                if (enableStepDetection && !stepSensorRegistered) {
                    registerStepDetectionListeners();
                }
                // Give an immediate cached fix for responsive UI.
                if (lastLocation != null) {
                    emitLocation(lastLocation, lastLocation.getProvider() != null
                        ? lastLocation.getProvider() : "gps");
                }

                if (enableForeground) {
                    try {
                        LanvolioGpsService.start(getContext());
                    } catch (Exception err) {
                        // Foreground service is optional; GPS/steps remain available.
                    }
                }
                call.resolve();
            });
            return;
        }

        // Listener registration runs on the UI thread. The call resolves only after initListeners
        // returns, and any exception it throws rejects the call with its message.
        getActivity().runOnUiThread(() -> {
            // A call that passed the check above before an earlier call's runnable started
            // tracking takes the already-tracking path, so no listener is registered twice.
            if (isTracking && gpsListener != null) {
                startTracking(call);
                return;
            }
            try {
                initListeners(enableStepDetection);
                isTracking = true;

                if (enableForeground) {
                    try {
                        LanvolioGpsService.start(getContext());
                    } catch (Exception err) {
                        // Foreground service is optional; GPS/steps remain available.
                    }
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to start native high-accuracy GPS: " + e.getMessage());
            }
        });
    }

    /**
     * Magnetometer is only trusted when Android reports MEDIUM or HIGH
     * accuracy; LOW/UNRELIABLE readings are rejected. Once trusted, readings
     * whose estimated accuracy (radians) exceeds 35° are also rejected. A
     * negative accuracy means no estimate is available, and the sensor's
     * accuracy status alone decides.
     */
    static boolean isCompassReadingReliable(int sensorAccuracy, float accuracyRad) {
        // Worked numbers: with MEDIUM status, accuracyRad 0.5 gives about 28.6 degrees and passes,
        // while 0.7 gives about 40.1 degrees and fails. NaN or infinity fails the finite check, -1
        // passes on status alone, and LOW status fails whatever the radians.
        if (sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) return false;
        if (accuracyRad < 0) return true;
        return Float.isFinite(accuracyRad) && Math.toDegrees(accuracyRad) <= 35.0;
    }

    // ─── 2. STOP NATIVE GPS TRACKING ───────────────────────────────────────────

    @PluginMethod
    public void stopTracking(PluginCall call) {
        // Teardown runs on the UI thread, where startTracking registered the listeners. The call
        // resolves after every unregister attempt, even if individual removals throw.
        getActivity().runOnUiThread(() -> {
            stopInternalTracking();
            call.resolve();
        });
    }

    // ─── 3. START/STOP FOREGROUND SERVICE ──────────────────────────────────────

    @PluginMethod
    public void startForegroundService(PluginCall call) {
        // Starts the service independently of tracking. Here a thrown exception rejects the call
        // with its message, whereas startTracking ignores the same failure.
        try {
            LanvolioGpsService.start(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to start foreground service: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopForegroundService(PluginCall call) {
        try {
            // stopInternalTracking also calls this, so stopping tracking stops the service as
            // well.
            LanvolioGpsService.stop(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to stop foreground service: " + e.getMessage());
        }
    }

    // ─── 4. QUERY CURRENT GPS & STEP STATE ──────────────────────────────────────

    @PluginMethod
    public void getLatestGpsState(PluginCall call) {
        // Current fields for polling. Unlike formatLocation it carries no compass values, and
        // location is included only once some fix has been seen.
        JSObject res = new JSObject();
        res.put("isTracking", isTracking);
        res.put("hasGpsFix", hasFreshGpsFix());
        res.put("satellitesUsed", satellitesUsed);
        res.put("satellitesInView", satellitesInView);
        // Rounded to one decimal place: 32.46 becomes 324.6, rounds to 325, and ends as 32.5.
        res.put("meanCn0DbHz", Math.round(meanCn0DbHz * 10.0) / 10.0);
        res.put("dualFrequencyCount", dualFrequencyCount);
        res.put("hasDualFrequency", dualFrequencyCount > 0);
        res.put("totalSteps", totalStepsDetected);
        res.put("stepSensorAvailable", stepSensorAvailable);
        res.put("stepSensorRegistered", stepSensorRegistered);
        res.put("accelerometerFallbackAvailable", accelerometerFallbackAvailable);
        res.put("stepSource", stepSource);
        res.put("activityRecognitionPermissionGranted", hasActivityRecognitionPermission());

        long now = System.currentTimeMillis();
        // Elapsed milliseconds since the last step, or -1 if there has been none this session.
        long timeSinceStep = lastStepTimestampMs > 0 ? (now - lastStepTimestampMs) : -1;
        // Tri-state: JSON null when no step listener is registered, meaning movement is unknown.
        // Otherwise it is true only if a step arrived within 3.5 s, so a step 3000 ms ago gives
        // true and one 4000 ms ago gives false.
        res.put("isPedestrianMoving", stepSensorRegistered
            ? (lastStepTimestampMs > 0 && timeSinceStep <= 3_500L) : JSONObject.NULL);
        res.put("timeSinceLastStepMs", timeSinceStep);

        if (lastLocation != null) {
            res.put("location", formatLocation(lastLocation));
        }
        call.resolve(res);
    }

    // Probes the hardware directly instead of reading the session fields, so it reports sensor
    // presence even before tracking starts; stepSensorRegistered and stepSource still reflect the
    // current session.
    @PluginMethod
    public void getMotionSensorStatus(PluginCall call) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }

        boolean stepAvailable =
            sensorManager != null
                && (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null
                    || sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
        boolean accelerometerAvailable =
            sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;

        JSObject res = new JSObject();
        res.put("stepSensorAvailable", stepAvailable);
        res.put("stepSensorRegistered", stepSensorRegistered);
        res.put("accelerometerFallbackAvailable", accelerometerAvailable);
        res.put("stepSource", stepSource);
        res.put("activityRecognitionPermissionGranted", hasActivityRecognitionPermission());
        call.resolve(res);
    }

    // Below API 29 ACTIVITY_RECOGNITION is not a runtime permission, so the call resolves as
    // granted without a prompt. On API 29+ the callback below reports the prompt's outcome.
    @PluginMethod
    public void requestActivityRecognitionPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasActivityRecognitionPermission()) {
            requestPermissionForAlias("activityRecognition", call, "activityRecognitionPermissionCallback");
            return;
        }
        JSObject res = new JSObject();
        res.put("granted", true);
        call.resolve(res);
    }

    // Reads the permission after the prompt closes and resolves with the result. It does not
    // register step listeners for a session that is already running.
    @PermissionCallback
    private void activityRecognitionPermissionCallback(PluginCall call) {
        JSObject res = new JSObject();
        res.put("granted", hasActivityRecognitionPermission());
        call.resolve(res);
    }

    // Treats devices below API 29 as granted, matching requestActivityRecognitionPermission.
    private boolean hasActivityRecognitionPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ─── INTERNAL HELPERS ───────────────────────────────────────────────────────

    private void initListeners(boolean enableStepDetection) {
        // Clear any leftover reading from a previous session so the UI does
        // not flash a stale compass on tracking restart.
        currentCompassHeadingDeg = -1f;
        // The managers are fetched again in case load did not set them. Without a LocationManager
        // the method returns before the session reset and before any registration.
        Context context = getContext();
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (locationManager == null) return;

        // Session reset: step counts, step source, the accelerometer detector and the GPS
        // timestamp all start from zero, so the 2.5 s freshness test and the network fallback act
        // as if no GPS fix had been seen. Satellite fields and lastLocation are kept.
        hasGpsFix = false;
        totalStepsDetected = 0;
        lastStepTimestampMs = 0L;
        stepSensorRegistered = false;
        stepSource = "none";
        accelerometerStepDetector.reset();
        lastGpsTimestampMs = 0L;
        // Availability is computed up front so payloads report it even when step detection is not
        // enabled for this session.
        stepSensorAvailable =
            sensorManager != null
                && (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null
                    || sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
        accelerometerFallbackAvailable =
            sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;

        // 1. GNSS Status Listener (Satellite count & multi-band check)
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                // Rebuilds all satellite statistics from each status snapshot instead of
                // accumulating them, so the counts drop as soon as satellites leave the fix.
                int total = status.getSatelliteCount();
                int used = 0;
                double sumCn0 = 0;
                int l5Count = 0;
                Set<String> tempGnss = new HashSet<>();

                for (int i = 0; i < total; i++) {
                    if (status.usedInFix(i)) {
                        used++;
                        // Signal strength is summed only over satellites used in the fix, matching
                        // the divisor below.
                        sumCn0 += status.getCn0DbHz(i);
                        
                        int constellation = status.getConstellationType(i);
                        switch (constellation) {
                            case GnssStatus.CONSTELLATION_GPS: tempGnss.add("GPS"); break;
                            case GnssStatus.CONSTELLATION_GLONASS: tempGnss.add("GLONASS"); break;
                            case GnssStatus.CONSTELLATION_BEIDOU: tempGnss.add("BEIDOU"); break;
                            case GnssStatus.CONSTELLATION_GALILEO: tempGnss.add("GALILEO"); break;
                            case GnssStatus.CONSTELLATION_QZSS: tempGnss.add("QZSS"); break;
                            // Any constellation type not listed above, including an unknown one,
                            // is recorded under the SBAS label.
                            default: tempGnss.add("SBAS"); break;
                        }

                        // L5 is broadcast around 1176.45 MHz. Check for it on API 26+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (status.hasCarrierFrequencyHz(i)) {
                                double freq = status.getCarrierFrequencyHz(i);
                                // Bounds are exclusive and in Hz. A carrier at 1176.45 MHz counts,
                                // while one at 1575.42 MHz does not.
                                if (freq > 1_150_000_000 && freq < 1_200_000_000) {
                                    l5Count++;
                                }
                            }
                        }
                    }
                }
                
                satellitesInView = total;
                satellitesUsed = used;
                // Prevents a division by zero when no satellite is used in the fix.
                meanCn0DbHz = (used > 0) ? (sumCn0 / used) : 0;
                dualFrequencyCount = l5Count;
                synchronized (constellationsActive) {
                    constellationsActive.clear();
                    constellationsActive.addAll(tempGnss);
                }
            }
        };
        try {
            // A failed registration is swallowed; the satellite fields then keep their earlier
            // values and the location listeners are still set up.
            locationManager.registerGnssStatusCallback(gnssCallback, null);
        } catch (Exception err) {
            // Ignore if unsupported
        }

        // 2. Step detection
        if (enableStepDetection) {
            registerStepDetectionListeners();
        }

        // 3. Sensor Fusion — Digital Compass (Azimuth Lock).
        //
        // Only used when a magnetometer is present. Prefers TYPE_ROTATION_VECTOR,
        // falling back to TYPE_GEOMAGNETIC_ROTATION_VECTOR. The reading is
        // gated by Android's own accuracy field: below MEDIUM it is dropped.
        if (sensorManager != null) {
            // The rotation vector is considered only when a magnetometer exists. If it is missing,
            // the geomagnetic rotation vector is tried instead; without either, the compass
            // heading stays at -1.
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor selected = (magnetometer != null)
                ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
            if (magnetometer != null && selected == null) {
                selected = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
            if (selected != null) {
                orientationListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        try {
                            // The rotation vector carries Android's heading
                            // accuracy estimate (radians) in values[4];
                            // otherwise only the coarse accuracy status is used.
                            float accuracyRad = -1f;
                            // Only TYPE_ROTATION_VECTOR is read for values[4]. The geomagnetic
                            // variant always reaches the reliability test with -1, so its status
                            // alone decides.
                            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                                && event.values != null
                                && event.values.length > 4) {
                                accuracyRad = event.values[4];
                            }

                            if (!isCompassReadingReliable(event.accuracy, accuracyRad)) {
                                // Accuracy dropped to LOW/UNRELIABLE, or the
                                // radian accuracy blew past 35° — clear the
                                // display so the UI hides the compass.
                                currentCompassHeadingDeg = -1f;
                                currentCompassAccuracyDeg = -1f;
                                return;
                            }

                            // getOrientation gives azimuth in radians between about -π and π, so
                            // the modulo below is needed; for example, -30 degrees becomes ((-30 %
                            // 360) + 360) % 360 = 330.
                            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                            SensorManager.getOrientation(rotationMatrix, orientationAngles);
                            // [0] = azimuth in radians
                            float azimuthRad = orientationAngles[0];
                            float azimuthDeg = (float) Math.toDegrees(azimuthRad);
                            // Normalise to [0, 360).
                            currentCompassHeadingDeg = ((azimuthDeg % 360f) + 360f) % 360f;
                            // Accuracy is stored only when the sensor supplied one, so a reading
                            // checked on status alone shows a heading with unknown accuracy.
                            currentCompassAccuracyDeg = (accuracyRad >= 0)
                                ? (float) Math.toDegrees(accuracyRad) : -1f;
                        } catch (Exception err) {
                            // Any failure while converting the vector hides the compass instead of
                            // leaving a stale heading on screen.
                            currentCompassHeadingDeg = -1f;
                            currentCompassAccuracyDeg = -1f;
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        // Below MEDIUM accuracy the reading is no longer shown.
                        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                            currentCompassHeadingDeg = -1f;
                            currentCompassAccuracyDeg = -1f;
                        }
                    }
                };
                try {
                    // Delivered at SENSOR_DELAY_UI. A failed registration is swallowed and costs
                    // only the compass.
                    sensorManager.registerListener(orientationListener, selected,
                        SensorManager.SENSOR_DELAY_UI);
                } catch (Exception err) { /* compass unavailable */ }
            }
        }

        // 4. GPS Location Listener
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // lastGpsTimestampMs is written only here, so only GPS-provider fixes can make
                // hasFreshGpsFix true and hold back network fixes.
                if (location == null) return;
                hasGpsFix = true;
                lastGpsTimestampMs = System.currentTimeMillis();
                lastLocation = location;
                emitLocation(location, LocationManager.GPS_PROVIDER);
            }

            @Override public void onProviderEnabled(@NonNull String provider) {}
            @Override public void onProviderDisabled(@NonNull String provider) {
                // Disabling GPS clears the fix flag at once; otherwise the last fix would still
                // count as fresh for up to 2.5 s.
                if (LocationManager.GPS_PROVIDER.equals(provider)) hasGpsFix = false;
            }
            @Override public void onStatusChanged(@NonNull String provider, int status, @Nullable Bundle extras) {}
        };

        // 5. Network Fallback Listener (only updates UI if native GPS times out/loses fix)
        networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (location == null) return;
                // If GPS has not fixed this session (timestamp 0), every network fix passes.
                // Otherwise, with the last GPS fix at 10,000 ms, a network fix at 12,000 ms is
                // dropped and one at 13,000 ms is emitted and becomes lastLocation.
                long now = System.currentTimeMillis();
                // If GPS has not provided a location in the last 2.5 seconds, trigger network fallback
                if (lastGpsTimestampMs == 0 || (now - lastGpsTimestampMs) > 2500) {
                    lastLocation = location;
                    // The location's own provider string becomes the event source, so fused fixes
                    // report their own provider name.
                    emitLocation(
                        location,
                        location.getProvider() != null ? location.getProvider() : LocationManager.NETWORK_PROVIDER);
                }
            }

            @Override public void onProviderEnabled(@NonNull String provider) {}
            @Override public void onProviderDisabled(@NonNull String provider) {}
            @Override public void onStatusChanged(@NonNull String provider, int status, @Nullable Bundle extras) {}
        };

        // Seed the UI immediately with the newest cached fix while GNSS
        // acquires a fresh one.
        try {
            Location bestCached = null;
            // Picks the newest cached fix across enabled providers by its timestamp; on equal
            // timestamps the provider listed first is kept.
            for (String provider : locationManager.getProviders(true)) {
                Location cached = locationManager.getLastKnownLocation(provider);
                if (cached != null
                    && (bestCached == null || cached.getTime() > bestCached.getTime())) {
                    bestCached = cached;
                }
            }
            if (bestCached != null) {
                lastLocation = bestCached;
                // The seed leaves hasGpsFix and lastGpsTimestampMs untouched, so the UI gets a
                // position without it being reported as a fresh GPS fix.
                emitLocation(
                    bestCached,
                    bestCached.getProvider() != null ? bestCached.getProvider() : "last_known");
            }
        } catch (Exception err) {
            // GPS seeding is a UI convenience; never let it block tracking.
        }

        // Request active updates every second from GPS, network and fused providers
        boolean hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Providers disabled at this point are not requested, and nothing here requests them again
        // if they are enabled later.
        boolean hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (hasGps) {
            // On API 31+ a LocationRequest asks for high-accuracy updates every second with no
            // distance filter and no batching delay, delivered on the main executor. The fallback
            // and older APIs use the legacy 1000 ms, 0 m request on the main looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    LocationRequest request = new LocationRequest.Builder(1000)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(1000)
                        .setMinUpdateDistanceMeters(0f)
                        .setMaxUpdateDelayMillis(0)
                        .build();
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, request, context.getMainExecutor(), gpsListener);
                } catch (Exception err) {
                    // Fallback to the legacy request if the builder request fails
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 0f, gpsListener, Looper.getMainLooper());
                }
            } else {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, gpsListener, Looper.getMainLooper());
            }
        }
        if (hasNetwork) {
            try {
                // Network fixes go to networkListener, where the 2.5 s GPS-silence rule decides
                // whether they are shown; a failed request is ignored.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0f, networkListener, Looper.getMainLooper());
            } catch (Exception err) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Fused fixes share networkListener, so the same GPS-silence rule applies to them;
                // a registration failure is ignored.
                if (locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                    LocationRequest request = new LocationRequest.Builder(1000)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(1000)
                        .setMinUpdateDistanceMeters(0f)
                        .setMaxUpdateDelayMillis(0)
                        .build();
                    locationManager.requestLocationUpdates(
                        LocationManager.FUSED_PROVIDER, request, context.getMainExecutor(), networkListener);
                }
            } catch (Exception err) {}
        }
    }

    // Registers at most one step source at a time. It uses the hardware step detector, or else the
    // step counter, but only when ACTIVITY_RECOGNITION is granted; if that does not register, it
    // falls back to the accelerometer detector. Counters are zeroed each time the guard is passed,
    // so totals restart when steps are first enabled in a session.
    private void registerStepDetectionListeners() {
        if (sensorManager == null || stepSensorRegistered) return;

        totalStepsDetected = 0;
        lastStepTimestampMs = 0L;
        accelerometerStepDetector.reset();

        Sensor stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // The counter is looked up only when no detector exists, so a device with both uses the
        // detector's one event per step.
        Sensor stepCounter = (stepDetector == null)
            ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            : null;

        stepSensorAvailable = stepDetector != null || stepCounter != null;

        if (stepSensorAvailable && hasActivityRecognitionPermission()) {
            final boolean hardwareDetector = stepDetector != null;
            stepListener = new SensorEventListener() {
                // The step counter reports a running total. The first value seen this session
                // becomes the baseline, so the session's count starts at zero.
                private float counterBaseline = -1f;

                @Override
                public void onSensorChanged(SensorEvent event) {
                    int delta;
                    if (hardwareDetector) {
                        delta = 1;
                    } else {
                        if (counterBaseline < 0) {
                            counterBaseline = event.values[0];
                        }
                        // Worked numbers: a baseline of 1200 and a reading of 1203 give liveSteps
                        // 3; with a total of 0 the delta is 3 and the total becomes 3. A repeat
                        // reading of 1203 then gives delta 0 and emits nothing.
                        int liveSteps = Math.max(0, Math.round(event.values[0] - counterBaseline));
                        delta = Math.max(0, liveSteps - totalStepsDetected);
                        totalStepsDetected = Math.max(totalStepsDetected, liveSteps);
                    }

                    // The detector path counts one step per event.
                    if (hardwareDetector) {
                        totalStepsDetected++;
                    }
                    if (delta > 0) {
                        lastStepTimestampMs = System.currentTimeMillis();
                        emitStepUpdate(delta);
                        // While GPS is not fresh, each step sends the last known position again,
                        // tagged "pdr" with the current time, so the UI sees activity without a
                        // new fix.
                        if (lastLocation != null && !hasFreshGpsFix()) {
                            emitLocation(lastLocation, "pdr");
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            try {
                // A maximum report latency of 1,000,000 microseconds lets the sensor batch events
                // for up to 1 s.
                stepSensorRegistered = sensorManager.registerListener(
                    stepListener,
                    stepDetector != null ? stepDetector : stepCounter,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    1_000_000);
                if (stepSensorRegistered) {
                    stepSource = "hardware";
                    // Returning here skips the accelerometer fallback while the hardware listener
                    // is live.
                    return;
                } else {
                    Log.w(TAG, "Step sensor listener registration was rejected by Android");
                }
            } catch (Exception err) {
                // Step detection improves UX but must not fail an otherwise
                // valid GPS recording session.
                Log.w(TAG, "Step sensor unavailable for this recording", err);
                stepSensorRegistered = false;
            }
        } else if (stepSensorAvailable) {
            Log.i(TAG, "Step sensor present; ACTIVITY_RECOGNITION permission not granted");
        } else {
            Log.i(TAG, "No step detector or counter on this device; use GPS-derived movement");
        }

        // Reached when there is no step sensor, when permission is missing, or when the hardware
        // listener failed to register.
        accelerometerFallbackAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        if (!accelerometerFallbackAvailable) return;

        accelerometerStepListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.values == null || event.values.length < 3) return;
                // event.timestamp is in nanoseconds. addSample returns whether this sample
                // completed a new step.
                boolean stepAdded = accelerometerStepDetector.addSample(
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.timestamp
                );
                if (stepAdded) {
                    int previous = totalStepsDetected;
                    // The total is read from the detector, and the emitted delta is at least 1 so
                    // a detected step is never reported as zero.
                    totalStepsDetected = accelerometerStepDetector.getTotalSteps();
                    lastStepTimestampMs = System.currentTimeMillis();
                    emitStepUpdate(Math.max(1, totalStepsDetected - previous));
                    if (lastLocation != null && !hasFreshGpsFix()) {
                        emitLocation(lastLocation, "pdr");
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };

        try {
            // A sampling period of 20,000 microseconds asks for about 50 samples per second.
            stepSensorRegistered = sensorManager.registerListener(
                accelerometerStepListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                20_000);
            if (stepSensorRegistered) {
                stepSource = "accelerometer";
                Log.i(TAG, "Using adaptive accelerometer step detector fallback");
            } else {
                Log.w(TAG, "Accelerometer listener registration was rejected by Android");
                accelerometerStepListener = null;
            }
        } catch (Exception err) {
            Log.w(TAG, "Accelerometer step fallback unavailable", err);
            accelerometerStepListener = null;
            stepSensorRegistered = false;
        }
    }

    // Also works when tracking never started, since every listener is checked for null before
    // removal; stopTracking and handleOnDestroy both call it.
    private void stopInternalTracking() {
        isTracking = false;
        hasGpsFix = false;
        currentCompassHeadingDeg = -1f;
        currentCompassAccuracyDeg = -1f;

        try {
            // Stopping tracking also stops the foreground service; an exception here is ignored.
            LanvolioGpsService.stop(getContext());
        } catch (Exception err) {
            // Service may not be running.
        }

        if (locationManager != null) {
            try {
                if (gpsListener != null) {
                    // Each reference is set to null after removal, which lets a later
                    // startTracking build and register new listeners.
                    locationManager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
                if (networkListener != null) {
                    locationManager.removeUpdates(networkListener);
                    networkListener = null;
                }
                if (gnssCallback != null) {
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                    gnssCallback = null;
                }
            } catch (Exception err) {
                // Ignore teardown failures; tracking is already stopped.
            }
        }

        if (sensorManager != null) {
            if (stepListener != null) {
                try {
                    sensorManager.unregisterListener(stepListener);
                    stepListener = null;
                } catch (Exception err) {}
            }
            if (orientationListener != null) {
                try {
                    sensorManager.unregisterListener(orientationListener);
                    orientationListener = null;
                } catch (Exception err) {}
            }
            if (accelerometerStepListener != null) {
                try {
                    sensorManager.unregisterListener(accelerometerStepListener);
                    accelerometerStepListener = null;
                } catch (Exception err) {}
            }
        }
        // Step flags are cleared even if an unregister threw, so status queries then report no
        // active step source.
        stepSensorRegistered = false;
        stepSource = "none";
    }

    // Builds the event payload from the fix plus the current satellite, compass and step fields,
    // so each emitted location also carries all plugin state at the moment it is sent. Optional
    // Location values become JSON null when the fix lacks them.
    private JSObject formatLocation(Location location) {
        JSObject o = new JSObject();
        o.put("latitude", location.getLatitude());
        o.put("longitude", location.getLongitude());
        o.put("accuracy", location.hasAccuracy() ? (double) location.getAccuracy() : null);
        o.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
        o.put("speed", location.hasSpeed() ? (double) location.getSpeed() : null);
        o.put("bearing", location.hasBearing() ? (double) location.getBearing() : null);
        o.put(
            "bearingAccuracyDeg",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()
                ? (double) location.getBearingAccuracyDegrees()
                : null
        );
        if (currentCompassHeadingDeg >= 0) {
            // Rounds the heading to one decimal place; 359.96 rounds to 360.0, which is reported
            // as 0.0 to stay within [0, 360).
            double rounded = Math.round(currentCompassHeadingDeg * 10.0) / 10.0;
            o.put("compassHeading", rounded >= 360.0 ? 0.0 : rounded);
        } else {
            o.put("compassHeading", null);
        }
        o.put("compassHeadingAccuracyDeg", currentCompassAccuracyDeg >= 0
            ? Math.round(currentCompassAccuracyDeg * 10.0) / 10.0
            : null);
        o.put("satellites", satellitesUsed);
        o.put("satellitesInView", satellitesInView);
        o.put("meanCn0DbHz", Math.round(meanCn0DbHz * 10.0) / 10.0);
        o.put("dualFrequencyCount", dualFrequencyCount);
        o.put("hasDualFrequency", dualFrequencyCount > 0);
        o.put("totalSteps", totalStepsDetected);
        o.put("stepSensorAvailable", stepSensorAvailable);
        o.put("stepSensorRegistered", stepSensorRegistered);
        o.put("accelerometerFallbackAvailable", accelerometerFallbackAvailable);
        o.put("stepSource", stepSource);
        o.put("activityRecognitionPermissionGranted", hasActivityRecognitionPermission());
        long now = System.currentTimeMillis();
        long timeSinceStep = lastStepTimestampMs > 0 ? (now - lastStepTimestampMs) : -1;
        o.put("timeSinceLastStepMs", timeSinceStep);
        o.put("isPedestrianMoving", stepSensorRegistered
            ? (lastStepTimestampMs > 0 && timeSinceStep <= 3_500L) : JSONObject.NULL);
        String[] gnssArr;
        // Copied under the same lock the GNSS callback holds while rebuilding the set; the
        // HashSet's iteration order decides the joined order.
        synchronized (constellationsActive) {
            gnssArr = constellationsActive.toArray(new String[0]);
        }
        o.put("constellations", String.join(", ", gnssArr));
        o.put("provider", location.getProvider());
        o.put("time", location.getTime());
        // Report a GPS fix only while GPS fixes are fresh.
        o.put("hasGpsFix", hasFreshGpsFix());
        return o;
    }

    // Worked numbers: a GPS fix at 10,000 ms stays fresh through 12,500 ms and reads false from
    // 12,501 ms. With no GPS fix this session (timestamp 0), it is always false.
    private boolean hasFreshGpsFix() {
        return hasGpsFix
            && lastGpsTimestampMs > 0
            && System.currentTimeMillis() - lastGpsTimestampMs <= 2_500L;
    }

    // For "pdr" the time is replaced by the current wall clock, because the position is reused
    // from an older fix.
    private void emitLocation(Location location, String source) {
        JSObject o = formatLocation(location);
        o.put("source", source);
        if ("pdr".equals(source)) {
            o.put("time", System.currentTimeMillis());
        }
        notifyListeners("onLocationUpdate", o);
    }

    private void emitStepUpdate(int stepsDelta) {
        // Zero or negative deltas are dropped, so step-counter events that bring no new steps send
        // nothing.
        if (stepsDelta <= 0) return;
        JSObject o = new JSObject();
        o.put("stepsDelta", stepsDelta);
        o.put("totalSteps", totalStepsDetected);
        o.put("stepSource", stepSource);
        o.put("timestamp", System.currentTimeMillis());
        notifyListeners("onStepUpdate", o);
    }

    // Unregisters every listener and stops the foreground service before the plugin is destroyed.
    @Override
    protected void handleOnDestroy() {
        stopInternalTracking();
        super.handleOnDestroy();
    }
}
