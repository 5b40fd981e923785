/*
 * Runs the Starter command-line tool in a child JVM, started with the current java binary and
 * class path, inside a TemporaryFolder. Relative input and output names therefore resolve there.
 * Each test writes raw log files, runs one set of options, then checks the exit code, standard
 * output and the files written. The cases cover help, raw cleaning, splitting by timestamp or by
 * manual '#' headers, building databases from a folder of .fpr files in plain, array and training
 * formats, and a logging configuration.
 */
package dk.jalrolix.positioning.wifi.tools;

import static dk.jalrolix.positioning.wifi.TestFingerprints.bySymbolic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

/**
 * Runs Starter as its users do, in a JVM of its own with a temporary working folder.
 */
public class StarterTest {

    /**
     * A WiFi line with an empty pos= field and one access point; several tests check how pos gets
     * filled in.
     */
    private static final String WIFI_55 = "WIFI::1700000000100;pos=;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-60,2412";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Standard error is discarded. Standard output is read to the end before waitFor, so a child
     * that fills the output pipe cannot block the wait. The exit code is then asserted and the
     * output returned.
     */
    private String run(int expectedExitCode, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Starter.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(folder.getRoot())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, process.waitFor());
        return out;
    }

    private File write(String name, String... lines) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Creating parent folders lets names such as fp/kitchen.fpr land in a subfolder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void helpNoOptionsOrUnknownOptionPrintTheOptionsAndExitWith1() throws Exception {
        // Help, no options and an unknown option all exit with 1 and print the option list.
        assertTrue(run(1, "--help").contains("--fingerprints"));
        assertTrue(run(1).contains("--input"));
        assertTrue(run(1, "--nosuchoption").contains("--split"));
    }

    @Test
    public void rawProcessingCleansAndConvertsToStandardOut() throws Exception {
        write("raw.txt", "USER_TIMESTAMP::1700000000000", "ACCEL::1;2;3", "GPS_LOCATION::55.0;12.0", WIFI_55);

        // --clean drops the accelerometer and GPS lines, which leaves two. --convertepoch appends
        // a time of day to the timestamp line; only the hh:mm:ss form of that time is checked.
        String[] lines = run(0, "--input", "raw.txt", "--clean", "--convertepoch").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("USER_TIMESTAMP::1700000000000::\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(WIFI_55, lines[1]);

        // A missing input file gives empty output and exit code 0.
        assertEquals("", run(0, "--input", "missing.txt"));
    }

    @Test
    public void splitWithMapWritesOneFileAFingerprintWithZones() throws Exception {
        // The GSM line comes before any USER_TIMESTAMP header and appears in no output file; each
        // header starts the next numbered file.
        write("raw.txt", "GSM::before any header", "USER_TIMESTAMP::1700000000000", WIFI_55,
                "USER_TIMESTAMP::1700000001000", "USER_INPUT::door", "ACCEL::1;2;3", WIFI_55);

        run(0, "--input", "raw.txt", "--split", "--map", "--clean");

        // With --map, the empty pos becomes a zone, a dash and the two-digit file number. File 00
        // has no USER_INPUT and gets null. File 01 follows USER_INPUT::door and gets 02. The
        // USER_INPUT line itself is not written.
        assertEquals(Arrays.asList("USER_TIMESTAMP::1700000000000", WIFI_55.replace("pos=", "pos=null-00")), read("00.fpr"));
        assertEquals(Arrays.asList("USER_TIMESTAMP::1700000001000", WIFI_55.replace("pos=", "pos=02-01")), read("01.fpr"));
    }

    @Test
    public void splitOnManuallyTaggedHeaders() throws Exception {
        // With --manualseparator, a line starting with '#' begins a new file. It is named from the
        // header with the number padded to two digits and any text kept, so "#2 hall" becomes "02
        // hall.fpr". A USER_TIMESTAMP line after it does not start another file.
        write("raw.txt", "#1", WIFI_55, "#2 hall", "USER_TIMESTAMP::1700000000000", WIFI_55.replace("-60", "-70"));

        run(0, "--input", "raw.txt", "--split", "--manualseparator");

        assertEquals(Arrays.asList("#1", WIFI_55), read("01.fpr"));
        assertEquals(Arrays.asList("#2 hall", "USER_TIMESTAMP::1700000000000", WIFI_55.replace("-60", "-70")), read("02 hall.fpr"));
    }

    /**
     * kitchen.fpr takes its location from the file name and reads one access point on two lines.
     */
    private void writeFingerprintsFolder() throws IOException {
        // MAC 55 is read twice in kitchen.fpr (-60, -62) and MAC 66 once (-70).
        write("fp/kitchen.fpr", "USER_TIMESTAMP::1700000000000",
                "WIFI::1700000000100;pos=;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-60,2412;00:11:22:33:44:66=-70,2437",
                "WIFI::1700000000200;pos=;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-62,2412");
        // The location comes from pos=hall in the line; the file name 2 is not a key in the
        // result.
        write("fp/2.fpr", "WIFI::1700000000300;pos=hall;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-80,2412");
    }

    @Test
    public void fingerprintsBuildPlainAndArrayDatabases() throws Exception {
        writeFingerprintsFolder();

        // Plain output written to db.json is read back from a stream and keyed by location.
        run(0, "--fingerprints", "fp", "--output", "db.json", "--format", "plain");
        Map<String, Fingerprint> plain = bySymbolic(WiFiIO.loadFingerprints(new FileInputStream(new File(folder.getRoot(), "db.json"))));
        assertEquals(2, plain.size());
        Fingerprint kitchen = plain.get("kitchen");
        // The two readings -60 and -62 give a mean of -61 and a deviation of 1; the single reading
        // of MAC 66 gives a deviation of 0.
        assertEquals(-61d, kitchen.getAverageSignalStrengths().get("00:11:22:33:44:55"), 1e-9);
        assertEquals(1d, kitchen.getStandardDeviations().get("00:11:22:33:44:55"), 1e-9);
        assertEquals(0d, kitchen.getStandardDeviations().get("00:11:22:33:44:66"), 0d);
        assertEquals(-80d, plain.get("hall").getAverageSignalStrengths().get("00:11:22:33:44:55"), 1e-9);

        // Without --output, the array format goes to standard output as a JSON array.
        String array = run(0, "--fingerprints", "fp", "--format", "array");
        assertTrue(array.startsWith("["));
        assertEquals(plain.keySet(), bySymbolic(WiFiIO.loadFingerprints(array)).keySet());
    }

    @Test
    public void trainingDataHoldsEachReadingOnce() throws Exception {
        writeFingerprintsFolder();

        // One line per reading as location, MAC and value; sorting makes the comparison
        // independent of output order.
        List<String> lines = Arrays.asList(run(0, "--fingerprints", "fp", "--format", "training").split("\n"));
        Collections.sort(lines);
        assertEquals(Arrays.asList("hall 00:11:22:33:44:55 -80", "kitchen 00:11:22:33:44:55 -60",
                "kitchen 00:11:22:33:44:55 -62", "kitchen 00:11:22:33:44:66 -70"), lines);
    }

    @Test
    public void logConfigurationIsReadAndMissingFolderIsReported() throws Exception {
        File log = new File(folder.getRoot(), "run.log");
        // The properties send java.util.logging records to run.log in the temporary folder through
        // a FileHandler with SimpleFormatter.
        write("log.properties", "handlers=java.util.logging.FileHandler",
                "java.util.logging.FileHandler.pattern=" + log.getPath(),
                "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter");

        // A regular file in place of the folder is reported the same way.
        for (String fingerprints : Arrays.asList("nowhere", "log.properties")) {
            // The failure shows only in the log: the exit code stays 0 and standard output stays
            // empty.
            assertEquals("", run(0, "--fingerprints", fingerprints, "--log", "log.properties"));
            String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains("Unable to build fingerprint database."));
        }
    }
}
