/*
 * Counts walking steps from raw accelerometer readings by tracking the magnitude of each sample
 * and looking for a peak, then a lower valley, then another peak. addSample is the only entry
 * point. Each call judges the previous reading (the candidate) against its two neighbours and an
 * adaptive band around a running average, then hands extremes to acceptPeak or acceptValley, which
 * share the peak and valley fields and count the step. Gaps, out-of-order timestamps or a pause in
 * gait restart the signal state but keep the count; only reset clears the count too.
 */
package ru.lanvolio.app;

import java.util.ArrayDeque;
import java.util.Deque;

final class AccelerometerStepDetector {
    /**
     * Number of recent magnitudes kept for the spread estimate that sets the width of the
     * detection band.
     */
    private static final int MAGNITUDE_WINDOW = 25;
    /**
     * Divisor applied to that spread: a standard deviation of 3.0 m/s² gives a band half-width of
     * 0.5.
     */
    private static final double ALPHA = 6.0;
    private static final double MIN_ADAPTIVE_MAGNITUDE_MPS2 = 0.25;
    private static final double MIN_PEAK_VALLEY_SWING_MPS2 = 0.8;
    /**
     * Peaks closer than 280 ms are merged into one, which caps counting at about 3.5 steps per
     * second.
     */
    private static final long MIN_STEP_INTERVAL_NS = 280_000_000L;
    private static final long MAX_CONTIGUOUS_SAMPLE_GAP_NS = 1_000_000_000L;
    private static final long MAX_GAIT_EXTREMUM_GAP_NS = 1_500_000_000L;

    private final Deque<Double> magnitudeSamples = new ArrayDeque<>();
    private boolean initialized;
    private boolean valleySeen;
    private boolean peakSeen;
    private double lastValleyMagnitude;
    private double lastPeakMagnitude;
    /**
     * Middle sample of a three-sample window. It is judged only when the following sample arrives,
     * so extremes are found one sample late and carry the candidate's own timestamp.
     */
    private double candidateMagnitude;
    private double previousMagnitude;
    /**
     * Centre of the detection band. It starts at standard gravity and, after each step, moves to
     * the midpoint of that step's valley and peak.
     */
    private double stepAverageMagnitude = 9.81;
    private long lastValleyTimestampNs;
    private long lastPeakTimestampNs;
    private long candidateTimestampNs;
    private long lastGaitExtremumTimestampNs;
    private long previousSampleTimestampNs;
    private int totalSteps;

