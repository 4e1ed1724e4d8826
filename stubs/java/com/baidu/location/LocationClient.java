// Stand-in for the Baidu location SDK's LocationClient, which no registry serves; it stands for the
// device's GPS and the maker's address server. It hands on to Android's LocationManager for fixes
// (GPS, at the option's scan span) and to android.location.Geocoder for their address, and passes
// each fix's address to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener updates = new FixListener();

	// geocodes each fix off the main thread, then hands its address to the listeners on it
	private class FixListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location location) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final BDLocation bdLocation = new BDLocation(addressOf(location));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							for (BDLocationListener l : listeners)
								l.onReceiveLocation(bdLocation);
						}
					});
				}
			}).start();
		}
	}

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	private String addressOf(Location location) {
		try {
			List<Address> addresses = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0).getAddressLine(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
				updates, Looper.getMainLooper());
		started = true;
	}

	public void stop() {
		locationManager.removeUpdates(updates);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	// asks for a fresh fix beside the periodic ones
	public void requestLocation() {
		locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new FixListener(),
				Looper.getMainLooper());
	}
}
