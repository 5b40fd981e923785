/*
 * Records live readings as a SampleBuilder and writes one JSON fingerprint per session to the
 * given stream. startNewFingerprint opens a session at the given coordinates. addSample calls are
 * forwarded only while a session is open and are dropped otherwise. commitFingerprint pools the
 * readings into a fingerprint, writes it, and ends the session. All methods synchronize on this
 * instance.
 */
package dk.jalrolix.positioning.wifi.tools;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Coordinates;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.FingerprintBuilder;
import dk.jalrolix.positioning.wifi.SampleBuilder;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

import java.io.OutputStream;
import java.util.Set;

public class OnlineFingerprintDatabaseBuilder implements SampleBuilder {

	private final OutputStream output;
	
	private SampleBuilder sampleBuilder;
	private Coordinates coordinates;

	public OnlineFingerprintDatabaseBuilder(OutputStream output) {
		this.output = output;
	}
	
	
	public void addSample(String mac, int rssi) {
		synchronized(this) {
			if(sampleBuilder != null) sampleBuilder.addSample(mac, rssi);
		}
	}

	public void addSample(String sample) {
		synchronized(this) {
			if(sampleBuilder != null) sampleBuilder.addSample(sample);
		}
		
	}

	public void startNewFingerprint(Coordinates coordinates) {
		synchronized(this) {
			this.coordinates = coordinates;
			// Replacing the builder discards any readings not yet committed from the previous
			// session.
			sampleBuilder = Helper.startSample();
		}
	}
	
	public void commitFingerprint() {
		synchronized(this) {
			if(sampleBuilder != null) {
				FingerprintBuilder fpb = Helper.startBuildingFingerprint();
				Set<AccessPoint> samples = Helper.stopSample(sampleBuilder);
				// An empty session writes nothing, but the session is still ended below.
				if(!samples.isEmpty()) {
					for (AccessPoint accessPoint : samples) {
						fpb.addAccessPoint(accessPoint);
					}
					Fingerprint fingerprint = Helper.createFingerprint(coordinates, fpb);	
					WiFiIO.storeFingerprint(fingerprint, output);
				}
				sampleBuilder = null;
				coordinates = null;
			}

		}
	}
}