    /**
     * Returns true only when this sample completed a new step. Readings with non-finite axes or a
     * non-positive timestamp are ignored without touching any state.
     */
    boolean addSample(float x, float y, float z, long timestampNs) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || timestampNs <= 0) return false;

        final double norm = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (!Double.isFinite(norm)) return false;

        // A first sample, a timestamp that does not move forward, or a gap over one second
        // restarts the signal state from this sample, so neighbours are never compared across the
        // break; totalSteps is kept.
        if (!initialized
                || timestampNs <= previousSampleTimestampNs
                || timestampNs - previousSampleTimestampNs > MAX_CONTIGUOUS_SAMPLE_GAP_NS) {
            resetSignalState();
            initialized = true;
            previousMagnitude = norm;
            previousSampleTimestampNs = timestampNs;
            addBounded(magnitudeSamples, norm, MAGNITUDE_WINDOW);
            return false;
        }
        // If no peak or valley has been accepted for over 1.5 s, the walker is taken to have
        // stopped and detection restarts in the same way.
        if (lastGaitExtremumTimestampNs > 0
                && timestampNs - lastGaitExtremumTimestampNs > MAX_GAIT_EXTREMUM_GAP_NS) {
            resetSignalState();
            initialized = true;
            previousMagnitude = norm;
            previousSampleTimestampNs = timestampNs;
            addBounded(magnitudeSamples, norm, MAGNITUDE_WINDOW);
            return false;
        }

        // The band comes from the 25 magnitudes before this one; with fewer than two of them the
        // spread is zero and the 0.25 floor applies. Example: a spread of 1.2 gives 0.2, so 0.25
        // is used, and with an average of 9.81 a peak must exceed 10.06.
        final double threshold = Math.max(MIN_ADAPTIVE_MAGNITUDE_MPS2, standardDeviation(magnitudeSamples) / ALPHA);
        final double average = stepAverageMagnitude;
        final double candidate = candidateMagnitude;
        final boolean valley = candidate <= previousMagnitude
            && candidate < norm
            && candidate < average - threshold;
        final boolean peak = candidate >= previousMagnitude
            && candidate > norm
            && candidate > average + threshold;
        boolean stepChanged = false;
        if (peak) {
            lastGaitExtremumTimestampNs = candidateTimestampNs;
            stepChanged = acceptPeak(candidate, candidateTimestampNs);
        } else if (valley) {
            lastGaitExtremumTimestampNs = candidateTimestampNs;
            acceptValley(candidate, candidateTimestampNs);
        }

        // Shift the window: the old candidate becomes the previous sample and this reading becomes
        // the new candidate.
        addBounded(magnitudeSamples, norm, MAGNITUDE_WINDOW);
        previousMagnitude = candidateMagnitude;
        previousSampleTimestampNs = timestampNs;
        candidateMagnitude = norm;
        candidateTimestampNs = timestampNs;
        return stepChanged;
    }

    /**
     * A peak within 280 ms of the last one never counts. It replaces the stored peak only if it is
     * taller, so a jittery crest ends up as one peak at its highest point.
     */
    private boolean acceptPeak(double peak, long timestampNs) {
        if (peakSeen && timestampNs - lastPeakTimestampNs < MIN_STEP_INTERVAL_NS) {
            if (peak > lastPeakMagnitude) {
                lastPeakMagnitude = peak;
                lastPeakTimestampNs = timestampNs;
                if (!valleySeen) candidateMagnitude = peak;
            }
            return false;
        }

        boolean stepChanged = false;
        // A step needs a peak, then a later valley, then this peak, with both peaks at least 0.8
        // m/s² above the valley. Example: peak 11.0, valley 9.0, then peak 10.8 counts a step and
        // moves the average to (9.0 + 10.8) / 2 = 9.9.
        if (peakSeen
                && valleySeen
                && timestampNs > lastValleyTimestampNs
                && lastPeakMagnitude - lastValleyMagnitude >= MIN_PEAK_VALLEY_SWING_MPS2
                && peak - lastValleyMagnitude >= MIN_PEAK_VALLEY_SWING_MPS2
                && timestampNs - lastPeakTimestampNs >= MIN_STEP_INTERVAL_NS) {
            totalSteps += 1;
            stepAverageMagnitude = (lastValleyMagnitude + peak) / 2.0;
            stepChanged = true;
        }

        // Every accepted peak starts a new cycle. Clearing valleySeen forces a fresh valley before
        // the next step, so the first peak after a restart never counts on its own.
        lastPeakMagnitude = peak;
        lastPeakTimestampNs = timestampNs;
        peakSeen = true;
        valleySeen = false;
        return stepChanged;
    }

    /**
     * Valleys count only after a peak and later than it. Among several such valleys, the deepest
     * is kept for the swing test.
     */
    private void acceptValley(double valley, long timestampNs) {
        if (peakSeen && timestampNs > lastPeakTimestampNs && (!valleySeen || valley < lastValleyMagnitude)) {
            lastValleyMagnitude = valley;
            lastValleyTimestampNs = timestampNs;
            valleySeen = true;
        }
    }

    /**
     * Population standard deviation, dividing by n rather than n - 1.
     */
    private static double standardDeviation(Deque<Double> values) {
        if (values.size() < 2) return 0.0;
        double sum = 0.0;
        for (double value : values) sum += value;
        final double mean = sum / values.size();
        double variance = 0.0;
        for (double value : values) {
            final double delta = value - mean;
            variance += delta * delta;
        }
        return Math.sqrt(variance / values.size());
    }

    private static <T> void addBounded(Deque<T> values, T value, int maxSize) {
        values.addLast(value);
        while (values.size() > maxSize) values.removeFirst();
    }

    int getTotalSteps() {
        return totalSteps;
    }

    /**
     * Full reset including the step count, unlike the internal restarts on gaps.
     */
    void reset() {
        resetSignalState();
        totalSteps = 0;
    }

    private void resetSignalState() {
        magnitudeSamples.clear();
        initialized = false;
        valleySeen = false;
        peakSeen = false;
        lastValleyMagnitude = 0.0;
        lastPeakMagnitude = 0.0;
        candidateMagnitude = 0.0;
        previousMagnitude = 0.0;
        stepAverageMagnitude = 9.81;
        lastValleyTimestampNs = 0L;
        lastPeakTimestampNs = 0L;
        candidateTimestampNs = 0L;
        lastGaitExtremumTimestampNs = 0L;
        previousSampleTimestampNs = 0L;
    }
}
