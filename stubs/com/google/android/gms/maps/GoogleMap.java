// Stand-in for the Google Maps SDK (play-services-maps, Google's Maven only; README: stand-ins).
// No tiles are drawn: the map's view lists its markers, one tappable title each, and camera
// moves finish at once.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final ViewGroup view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private int markerCount;

	GoogleMap(ViewGroup view) {
		this.view = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickListener != null) {
					mapClickListener.onMapClick(camera.target);
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker("m" + markerCount++, options);
		TextView label = new TextView(view.getContext());
		label.setText(marker.getTitle());
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		view.addView(label);
		return marker;
	}

	public void clear() {
		view.removeAllViews();
	}

	/**
	 * The duration is ignored in this stub and the camera jumps at once; the real map animates
	 * over that time before calling onFinish.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Does nothing in this stub; the real map turns indoor floor plans on or off.
	 */
	public void setIndoorEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}
}
