package dk.jalrolix.positioning.wifi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RawDataProcessor
 * <p/>
 * Simple class for processing and filtering fingerprints.
 */
public class RawDataProcessor {

    /**
     * Locally kept logger.
     */
    private static final Logger log = Logger.getLogger(RawDataProcessor.class.getName());

    /**
     * Must be set through setFile before go(), which reads it first and throws IOException when
     * the file cannot be read.
     */
    private File samplesFile;

    /**
     * Flag, if set, convert epoch to human/readable
     */
    boolean convertEpochs = false;

    /**
     * Flag, if set, clean raw data from sensor, GSM and location entries
     */
    boolean clean = false;

    /**
     * Flag, if set, split raw file in fingerprint files
     */
    boolean split = false;
    /**
     * When set, USER lines are dropped and WIFI pos= values are prefixed with zone and fingerprint
     * name; applied only when splitting.
     */
    boolean map = false;
    /**
     * Keys must equal the fingerprint names exactly as generated, e.g. "05", so a manual name with
     * a trailing comment finds no zone.
     */
    private Map<String, String> zones;

    /**
     * Controls if a manually defined separator should be used rather than a default separator.
     */
    public boolean useManualSeparator = false;
    /**
     * Used for automatic counter.
     */
    private int fingerprintCounter;

    /**
     * Each fingerprint name maps to exactly one zone; several names can share a zone, e.g. "26"
     * alone forms zone "05".
     */
    public RawDataProcessor() {
        zones = new HashMap<String, String>();
        zones.put("02", "01");
        zones.put("03", "01");
        zones.put("04", "01");
        zones.put("05", "01");
        zones.put("16", "01");
        zones.put("17", "01");
        zones.put("18", "01");
        zones.put("19", "01");
        zones.put("20", "01");
        zones.put("21", "01");
        zones.put("22", "01");

        zones.put("01", "02");
        zones.put("08", "02");
        zones.put("09", "02");
        zones.put("14", "02");
        zones.put("23", "02");

        zones.put("11", "03");
        zones.put("12", "03");
        zones.put("13", "03");
        zones.put("15", "03");

        zones.put("10", "04");
        zones.put("41", "04");
        zones.put("42", "04");
        zones.put("43", "04");
        zones.put("44", "04");

        zones.put("26", "05");

        zones.put("24", "06");
        zones.put("25", "06");
        zones.put("27", "06");
        zones.put("28", "06");
        zones.put("29", "06");
        zones.put("30", "06");
        zones.put("31", "06");
        zones.put("32", "06");
        zones.put("33", "06");
        zones.put("34", "06");

        zones.put("37", "07");
        zones.put("38", "07");
        zones.put("39", "07");
        zones.put("40", "07");
    }

    /**
     * Go through the raw data file once, while splitting, filtering and processing it.
     *
     * @throws IOException if samples file cannot be read
     */
    void go() throws IOException {
        // Reset per run so automatic names restart at 00.
        fingerprintCounter = 0;

        if (!samplesFile.canRead()) {
            log.severe("Cannot read file " + samplesFile);
            throw new IOException("Cannot read file " + samplesFile);
        }

        BufferedReader br = new BufferedReader(new FileReader(samplesFile));

        if (split) {
            PrintWriter pw = null;
            String currentFingerprintName = null;
            while (br.ready()) {
                String line = br.readLine();

                // Lines before the first fingerprint header are dropped, since no writer exists
                // yet.
                if (isNewFingerprint(line)) {
                    if (pw != null) {
                        // Finish up previous file.
                        pw.flush();
                        pw.close();
                    }

                    // Create new file for next fingerprint
                    currentFingerprintName = getFingerprintName(line);
                    // Written to the working directory; PrintWriter truncates an existing file of
                    // the same name.
                    File currentOutput = new File(currentFingerprintName + ".fpr");
                    pw = new PrintWriter(currentOutput);
                    // The header is written as read, so clean, convertEpochs and map never touch
                    // it.
                    pw.println(line);
                } else {
                    if (pw != null) {
                        line = processLine(line);
                        // Mapping only sees lines that survived cleaning.
                        if (line != null && map) {
                            line = map(line, currentFingerprintName);
                        }

                        if (line != null) {
                            pw.println(line); // Only write non-null lines to file.
                        }
                    }
                }
            }

            if (pw != null) {
                pw.flush();
                pw.close();
            }
        } else {
            // Without split, headers are processed like any other line, output goes to standard
            // out, and map has no effect.
            while (br.ready()) {
                String line = br.readLine();
                line = processLine(line);
                if (line != null) {
                    // Only write non-null lines to file.
                    System.out.println(line);
                }
            }
        }

        br.close();
    }

    /**
     * Return the name of the next fingerprint.
     *
     * @param line line containing a line with a potential name definition, "#".
     * @return name of fingerprint
     * @throws IOException if name cannot be extracted
     */
    private String getFingerprintName(String line) throws IOException {
        if (useManualSeparator) {
            return getFingerprintNameFromManualDefinedTag(line);
        } else {
            return getFingerprintNameFromAutomaticTag(line);
        }
    }

