/*
 * Serializes WiFi access-point samples and fingerprints to and from JSON with Gson, over streams
 * or strings. Writers emit one JSON value per object back to back, or wrap fingerprints in a JSON
 * array. Readers use a JsonStreamParser, so they accept a sequence of concatenated top-level
 * values; for fingerprints each value may be a single object or an array of them. The String
 * helpers go through the stream methods via in-memory byte buffers. Stream writers are flushed but
 * not closed, so the caller keeps ownership of the stream.
 */
package dk.jalrolix.positioning.wifi.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonStreamParser;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Fingerprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class WiFiIO {
	private static final Logger log = Logger.getLogger(WiFiIO.class.getName());

	private WiFiIO() {
	}

	/**
	 * Reads every top-level JSON value in the stream as one AccessPoint, decoding with the
	 * platform default charset. Duplicates collapse according to AccessPoint's equals and
	 * hashCode, and an empty stream gives an empty set.
	 */
	public static Set<AccessPoint> loadSample(ByteArrayInputStream source) {
		Set<AccessPoint> result = new HashSet<AccessPoint>();
		Gson g = new Gson();
		InputStreamReader reader = new InputStreamReader(source);
		JsonStreamParser parser = new JsonStreamParser(reader);
		while (parser.hasNext()) {
			JsonElement elm = parser.next();
			AccessPoint accessPoint = g.fromJson(elm, AccessPoint.class);
			result.add(accessPoint);
		}
		return result;
	}

	/**
	 * Writes each access point as compact JSON directly after the previous one with no separator,
	 * which is the layout loadSample's stream parser reads back.
	 */
	public static void storeSample(Set<AccessPoint> sample, OutputStream destination) {
		OutputStreamWriter writer = new OutputStreamWriter(destination);

		Gson gson = new Gson();
		for(AccessPoint accessPoint : sample) {
			gson.toJson(accessPoint, writer);
		}

		// The flush is required because the writer buffers and is never closed, so unflushed
		// output would stay in it; a failure is only logged.
		try {
			writer.flush();
		} catch (IOException e) {
			log.severe("Error flushing output stream");
		}
	}

	public static void storeFingerprint(Fingerprint fingerprint, OutputStream destination) {

		OutputStreamWriter writer = new OutputStreamWriter(destination);

		// Pretty-printed, so each fingerprint spans several lines; loadFingerprints reads values,
		// not lines, so the layout does not matter when reading back.
		Gson g = new GsonBuilder().setPrettyPrinting().create();
		g.toJson(fingerprint, writer);
		try {
			writer.flush();
		} catch (IOException e) {
			log.severe("Error flushing output stream");
		}
	}

	public static Fingerprint loadFingerprint(InputStream source) {
		// Takes whichever element the set's iterator returns first, so with several fingerprints
		// in the source the choice is unspecified; an empty source throws NoSuchElementException.
		return loadFingerprints(source).iterator().next();
	}

	public static void storeFingerprints(Collection<Fingerprint> fingerprints, OutputStream destination) {
		// Each call flushes its own writer, so consecutive fingerprints land in order on the
		// shared stream as concatenated objects.
		for(Fingerprint fingerprint: fingerprints) {
			storeFingerprint(fingerprint, destination);
		}
	}

	public static void storeFingerprintsAsArray(Collection<Fingerprint> fingerprints, OutputStream destination) {
		OutputStreamWriter writer = new OutputStreamWriter(destination);
		try {
			// Every append is flushed at once because storeFingerprint writes through a separate
			// writer on the same stream; without the flush the bracket or comma could stay in this
			// writer's buffer and come out after the fingerprint text.
			writer.append("[");
			writer.flush();
			// Puts a comma only between elements, so three fingerprints yield [a,b,c].
			boolean first = true;
			for(Fingerprint fingerprint: fingerprints) {
				if (!first) {
					writer.append(',');
					writer.flush();
				}
				first = false;
				storeFingerprint(fingerprint, destination);
			}
			writer.append("]");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Collection<Fingerprint> loadFingerprints(InputStream source) {
		Set<Fingerprint> result = new HashSet<Fingerprint>();
		Gson g = new Gson();
		InputStreamReader reader = new InputStreamReader(source);
		JsonStreamParser parser = new JsonStreamParser(reader);
		while (parser.hasNext()) {
			JsonElement elm = parser.next();
			// Array values are unpacked element by element, so output from both storeFingerprints
			// and storeFingerprintsAsArray loads here.
			if (elm.isJsonArray()) {
				Iterator<JsonElement> iter = elm.getAsJsonArray().iterator();
				while (iter.hasNext()) {
					JsonElement e = iter.next();
					Fingerprint fingerprint = g.fromJson(e, Fingerprint.class);
					result.add(fingerprint);
				}
			} else {
				Fingerprint fingerprint = g.fromJson(elm, Fingerprint.class);
				result.add(fingerprint);
			}
		}
		return result;
	}

	public static String convertToJSON(Fingerprint fingerprint) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		WiFiIO.storeFingerprint(fingerprint, baos);
		// Decoded with the platform default charset, the same one the writer used to encode.
		return new String( baos.toByteArray());
	}

	public static String convertToJSON(ArrayList<Fingerprint> fingerprints) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		WiFiIO.storeFingerprintsAsArray(fingerprints, baos);
		return new String( baos.toByteArray());
	}

	public static Fingerprint loadFingerprint(String jsonString)  {
		try {
			// Encoded with the platform default charset, the one the stream reader decodes with.
			return WiFiIO.loadFingerprint(new ByteArrayInputStream(jsonString.getBytes(Charset.defaultCharset().name())));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static Collection<Fingerprint> loadFingerprints(String jsonString)  {
		try {
			return WiFiIO.loadFingerprints(new ByteArrayInputStream(jsonString.getBytes(Charset.defaultCharset().name())));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
