package dk.jalrolix.positioning.wifi.tools;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.FingerprintAlgorithm;
import dk.jalrolix.positioning.wifi.HaeberlenGaussianAlgorithm;
import dk.jalrolix.positioning.wifi.PositionEstimate;
import dk.jalrolix.positioning.wifi.ProbabilityDistribution;
import dk.jalrolix.positioning.wifi.SampleBuilder;
import dk.jalrolix.positioning.wifi.WiFiPositionListener;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Accepts WiFi samples and calculates the likeliest position based on a fingerprint algorithm (Haeberlen by default) and a database of fingerprints.
 * <p/>
 * Position is published periodically or after a configurable number of samples.
 */
public class WiFiPositioning implements SampleBuilder {
    /**
     * Own copy of the stored fingerprints; equal entries collapse into one.
     */
    private final Set<Fingerprint> fingerprints;
    private SampleBuilder builder;
    public enum Mode {
        /**
         * Publish the latest position/probability distribution with a fixed interval
         */
        PERIODIC,

        /**
         * Publish the latest position/probability distribution based on the provided samples
         */
        SAMPLEBASED
    }

    private final Mode mode;

    /**
     * In PERIODIC mode, time in milliseconds between publications of latest probability distribution to listeners.
     * In SAMPLEBASED mode, number of samples between publications.
     */
    private final long n;

    private Timer periodicTimer;

    /**
     * Runs on the Timer thread, concurrently with addSample callers; the builder lock serializes
     * them.
     */
    private TimerTask periodicUpdateTask = new TimerTask() {
        @Override
        public void run() {
            doPeriodicUpdate();
        }
    };

    /**
     * Time in milliseconds before initial publication of latest guessed position to listeners.
     * Only used in PERIODIC mode
     */
    private long initialDelay = 1000; // TODO: The initial delay should be configurable: Maybe half of n seems as a good default?

    /**
     * Number of samples since last distribution publication.
     * Only used in SAMPLEBASED mode
     */
    private int sampleCounter;
    private final FingerprintAlgorithm fingerprintAlgorithm;

    private final Set<WiFiPositionListener> listeners = new HashSet<WiFiPositionListener>();

    /**
     * At most one thread, so listeners get publications in submission order and off the caller's
     * thread; it ends after a second without publications.
     */
    private Executor publisher = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable publication) {
            // A daemon when the publishing thread is one, as the periodic Timer's thread is.
            return new Thread(publication);
        }
    });

    public WiFiPositioning(InputStream storedFingerprints) {
        this(storedFingerprints, Mode.SAMPLEBASED, 1);
    }

    public WiFiPositioning(Collection<Fingerprint> storedFingerprints) {
        this(storedFingerprints, Mode.SAMPLEBASED, 1);
    }

    public WiFiPositioning(InputStream storedFingerprints, WiFiPositioning.Mode mode, long n) {
        this(storedFingerprints, mode, n, new HaeberlenGaussianAlgorithm());
    }

    public WiFiPositioning(Collection<Fingerprint> storedFingerprints, long n) {
        this(storedFingerprints, Mode.SAMPLEBASED, n, new HaeberlenGaussianAlgorithm());
    }

    public WiFiPositioning(InputStream storedFingerprints, long n) {
        this(storedFingerprints, Mode.SAMPLEBASED, n, new HaeberlenGaussianAlgorithm());
    }

    public WiFiPositioning(Collection<Fingerprint> storedFingerprints, WiFiPositioning.Mode mode, long n) {
        this(storedFingerprints, mode, n, new HaeberlenGaussianAlgorithm());
    }

    public WiFiPositioning(InputStream storedFingerprints, Mode mode, long n, FingerprintAlgorithm fingerprintAlgorithm) {
        this(WiFiIO.loadFingerprints(storedFingerprints), mode, n, fingerprintAlgorithm);
    }

    /**
     * In PERIODIC mode n must be positive or scheduleAtFixedRate throws IllegalArgumentException;
     * in SAMPLEBASED mode n <= 1 publishes after every sample.
     */
    public WiFiPositioning(Collection<Fingerprint> storedFingerprints, Mode mode, long n, FingerprintAlgorithm fingerprintAlgorithm) {
        this.mode = mode;
        this.n = n;
        this.fingerprintAlgorithm = fingerprintAlgorithm;

        this.fingerprints = new HashSet<Fingerprint>(storedFingerprints);
        // Never reassigned, so it stays a stable lock object.
        builder = Helper.startSample();

        if (mode == Mode.PERIODIC) {
            periodicTimer = new Timer(true);
            // First publication after initialDelay (1000 ms), then every n ms, until stop(); the
            // Timer thread is a daemon, so it does not keep the JVM running.
            periodicTimer.scheduleAtFixedRate(periodicUpdateTask, initialDelay, n);
        } else if (mode == Mode.SAMPLEBASED) {
            sampleCounter = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSample(String mac, int rssi) {
        // Keeps a publication from reading the builder while a sample is added.
        synchronized (builder) {
            builder.addSample(mac, rssi);
        }
        // Called outside the builder lock, so a publication in between may already include this
        // sample.
        checkSampleBasedStrategy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSample(String sample) {
        synchronized (builder) {
            builder.addSample(sample);
        }
        checkSampleBasedStrategy();
    }

    /**
     * Stops the periodic publications in PERIODIC mode; in SAMPLEBASED mode it does nothing.
     */
    public void stop() {
        if (periodicTimer != null) {
            periodicTimer.cancel();
        }
    }

    /**
     * Force a publication of latest guessed position to listeners.
     */
    private void doPeriodicUpdate() {
        publishSamples();
    }

    /**
     * Increment sample counter and check threshold.
     */
    private synchronized void checkSampleBasedStrategy() {
        // TODO: A DRIFT parameter should be incorporated in order to get a distribution even with no samples
        if (mode == Mode.SAMPLEBASED) {
            sampleCounter++;
            if (sampleCounter >= n) {
                sampleCounter = 0;
                publishSamples();
            }
        }
    }

    private void publishSamples() {
        synchronized (builder) {
            // Done under the builder lock so no sample lands mid-computation.
            Set<AccessPoint> samples = Helper.stopSample(builder);
            final ProbabilityDistribution probabilityDistribution = Helper.calculateProbabilityDistributionWithDistance(samples, fingerprints, fingerprintAlgorithm);
            final PositionEstimate position = probabilityDistribution.getBestGuess();

            final ArrayList<WiFiPositionListener> listenersToNotify;
            synchronized (listeners) {
                // Snapshot so listeners can be added or removed during notification without
                // holding the lock in listener code.
                listenersToNotify = new ArrayList<WiFiPositionListener>(listeners);
            }

            // TODO Check if publisher is idle before running task (to avoid filling queue with tasks)
            publisher.execute(new Runnable() {
                @Override
                public void run() {
                    for (WiFiPositionListener wiFiPositionListener : listenersToNotify) {
                        // Each listener gets the best guess first, then the full distribution.
                        wiFiPositionListener.positionUpdated(position);
                        wiFiPositionListener.positionUpdated(probabilityDistribution);
                    }
                }
            });
        }
    }

    /**
     * <p>addWiFiPositionListener.</p>
     *
     * @param listener a {@link dk.jalrolix.positioning.wifi.WiFiPositionListener} object.
     */
    public void addWiFiPositionListener(WiFiPositionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * <p>removeWiFiPositionListener.</p>
     *
     * @param listener a {@link dk.jalrolix.positioning.wifi.WiFiPositionListener} object.
     */
    public void removeWiFiPositionListener(WiFiPositionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
