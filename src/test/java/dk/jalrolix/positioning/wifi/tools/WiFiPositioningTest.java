/*
 * Tests WiFiPositioning in both modes with a two-location database: kitchen with mean -60 and hall
 * with mean -80, both with deviation 2 on one MAC. Recorder keeps what is published in blocking
 * queues, so the test thread waits up to 5 seconds for results from the publisher thread. The
 * sample-based instance is loaded from a stored stream with the argument 2 and publishes after two
 * samples. The periodic one keeps publishing from its last samples until stop.
 */
package dk.jalrolix.positioning.wifi.tools;

import static dk.jalrolix.positioning.wifi.TestFingerprints.fingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.PositionEstimate;
import dk.jalrolix.positioning.wifi.ProbabilityDistribution;
import dk.jalrolix.positioning.wifi.WiFiPositionListener;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

public class WiFiPositioningTest {

    private static final String A = "00:11:22:33:44:55";

    private final List<Fingerprint> database = Arrays.asList(
            fingerprint("kitchen", A, -60, 2),
            fingerprint("hall", A, -80, 2));

    /**
     * The queues are thread-safe and publisher is volatile because the calls arrive on another
     * thread, which the test thread then inspects.
     */
    private static class Recorder implements WiFiPositionListener {
        final LinkedBlockingQueue<PositionEstimate> guesses = new LinkedBlockingQueue<PositionEstimate>();
        final LinkedBlockingQueue<ProbabilityDistribution> distributions = new LinkedBlockingQueue<ProbabilityDistribution>();
        volatile Thread publisher;

        public void positionUpdated(PositionEstimate bestGuess) {
            // Records the calling thread, so tests can check whether it is a daemon and whether it
            // ends.
            publisher = Thread.currentThread();
            guesses.add(bestGuess);
        }

        public void positionUpdated(ProbabilityDistribution probabilityDistribution) {
            distributions.add(probabilityDistribution);
        }

        PositionEstimate nextGuess() throws InterruptedException {
            // Returns null after 5 seconds instead of hanging when nothing is published.
            return guesses.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void sampleBasedPublishesNearestFingerprintToListeners() throws Exception {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        WiFiIO.storeFingerprints(database, stored);
        WiFiPositioning positioning = new WiFiPositioning(new ByteArrayInputStream(stored.toByteArray()), 2);
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        positioning.addWiFiPositionListener(kept);
        positioning.addWiFiPositionListener(removed);
        // This listener is added and then removed, so it must receive nothing.
        positioning.removeWiFiPositionListener(removed);

        positioning.addSample(A, -61);
        // Readings -61 and the -63 from the log line average -62. That gives kitchen a distance of
        // |-62 - -60| = 2 and hall a distance of |-62 - -80| = 18.
        positioning.addSample("WIFI::1700000000100;pos=;id=aa:bb:cc:dd:ee:ff;" + A + "=-63,2412");
        PositionEstimate guess = kept.nextGuess();
        assertEquals("kitchen", guess.getCoordinates().getSymbolic());
        assertEquals(2d, guess.getDistance(), 1e-9);
        ProbabilityDistribution distribution = kept.distributions.poll(5, TimeUnit.SECONDS);
        assertEquals(2, distribution.getDistribution().size());
        for (PositionEstimate estimate : distribution.getDistribution()) {
            assertEquals(estimate.getCoordinates().getSymbolic().equals("kitchen") ? 2d : 18d, estimate.getDistance(), 1e-9);
        }

        // The next two readings average -80, exactly the hall mean.
        positioning.addSample(A, -79);
        positioning.addSample(A, -81);
        assertEquals("hall", kept.nextGuess().getCoordinates().getSymbolic());
        assertTrue(removed.guesses.isEmpty());

        // The idle publisher thread ends, so it does not keep the JVM running.
        kept.publisher.join(5000);
        assertFalse(kept.publisher.isAlive());
    }

    @Test
    public void periodicPublishesWithoutFurtherSamples() throws Exception {
        // Built from a list with the interval argument 100 instead of a stream.
        WiFiPositioning positioning = new WiFiPositioning(new ArrayList<Fingerprint>(database), WiFiPositioning.Mode.PERIODIC, 100);
        Recorder recorder = new Recorder();
        positioning.addWiFiPositionListener(recorder);
        positioning.addSample(A, -80);

        assertEquals("hall", recorder.nextGuess().getCoordinates().getSymbolic());
        assertTrue(recorder.publisher.isDaemon());

        positioning.stop();
        // The sleep lets any publication already in progress land before the queue is cleared; an
        // empty poll afterwards shows that publishing has stopped.
        Thread.sleep(300);
        recorder.guesses.clear();
        assertNull(recorder.guesses.poll(300, TimeUnit.MILLISECONDS));
    }
}
