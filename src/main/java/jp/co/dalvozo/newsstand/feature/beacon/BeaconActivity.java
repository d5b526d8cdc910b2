/*
 * Shows a web page chosen by which catalog beacon region is nearest and how close it is. onStart
 * calls openViewer, which registers every active region with BeaconManager. On the first pass,
 * while scanning is true, each region is ranged once through requestState2 and onRegionState.
 * After that, regions are ranged continuously. Ranging results go into beaconEntries, and
 * openViewerIfReady sorts them and smooths out proximity changes with the counters in
 * currentState. When the chosen page changes, it hands the URL to deleteCache, which loads it on
 * the main thread. Timer threads and library callbacks share the maps and state, and most of those
 * callbacks synchronize on the activity.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import jp.melvilia.ranging.Beacon;
import jp.melvilia.ranging.BeaconCallback;
import jp.melvilia.ranging.BeaconManager;
import jp.melvilia.ranging.ProximityEstimator;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.feature.beacon.data.BeaconCatalog;
import jp.co.dalvozo.newsstand.feature.beacon.data.BeaconLoader;
import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.ractive.newsstandhachimaruhero.R;

public class BeaconActivity extends MainBaseActivity implements BeaconCallback
{
	/**
	 * One ranged reading paired with its catalog entry and region id. Equality uses the region id
	 * alone, so contains and remove in beaconEntries match any reading from the same region.
	 */
	private class BeaconEntry implements Comparable
	{
		public ProximityEstimator beacon;
		public BeaconCatalog.BeaconEntry beaconInfo;
		public String regionId;

		public BeaconEntry(ProximityEstimator beacon, BeaconCatalog.BeaconEntry beaconInfo, String regionId)
		{
			this.beacon = beacon;
			this.beaconInfo = beaconInfo;
			this.regionId = regionId;
		}

		// Closer proximity first, Unknown last; same proximity is ordered by distance.
		public int compareWith(BeaconEntry rhs)
		{
			if (beacon.getProximity() == rhs.beacon.getProximity())
			{
				if (beacon.getDistance() == rhs.beacon.getDistance())
				{
					return 0;
				}

				if (beacon.getDistance() < rhs.beacon.getDistance())
				{
					return -1;
				}

				return 1;
			}

			if (beacon.getProximity() == ProximityEstimator.Proximity.Unknown && rhs.beacon.getProximity() != ProximityEstimator.Proximity.Unknown)
			{
				return 1;
			}

			if (beacon.getProximity() != ProximityEstimator.Proximity.Unknown && rhs.beacon.getProximity() == ProximityEstimator.Proximity.Unknown)
			{
				return -1;
			}

			if (beacon.getProximity() == ProximityEstimator.Proximity.Immediate)
			{
				return -1;
			}

			if (beacon.getProximity() == ProximityEstimator.Proximity.Near && rhs.beacon.getProximity() == ProximityEstimator.Proximity.Far)
			{
				return -1;
			}

			return 1;
		}

		/**
		 * Comparable is used raw so that Collections.sort in openViewerIfReady reaches
		 * compareWith; an argument of another type throws ClassCastException from the cast.
		 */
		@Override
		public int compareTo(Object obj)
		{
			return compareWith((BeaconEntry) obj);
		}

		@Override
		public boolean equals(Object obj) {
			return ((BeaconEntry)obj).regionId.equals(this.regionId);
		}
	}

	/**
	 * Wraps a Timer so the enter and exit maps can hold it and cancel it by region id.
	 */
	private class TimerHolder
	{
		public Timer timer;

		public TimerHolder(Timer timer)
		{
			this.timer = timer;
		}
	}

	/**
	 * Holds a region, the proximity accepted for it, and one counter per proximity that counts the
	 * differing readings seen in a row before a switch.
	 */
	private class ProximityState implements Cloneable
	{
		public int farCount = 0;
		public int immediateCount = 0;
		public int nearCount = 0;
		public int unknownCount = 0;
		public String regionId;
		public ProximityEstimator.Proximity proximity;

		public ProximityState(String regionId, ProximityEstimator.Proximity proximity)
		{
			this.regionId = regionId;
			this.proximity = proximity;
			reset();
		}

		public void reset()
		{
			farCount = 0;
			immediateCount = 0;
			nearCount = 0;
			unknownCount = 0;
		}

		/**
		 * Object.clone copies the int counters and references field by field, so later resets of
		 * currentState do not change a snapshot taken as notifiedState.
		 */
		public ProximityState copy() throws CloneNotSupportedException
		{
			return (ProximityState)super.clone();
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			return copy();
		}
	}

	private static final String logTag = "BeaconActivity";

	/**
	 * Region and proximity accepted after smoothing; set to null when that region is dropped.
	 */
	private ProximityState currentState;
	/**
	 * Snapshot of currentState taken at the last page load, used to skip reloading the same page.
	 */
	private ProximityState notifiedState;
	/**
	 * Pending 10-second delays, keyed by region id, before ranging starts after onFound.
	 */
	private ConcurrentHashMap<String, TimerHolder> enterTimers;
	/**
	 * Pending 10-second delays, keyed by region id, before a lost region is removed.
	 */
	private ConcurrentHashMap<String, TimerHolder> exitTimers;
	/**
	 * Regions registered by openViewer. While scanning, each region is removed once it answers, so
	 * an empty map means the first pass is done.
	 */
	private ConcurrentHashMap<String, BeaconCatalog.BeaconEntry> beaconInfoById;
	/**
	 * Latest reading for each region, kept to one per region by onRanged.
	 */
	private List<BeaconEntry> beaconEntries;
	private WebView webView;
	private BeaconManager beaconManager;
	/**
	 * True from onCreate until the first page load, whose posted runnable clears it and calls
	 * openViewer again for continuous ranging.
	 */
	private boolean scanning;
	/**
	 * Set by monitor and range errors, and cleared when a page loads; it selects error page 2 in
	 * openViewerIfReady.
	 */
	private boolean beaconLost;
	/**
	 * Last URL given to deleteCache; a repeat of the same URL is ignored.
	 */
	private String currentUrl;

	private static Intent createIntent(Context context)
	{
		return new Intent(context, BeaconActivity.class);
	}

	public static void start(Activity activity)
	{
		activity.startActivity(createIntent(activity));
	}

	// Drops the beacon only if it has not come back within 10 seconds.
	private void scheduleExitTimer(final Beacon beacon)
	{
		// Only one exit delay runs per region, so later losses while it is pending do not restart
		// the 10 seconds.
		if (exitTimers.containsKey(beacon.getId()) == false) {
            Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // onFound removes the key when the region returns, so a task that still
                    // runs leaves the region alone.
                    if (exitTimers.containsKey(beacon.getId()) == true) {
                        // Removing the key first marks the delay as used, so onFound cannot cancel
                        // a removal that is already under way.
                        exitTimers.remove(beacon.getId());
                        beaconManager.stopRanging(beacon);

                        // Runs on the Timer thread, so it locks the same monitor as the
                        // synchronized callbacks before changing shared lists and state.
                        synchronized (BeaconActivity.this) {
                            BeaconEntry beaconEntry = findEntry(beacon);

                            if (beaconEntry != null) {

                                beaconEntries.remove(beaconEntry);

                                if (currentState != null && currentState.regionId.equals(beaconEntry.regionId)) {
                                    currentState = null;
                                }

                                if (notifiedState != null && notifiedState.regionId.equals(beaconEntry.regionId)) {
                                    notifiedState = null;
                                }

                                // Re-evaluates without the dropped region: the next nearest region
                                // is chosen, or an error page is loaded when no readings remain.
                                openViewerIfReady();
                            }
                        }
                    }
                }
            }, 10000);

            exitTimers.put(beacon.getId(), new TimerHolder(timer));
        }
    }

	private boolean advanceIfExceeded(int count, ProximityEstimator.Proximity proximity)
	{
		return advanceIfExceededBy(count, proximity, 5);
	}

	// Accepts the new proximity once it has been seen more than limit times in a row.
	private boolean advanceIfExceededBy(int count, ProximityEstimator.Proximity proximity, int limit)
	{
		// The caller increments the counter only after this check fails, and counts start at 0.
		// With limit 5, the sixth differing reading in a row raises the count to 6, and the
		// seventh is accepted.
		if (count > limit)
		{
			// Clears all counters when switching, so the next change has to build up its own run
			// from zero.
			currentState.reset();
			currentState.proximity = proximity;

			return true;
		}

		return false;
	}

	/**
	 * Linear search by region id; returns null when that region has no stored reading.
	 */
	private BeaconEntry findEntry(Beacon beacon)
	{
		for (BeaconEntry beaconEntry : beaconEntries)
		{
			if (beaconEntry.regionId.equals(beacon.getId()) == true)
			{
				return beaconEntry;
			}
		}

		return null;
	}

	// 1: proximity unknown, 2: beacons unavailable
	private String errorMessageFor(int error)
	{
		// Any error code other than 1 or 2 returns the prefix with no suffix.
		StringBuilder urlBuffer = new StringBuilder(UrlFactory.buildUrl(3));
		urlBuffer.append("/");

		urlBuffer.append("generic/notification/proximity/");

		switch (error)
		{
			case 1:
			{
				urlBuffer.append("unknown");
			}
			break;

			case 2:
			{
				urlBuffer.append("unavailable");
			}
			break;
		}

		return urlBuffer.toString();
	}

	private void deleteCache(final String url)
	{
		// The URL is recorded here on the calling thread, while the load itself is posted, so
		// back-to-back calls with an identical URL post only once.
		if (currentUrl != null && currentUrl.equals(url) == true)
		{
			return;
		}

		currentUrl = url;

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(false);

				// A new client for each load starts errorOccurred at false, so one failed page
				// does not mark the next one as failed.
				webView.setWebViewClient(new WebViewClient() {
					private boolean errorOccurred = false;

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// On a load error the web view is hidden and the error text is shown in
						// its place.
						if (errorOccurred == true) {
							webView.setVisibility(View.GONE);

							TextView textMessage = (TextView) BeaconActivity.this.findViewById(R.id.text_message);

							if (textMessage != null) {
								textMessage.setVisibility(View.VISIBLE);
								textMessage.setText(R.string.message_beacon_web_client_error);
								// Returning true consumes every touch on the message view.
								textMessage.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										return true;
									}
								});
							}
						} else {
							webView.setVisibility(View.VISIBLE);

							View textMessage = BeaconActivity.this.findViewById(R.id.text_message);

							if (textMessage != null) {
								textMessage.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);

						errorOccurred = true;
					}

					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
						// The API 23 overload forwards to the older one, so both error paths set
						// errorOccurred.
						this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
					}
				});
				webView.loadUrl(currentUrl);

				beaconLost = false;

				// The first page load ends the scanning pass; openViewer then rebuilds the tables
				// and ranges every region continuously.
				if (scanning == true) {
					scanning = false;
					openViewer();
				}
			}
		});
	}

	private void setProgressVisible(final boolean visible)
	{
		// Posted to the UI thread because callers include timer and library callback threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				findViewById(R.id.progress_indicator).setVisibility(visible == true ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void openViewerIfReady()
	{
		// While scanning, it waits until every registered region has answered, so the first page
		// takes all regions into account.
		if (scanning == true && beaconInfoById.size() > 0)
		{
			return;
		}

		int errorCode = 1;

		if (beaconEntries.size() > 0)
		{
			List<BeaconEntry> sortedBeacons = new ArrayList<>(beaconEntries);
			// Sorts a copy so the order of beaconEntries is unchanged; index 0 is the nearest
			// entry by compareWith.
			Collections.sort(sortedBeacons);

			BeaconEntry nearestEntry = sortedBeacons.get(0);
			boolean needsLoading = false;

			// If another region is now nearest but the accepted region is known and its own latest
			// reading is Unknown, it returns without switching and keeps the current page.
			if (currentState != null && nearestEntry.regionId.equals(currentState.regionId) == false && currentState.proximity != ProximityEstimator.Proximity.Unknown)
			{
				BeaconEntry currentEntry = null;

				for (BeaconEntry beaconEntry : sortedBeacons)
				{
					if (beaconEntry.regionId.equals(currentState.regionId) == true)
					{
						currentEntry = beaconEntry;
						break;
					}
				}

				if (currentEntry != null)
				{
					if (currentEntry.beacon.getProximity() == ProximityEstimator.Proximity.Unknown)
					{
						return;
					}
				}
			}

			if (currentState != null && currentState.regionId.equals(nearestEntry.regionId) == true)
			{
				// A reading that matches the accepted proximity breaks any run of differing
				// readings. The page reloads only if currentUrl is not already the page for the
				// last notified state.
				if (currentState.proximity == nearestEntry.beacon.getProximity())
				{
					currentState.reset();

					needsLoading = notifiedState.proximity == ProximityEstimator.Proximity.Unknown && currentUrl.equals(errorMessageFor(1)) == false ||
								   notifiedState.proximity != ProximityEstimator.Proximity.Unknown && currentUrl.equals(buildProximityUrl(nearestEntry.regionId, nearestEntry.beacon.getProximity())) == false;
				}
				else if (currentState.proximity != nearestEntry.beacon.getProximity())
				{
					// A move out of Unknown to a known proximity is accepted at once, without
					// counting.
					if (nearestEntry.beacon.getProximity() != ProximityEstimator.Proximity.Unknown && currentState.proximity == ProximityEstimator.Proximity.Unknown)
					{
						currentState.reset();
						currentState.proximity = nearestEntry.beacon.getProximity();

						needsLoading = true;
					}
					else if (nearestEntry.beacon.getProximity() == ProximityEstimator.Proximity.Far)
					{
						if (advanceIfExceeded(currentState.farCount, nearestEntry.beacon.getProximity()) == true)
						{
							needsLoading = true;
						}
						else
						{
							currentState.farCount++;
							currentState.immediateCount = 0;
							currentState.nearCount = 0;
							currentState.unknownCount = 0;
						}
					}
					else if (nearestEntry.beacon.getProximity() == ProximityEstimator.Proximity.Immediate)
					{
						if (advanceIfExceeded(currentState.immediateCount, nearestEntry.beacon.getProximity()) == true)
						{
							needsLoading = true;
						}
						else
						{
							currentState.farCount = 0;
							currentState.immediateCount++;
							currentState.nearCount = 0;
							currentState.unknownCount = 0;
						}
					}
					else if (nearestEntry.beacon.getProximity() == ProximityEstimator.Proximity.Near)
					{
						if (advanceIfExceeded(currentState.nearCount, nearestEntry.beacon.getProximity()) == true)
						{
							needsLoading = true;
						}
						else
						{
							currentState.farCount = 0;
							currentState.immediateCount = 0;
							currentState.nearCount++;
							currentState.unknownCount = 0;
						}
					}
					else if (nearestEntry.beacon.getProximity() == ProximityEstimator.Proximity.Unknown)
					{
						// A move into Unknown needs a limit of 20, so it is accepted on the 22nd
						// Unknown reading in a row.
						if (advanceIfExceededBy(currentState.unknownCount, nearestEntry.beacon.getProximity(), 20) == true)
						{
							needsLoading = true;
						}
						else
						{
							currentState.unknownCount++;
						}
					}
				}
			}
			else
			{
				// A different nearest region, or no current state, is accepted at once with zeroed
				// counters.
				currentState = new ProximityState(nearestEntry.regionId, nearestEntry.beacon.getProximity());

				needsLoading = true;
			}

			// Loading is skipped when the notified state already matches and currentUrl is the
			// page it produces.
			if (notifiedState != null && notifiedState.regionId.equals(currentState.regionId) && notifiedState.proximity == currentState.proximity && currentUrl != null)
			{
				if (notifiedState.proximity == ProximityEstimator.Proximity.Unknown && currentUrl.equals(errorMessageFor(1)) || notifiedState.proximity != ProximityEstimator.Proximity.Unknown && currentUrl.equals(buildProximityUrl(nearestEntry.regionId, nearestEntry.beacon.getProximity())))
				{
					needsLoading = false;
				}
			}

			if (needsLoading == true)
			{
				try
				{
					// The state is snapshotted before the load is requested; if the clone fails,
					// nothing is loaded.
					notifiedState = currentState.copy();
					deleteCache(nearestEntry.beacon.getProximity() == ProximityEstimator.Proximity.Unknown ? errorMessageFor(1) : buildProximityUrl(nearestEntry.regionId, nearestEntry.beacon.getProximity()));
				}
				catch (CloneNotSupportedException e)
				{
					return;
				}
			}
		}
		else
		{
			// Page 2 is used only when scanning, a monitor or range error has occurred, and
			// beacons are disabled in the preferences; otherwise page 1 is used.
			if (scanning == true && beaconLost == true && AppPreferences.getInstance().isBeaconEnabled() == false)
			{
				errorCode = 2;
			}

			deleteCache(errorMessageFor(errorCode));
		}
	}

	private String buildProximityUrl(String regionId, ProximityEstimator.Proximity proximity)
	{
		// Example: region id abc at Near gives the base followed by
		// /abc/notification/proximity/near; Unknown adds no suffix.
		StringBuilder urlBuffer = new StringBuilder(UrlFactory.buildUrl(3));
		urlBuffer.append("/");
		urlBuffer.append(regionId);
		urlBuffer.append("/");
		urlBuffer.append("notification/proximity/");

		if (proximity == ProximityEstimator.Proximity.Near)
		{
			urlBuffer.append("near");
		}
		else if (proximity == ProximityEstimator.Proximity.Immediate)
		{
			urlBuffer.append("immediate");
		}
		else if (proximity == ProximityEstimator.Proximity.Far)
		{
			urlBuffer.append("far");
		}

		return urlBuffer.toString();
	}

	/**
	 * Rebuilds the region table from the loader catalog. When not scanning, regions are ranged
	 * continuously. When scanning, requestState2 is answered in onRegionState.
	 */
	private void openViewer()
	{
		// New tables are made on each call, so readings from the previous pass are dropped, while
		// currentState and currentUrl remain.
		beaconInfoById = new ConcurrentHashMap<>();
		beaconEntries = new ArrayList<>();

		if (AppPreferences.getInstance().isBeaconEnabled() == true)
		{
			for (BeaconCatalog.BeaconEntry entry : BeaconLoader.getInstance().getBeaconEntries())
			{
				// A null valid date counts as always active; entries with no region list are
				// skipped.
				if ((entry.getValidDate() == null || entry.getValidDate().isActive() == true) && entry.getRegions() != null)
				{
					List<Beacon> regions = entry.getRegions();

					// Entries with more than one proximity register every region under the
					// region's own id; other entries register only their first region, keyed by
					// the entry identifier.
					if ((entry.getProximities() != null) && (entry.getProximities().size() > 1))
					{
						for (Beacon region : regions)
						{
							beaconInfoById.put(region.getId(), entry);
							beaconManager.startMonitoring(region);

							if (scanning == false)
							{
								beaconManager.startRanging(region);
							}
							else
							{
								beaconManager.requestState2(region);
							}
						}
					}
					else if (regions.size() > 0)
					{
						Beacon region = regions.get(0);

						if (region != null)
						{
							beaconInfoById.put(entry.getIdentifier(), entry);
							beaconManager.startMonitoring(region);

							if (scanning == false)
							{
								beaconManager.startRanging(region);
							}
							else
							{
								beaconManager.requestState2(region);
							}
						}
					}
				}
			}
		}
		else
		{
			// With beacons disabled, nothing is registered and page 2 is shown.
			deleteCache(errorMessageFor(2));
		}
	}

	private void openViewerForSession()
	{
		// Cancels all pending enter and exit delays and stops all monitoring and ranging, then
		// detaches the callback; onStop and onDestroy call it.
		for (TimerHolder timerHolder : enterTimers.values())
		{
			timerHolder.timer.cancel();
		}

		enterTimers.clear();

		for (TimerHolder timerHolder : exitTimers.values())
		{
			timerHolder.timer.cancel();
		}

		exitTimers.clear();

		if (beaconManager != null)
		{
			Set<Beacon> monitoredBeacons = beaconManager.getMonitoredBeacons();

			if (monitoredBeacons != null)
			{
				for (Beacon beacon : monitoredBeacons)
				{
					beaconManager.stopMonitoring(beacon);
				}
			}

			Set<Beacon> rangedBeacons = beaconManager.getRangedBeacons();

			if (rangedBeacons != null)
			{
				for (Beacon beacon : rangedBeacons)
				{
					beaconManager.stopRanging(beacon);
				}
			}

			beaconManager.setCallback(null);
		}
	}

	@Override
	public synchronized void onRanged(BeaconManager manager, ArrayList<ProximityEstimator> beacons, Beacon region)
	{
		if (scanning == true)
		{
			// While scanning, each region is ranged only once.
			beaconManager.stopRanging(region);
		}

		int count = beacons.size();

		if (count == 0)
		{
			// An empty result starts the exit delay instead of dropping the region at once.
			scheduleExitTimer(region);
		}
		else
		{
			// A non-empty result means the region is still in range, so a pending exit delay ends.
			TimerHolder exitTimer = exitTimers.remove(region.getId());

			if (exitTimer != null)
			{
				exitTimer.timer.cancel();
			}

			for (int i = 0; i < count; i++)
			{
				ProximityEstimator beacon = beacons.get(i);
				BeaconEntry beaconEntry = new BeaconEntry(beacon, beaconInfoById.get(region.getId()), region.getId());

				// Replaces any earlier reading from this region, so when one result holds several
				// beacons, the last one stays.
				if (beaconEntries.contains(beaconEntry) == true)
				{
					beaconEntries.remove(beaconEntry);
				}

				beaconEntries.add(beaconEntry);

				if (scanning == true)
				{
					// The region has answered, so it is taken out of the set that
					// openViewerIfReady waits on.
					beaconInfoById.remove(region.getId());
				}

				openViewerIfReady();
			}
		}
	}

	@Override
	public synchronized void onRegionState(BeaconManager manager, Beacon.RegionState state, Beacon region)
	{
		// Acts only during the scanning pass: an Inside region is ranged once, and any other state
		// counts as an answer with no reading.
		if (scanning == true)
		{
			beaconManager.stopMonitoring(region);

			if (state == Beacon.RegionState.Inside)
			{
				beaconManager.startRanging(region);
			}
			else
			{
				beaconInfoById.remove(region.getId());
				openViewerIfReady();
			}
		}
	}

	@Override
	public void onMonitorStarted(BeaconManager manager, Beacon region)
	{

	}

	@Override
	public synchronized void onMonitorError(BeaconManager manager, Beacon region, BeaconManager.ErrorResult error)
	{
		// Error code -3 outside scanning retries monitoring; any other error drops the region, its
		// reading and any state tied to it.
		if (scanning == false && error.getErrorCode() == -3)
		{
			beaconManager.startMonitoring(region);
		}
		else
		{
			beaconManager.stopMonitoring(region);
			beaconManager.stopRanging(region);

			beaconLost = true;

			beaconInfoById.remove(region.getId());

			BeaconEntry beaconEntry = findEntry(region);

			if (beaconEntry != null || scanning == true)
			{
				beaconEntries.remove(beaconEntry);

				if (currentState != null && currentState.regionId.equals(beaconEntry.regionId) == true)
				{
					currentState = null;
				}

				if (notifiedState != null && notifiedState.regionId.equals(beaconEntry.regionId) == true)
				{
					notifiedState = null;
				}

				openViewerIfReady();
			}
		}
	}

	@Override
	public void onFound(BeaconManager manager, final Beacon region)
	{
		// A region found while its exit delay is pending has returned, so that delay is cancelled;
		// otherwise ranging starts only after the 10-second enter delay.
		if (exitTimers.containsKey(region.getId()) == true)
		{
			TimerHolder timerHolder = exitTimers.get(region.getId());
			timerHolder.timer.cancel();
			exitTimers.remove(region.getId());
		}
		else if (enterTimers.containsKey(region.getId()) == false)
		{
			Timer timer = new Timer();

			// Starts ranging only if the region has not been left within 10 seconds.
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					// onLost removes this key when the region is left early, so the task then does
					// nothing.
					if (enterTimers.containsKey(region.getId()) == true)
					{
						enterTimers.remove(region.getId());
						beaconManager.startRanging(region);
					}
				}
			}, 10000);

			enterTimers.put(region.getId(), new TimerHolder(timer));
		}
	}

	@Override
	public synchronized void onRangeError(BeaconManager manager, Beacon region, BeaconManager.ErrorResult error)
	{
		if (scanning == false && error.getErrorCode() == -3)
		{
			beaconManager.startRanging(region);
		}
		else
		{
			beaconManager.stopMonitoring(region);
			beaconManager.stopRanging(region);

			beaconLost = true;

			beaconInfoById.remove(region.getId());

			BeaconEntry beaconEntry = findEntry(region);

			if (beaconEntry != null || scanning == true)
			{
				beaconEntries.remove(beaconEntry);

				if (currentState != null && currentState.regionId.equals(beaconEntry.regionId) == true)
				{
					currentState = null;
				}

				if (notifiedState != null && notifiedState.regionId.equals(beaconEntry.regionId) == true)
				{
					notifiedState = null;
				}

				openViewerIfReady();
			}
		}
	}

	@Override
	public void onLost(BeaconManager manager, final Beacon region)
	{
		// Leaving before the enter delay ends cancels it, so the region is never ranged; otherwise
		// the exit delay starts.
		if (enterTimers.containsKey(region.getId()) == true)
		{
			TimerHolder timerHolder = enterTimers.get(region.getId());
			timerHolder.timer.cancel();
			enterTimers.remove(region.getId());
		}
		else
		{
			scheduleExitTimer(region);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		BeaconManager.DebugSwitch.setDebugEnabled(false);

		setContentView(R.layout.activity_beacon);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.feature_beacon);
		}

		webView = (WebView)findViewById(R.id.view_web);

		beaconLost = false;
		// Each creation begins with a scanning pass.
		scanning = true;

		enterTimers = new ConcurrentHashMap<>();
		exitTimers = new ConcurrentHashMap<>();

		if (AppPreferences.getInstance().isBeaconEnabled() == true)
		{
			// The manager is created only when beacons are enabled; onStart creates it later if
			// they are enabled afterward.
			beaconManager = new BeaconManager(getApplicationContext());
			beaconManager.setCallback(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		openViewerForSession();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (webView != null && webView.canGoBack() == true)
			{
				webView.goBack();
			}
			else
			{
				onBackPressed();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		String url;

		if (AppPreferences.getInstance().isBeaconEnabled() == true)
		{
			if (beaconManager == null)
			{
				beaconManager = new BeaconManager(getApplicationContext());
			}

			beaconManager.setCallback(this);

			openViewer();

			// With no regions registered, page 1 is shown; while scanning, the progress indicator
			// stays up until the first result loads a page.
			if (beaconInfoById.size() == 0)
			{
				url = errorMessageFor(1);
			}
			else
			{
				if (scanning == true)
				{
					setProgressVisible(true);

					return;
				}

				// Outside scanning, it shows the last page or falls back to page 1.
				url = (currentUrl != null ? currentUrl : errorMessageFor(1));
			}
		}
		else
		{
			url = errorMessageFor(2);
		}

		deleteCache(url);
	}

	@Override
	public void onStop()
	{
		// Releases timers and ranging only when beacons are enabled, matching when onStart
		// registered them.
		if (AppPreferences.getInstance().isBeaconEnabled() == true)
		{
			openViewerForSession();
		}

		super.onStop();
	}
}
