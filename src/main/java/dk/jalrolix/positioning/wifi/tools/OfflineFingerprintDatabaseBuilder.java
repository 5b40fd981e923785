/*
 * Builds a fingerprint database offline from a directory of recorded scan files and writes it in
 * one of three formats. go() resets the collected state and turns each file in
 * fingerprintsDirectory into one Fingerprint, keeping that fingerprint's raw per-reading access
 * points. It then writes concatenated JSON fingerprints, a JSON array, or plain-text training
 * lines to fingerprintOutputFile or to standard output. The configuration fields must be set
 * before go() is called. A missing directory or a failed write surfaces as
 * FingerprintDatabaseBuildError.
 */
package dk.jalrolix.positioning.wifi.tools;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Coordinates;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.FingerprintBuilder;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

public class OfflineFingerprintDatabaseBuilder {

	public class FingerprintDatabaseBuildError extends RuntimeException {
		private static final long serialVersionUID = 5149855858718464354L;
	}
	
	private static final Logger log = Logger.getLogger(OfflineFingerprintDatabaseBuilder.class.getName());

	private static final String WIFI_PREFIX = "WIFI::";
	private static final String POSITION_PREFIX = "pos=";
	private static final String FILESUFFIX = ".fpr";
	
	public static final String PLAIN = "plain";
	public static final String ARRAY = "array";
	public static final String TRAINING = "training";
	
	
	/**
	 * Filled with the symbolic location, the MAC and the RSSI, in that order.
	 */
	private static final String DEFAULT_TRAINING_FORMAT = "%s %s %s";
	
	boolean verbose;
	File fingerprintsDirectory;
	
	private Collection<Fingerprint> fingerprints;
	/**
	 * For each fingerprint, one AccessPoint per parsed reading, each holding a single RSSI; only
	 * the training format uses it.
	 */
	private Map<Fingerprint, Collection<AccessPoint>> sourceData;

	
	public File fingerprintOutputFile;
	public String fingerprintFormat;
	public String trainingFormat;

	
	public void go() {
		// New collections on each run, so calling go() again does not add to earlier results.
		sourceData = new HashMap<Fingerprint, Collection<AccessPoint>>();
		fingerprints = new LinkedList<Fingerprint>();
		loadFingerprints();
		try {
			storeFingerprints();
		} catch (IOException e) {
			log.severe("Error storing fingerprints.");
			throw new FingerprintDatabaseBuildError();
		}
		
	}

	private void storeFingerprints() throws IOException {
		OutputStream output;
		if(fingerprintOutputFile == null) {
			String message = "No output file specified for fingerprint storage, using std out.";
			if(verbose) System.out.println(message);
			log.info(message);
			output =  System.out;
		} else {
			// An existing file only produces a warning; FileOutputStream then truncates and
			// overwrites it.
			if(!fingerprintOutputFile.createNewFile()) {
				log.warning("Cannot create fingerprint output file " + fingerprintOutputFile);
			}
			output =  new FileOutputStream(fingerprintOutputFile);
		}
		
		// A null or unknown format falls back to plain concatenated JSON.
		if(PLAIN.equals(fingerprintFormat)) {
			WiFiIO.storeFingerprints(fingerprints, output);
		} else if(ARRAY.equals(fingerprintFormat)) {
				WiFiIO.storeFingerprintsAsArray(fingerprints, output);
		} else if(TRAINING.equals(fingerprintFormat)) {
			String format = trainingFormat != null ? trainingFormat : DEFAULT_TRAINING_FORMAT;
			storeTrainingData(sourceData, output, format);
		} else {
			WiFiIO.storeFingerprints(fingerprints, output);
		}
		output.flush();
		output.close();
	}

	private void loadFingerprints() {
		if(fingerprintsDirectory != null && fingerprintsDirectory.isDirectory()) {
			// Each entry is loaded as a file. An IOException, including FileNotFoundException for
			// an entry that cannot be read, is logged and that entry skipped; other exceptions
			// propagate out of go().
			for(File file : fingerprintsDirectory.listFiles()) {
				try {
					loadFingerprint(file);
				} catch (IOException e) {
					log.warning("Error reading fingerprint from file " + file);
				}
			}
		} else {
			log.severe("Fingerprints directory does not exist, " + fingerprintsDirectory);
			throw new FingerprintDatabaseBuildError();
		}
	}