    /**
     * Extracts fingerprint name for automatically generated tags.
     *
     * @param line determined the be a line with a potential fingerprint
     * @return scan name (defined from counter)
     * @throws IOException if line is determined to not be a fingerprint
     */
    private String getFingerprintNameFromAutomaticTag(String line) throws IOException {
        if (!line.startsWith("USER_TIMESTAMP")) {
            log.severe("Unknown fingerprint id " + line);
            throw new IOException("Unknown fingerprint id");
        }

        // Zero-padded to at least two digits: counter 0 gives "00", 7 gives "07", 123 gives "123".
        return String.format("%02d", fingerprintCounter++);
    }

    /**
     * Extracts fingerprint name from manually defined tag.
     *
     * @param line defined to be a line with a potential fingerprint name
     * @return scan name from line
     * @throws IOException if line is determined not to contain rescan name
     */
    private String getFingerprintNameFromManualDefinedTag(String line) throws IOException {
        // Header form is "#<digits><rest>", e.g. "#5 hall" gives id 5 and comment " hall", name
        // "05 hall"; "#" without digits throws and aborts the run.
        Pattern p = Pattern.compile("^#(\\d+)(.*)$");
        Matcher m = p.matcher(line);
        if (!m.matches()) {
            log.severe("Unknown fingerprint id " + line);
            throw new IOException("Unknown fingerprint id");
        }

        int id = 0;
        String comment = "";
        // The pattern has two groups, so both branches always run; group 2 may be empty. Digits
        // beyond int range throw NumberFormatException.
        if (m.groupCount() > 0) {
            id = Integer.parseInt(m.group(1));
        }
        if (m.groupCount() > 1) {
            comment = m.group(2);
        }

        return String.format("%02d%s", id, comment);
    }

    /**
     * Return true if line is start of new fingerprint.
     */
    private boolean isNewFingerprint(String line) {
        // Only one separator kind is active: in manual mode USER_TIMESTAMP lines are ordinary
        // data, otherwise "#" lines are.
        if (useManualSeparator && line.startsWith("#")) {
            return true;
        }

        if (!useManualSeparator && line.startsWith("USER_TIMESTAMP")) {
            return true;
        }

        return false;
    }

    /**
     * Process line.
     */
    private String processLine(String line) {
        if (line != null && clean) {
            line = clean(line);
        }

        if (line != null && convertEpochs) {
            line = convertEpochToHuman(line);
        }

        return line;
    }

    /**
     * Process mapping of zones in raw file. Remove USER lines and prefix WIFI positions with zone and fingerprint name.
     */
    private String map(String line, String fingerprintName) {
        // Names absent from zones give null here.
        String zone = lookupZone(fingerprintName);

        if (line.startsWith("USER")) {
            return null;
        }

        if (line.startsWith("WIFI")) {
            // Every "pos=" occurrence is rewritten, e.g. zone "06", name "24": "pos=x" becomes
            // "pos=06-24x".
            line = line.replaceAll("pos=", "pos=" + zone + "-"+fingerprintName);
        }

        return line;
    }

    private String lookupZone(String fingerprintName) {
        return zones.get(fingerprintName);
    }

    /**
     * Clean raw data of sensor, GSM and location lines.
     */
    private String clean(String line) {
        if (hasCleanable(line)) {
            line = null;
        }

        return line;
    }

    /**
     * Return true if line is a cleanable entry.
     */
    private boolean hasCleanable(String line) {
        // Prefix match, so any line starting with these tags is removed.
        if (line.startsWith("ACCEL")) {
            return true;
        }
        if (line.startsWith("MAG")) {
            return true;
        }
        if (line.startsWith("GSM")) {
            return true;
        }
        if (line.startsWith("GPS_SNR")) {
            return true;
        }
        if (line.startsWith("ORIENTATION")) {
            return true;
        }
        if (line.startsWith("NETWORK_LOCATION")) {
            return true;
        }
        if (line.startsWith("GPS_LOCATION")) {
            return true;
        }

        return false;
    }

    /**
     * Convert epoch to human readable.
     */
    private String convertEpochToHuman(String line) {
        if (line.contains("USER_TIMESTAMP")) {
            // Expects "<tag>::<millis>"; the part after the first "::" must parse as a long or
            // NumberFormatException is thrown. Matched by contains, not prefix. Only time of day
            // is appended, in the default time zone.
            long epoch = Long.parseLong(line.split("::")[1]);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(epoch);
            String human = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
            line += "::" + human;
        }
        return line;
    }

    /**
     * <p>setFile.</p>
     *
     * @param samplesFile a {@link File} object.
     */
    void setFile(File samplesFile) {
        this.samplesFile = samplesFile;
    }
}