	// File format is 
	// WIFI::timestamp;pos=[COORD];clientId;MAC1=rssi1[,...];MAC2=rssi1[,...]
	// where the value after pos= may be empty
	private void loadFingerprint(File file) throws IOException {
		log.info("Loading fingerprint from file " + file);
		// Stays EMPTY if the file has no WIFI line; otherwise each line overwrites it, so the
		// fingerprint takes its position from the last line that parses.
		Coordinates coordinates = Coordinates.EMPTY;
		if(file.exists() && file.canRead()) {
			// One builder per file pools the readings of all lines by MAC, so a file becomes
			// exactly one fingerprint.
			FingerprintBuilder fb = Helper.startBuildingFingerprint();
			Collection<AccessPoint> aps = new LinkedList<AccessPoint>();
			FileReader source = new FileReader(file);
			BufferedReader br = new BufferedReader(source);
			try {
				while(br.ready()){
					String line = br.readLine();
					if(line.startsWith(WIFI_PREFIX)) {
						line = line.substring(WIFI_PREFIX.length());

						String[] tokens = line.split(";");

						// A line needs at least a timestamp, a position and a client id;
						// tokens[2], the client id, is not used.
						if(tokens.length < 3){
							log.warning("Malformed wifi reading " + line);
							continue;
						}

						String positionToken = tokens[1];

						// Example: a file named kitchen.fpr with a bare pos= yields the symbolic
						// location kitchen.
						if(positionToken.equals(POSITION_PREFIX))  {
							// no position given, use the file name as symbolic location
							coordinates = new Coordinates(0,0,0, file.getName().replace(FILESUFFIX, ""));
						} else {
							coordinates = parseCoordinates(positionToken.substring(POSITION_PREFIX.length()));
						}
						if(tokens.length > 3) {
							
							for(int i = 3; 
								i < tokens.length; i++) {
								String apReading =  tokens[i];
								String[] data = apReading.split("=");
								if(data.length == 2) {
									String mac = data[0];
									String[] apData = data[1].split(",");
									// Only the first comma-separated value is used; a non-integer
									// value throws NumberFormatException out of this method.
									int rssi = Integer.parseInt(apData[0]);
									AccessPoint ap = new AccessPoint(mac);
									ap.addSignalStrength(rssi);
									fb.addAccessPoint(ap);
									aps.add(ap);
								} else {
									log.warning("Malformed wifi reading in file " + file + " line " + line);
								}
							}
						} else {
							log.info("No access point readings found in wifi reading in file " + file + " line " + line);
						}
					}

				}
			} finally {
				br.close();
			}
			// Runs even when no line had readings, which gives a fingerprint with empty maps.
			Fingerprint fp = Helper.createFingerprint(coordinates, fb);
			fingerprints.add(fp);
			sourceData.put(fp, aps);
		} else {
			throw new FileNotFoundException();
		}
	}

	private Coordinates parseCoordinates(String coordinates) {	
		// The text after pos= becomes the symbolic location, and all numeric coordinates are zero.
		return new Coordinates(0d,0d,0d, coordinates);
	}
	
	private static void storeTrainingData(
			Map<Fingerprint, Collection<AccessPoint>> sourceData,
			OutputStream destination, String format) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(destination);
		
		try {
			// Writes one line per recorded RSSI; the order across fingerprints follows the HashMap
			// and is unspecified.
			for(Map.Entry<Fingerprint, Collection<AccessPoint>>  e : sourceData.entrySet()) {
				String fid = e.getKey().getCoordinates().getSymbolic();
				for(AccessPoint ap : e.getValue()) {
					for(Integer rssi : ap.getSignalStrengths()) {
						writer.append(String.format(format, fid, ap.getMAC(), rssi));
						writer.append('\n');
					}
				}
			}
			writer.flush();
			// Closing the writer also closes destination.
			writer.close();
		} catch (IOException e) {
			log.warning("Error storing training data, " + e.getMessage());
			throw e;
		}

	}


}
