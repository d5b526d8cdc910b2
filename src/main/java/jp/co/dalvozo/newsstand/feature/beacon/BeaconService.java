/*
 * Runs a background Android service that watches the Bluetooth beacons listed in the locally
 * stored beacon catalog. When the user is judged to have entered or left a beacon's area, it
 * downloads a text and posts it as a notification. onCreate reads preferences and the catalog, and
 * onStartCommand registers each active entry's beacons with BeaconManager. The manager's onFound
 * and onLost callbacks feed a 10-second debounce built from two timer maps; when a timer fires,
 * the region state is recorded and maybeDownloadNotice decides whether to fetch the inside or
 * outside text over HTTP. regionBeacons also serves as the count of live regions, and the service
 * stops itself once it empties or when setup finds nothing to watch.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import jp.melvilia.ranging.Beacon;
import jp.melvilia.ranging.Beacon.RegionState;
import jp.melvilia.ranging.BeaconCallback;
import jp.melvilia.ranging.BeaconManager;
import jp.melvilia.ranging.BeaconManager.ErrorResult;
import jp.melvilia.ranging.ProximityEstimator;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.feature.beacon.data.BeaconCatalog;
import jp.co.dalvozo.newsstand.feature.beacon.data.BeaconLoader;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.newsstandhachimaruhero.R;

/***************************************************************************
 * 
 * Beacon Monitoring サービス
 *
 ***************************************************************************/
public class BeaconService extends Service implements BeaconCallback {
    private static final String TAG = "BeaconService";
    
    /**
     * Created only when onCreate passes its preference checks and stays null otherwise, which is
     * why onDestroy checks it before stopping monitoring.
     */
    private BeaconManager regionMonitor;
    /**
     * Set only when BeaconLoader.load() succeeds; onStartCommand stops the service when it is null
     * or empty.
     */
    private ArrayList<BeaconCatalog.BeaconEntry> beaconEntries;
    
    /**
     * Keys are the identifiers of monitored Beacon objects. For grouped entries a proximity
     * identifier maps to its entry identifier. For single-beacon entries the entry identifier maps
     * to null, because that Beacon was built with the entry's own identifier. The map's size is
     * used as the count of regions still alive.
     */
    private HashMap<String, String> regionBeacons;
    /**
     * Pending enter-debounce timers keyed by beacon identifier; Timer tasks remove entries from
     * their own threads while the beacon callbacks add and cancel them.
     */
    private ConcurrentHashMap<String, TimerEntry> insideTimers;
    /**
     * Pending leave-debounce timers; onFound and onLost keep each beacon identifier in at most one
     * of the two maps at a time.
     */
    private ConcurrentHashMap<String, TimerEntry> outsideTimers;
    /**
     * For each grouped entry, the last known state of each of its proximity beacons, all starting
     * as Unknown; maybeDownloadNotice reads it to detect the first entry into and the last exit
     * from the group.
     */
    private HashMap<String, HashMap<String, RegionState>> regionStates;
    
    private OkHttpClient httpClient;
    private String token;
    private String baseUrl;
    
    /**
     * Holds a Timer so the maps keep an object whose timer can be cancelled when the opposite
     * event arrives first.
     */
    private class TimerEntry {
        public Timer timer;
        
        public TimerEntry(Timer timer) {
            this.timer = timer;
        }
    }

    
    /**
     * 指定した領域をビーコンサービスに対して削除する
     * (すべての領域が終了した際にサービスを終了するために利用)
     * @param beaconId
     */
    private void removeRegion(String beaconId) {
        // For a proximity beacon the key is its own identifier, so only that one member is
        // dropped, and the entry's regionStates group is left as it is.
        if (regionBeacons.containsKey(beaconId)) {
            regionBeacons.remove(beaconId);
        }
    }

    
    /**
     * HTTPクライアントで領域に関する通知を取得
     * @param state
     * @param beaconId
     */
    private void downloadRegionNotice(RegionState state, String beaconId) {
        // URLの構築
        String url = buildRegionUrl(beaconId, state == RegionState.Inside ? 1 : 2);
        
        // HTTPクライアント
        Request request = new Request.Builder().url(url).get().build();
        // The call is enqueued and answered on OkHttp's threads, so the notification is posted
        // from a background thread. Inside is sent as code 1 and every other state as 2. Network
        // failures and statuses of 400 and above produce no notification and no retry.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() < 400) {
                    // コンテンツ取得
                    ByteArrayInputStream srcStream;
                    BufferedReader bufferedReader = null;
                    
                    // The whole body is read into memory first, then rejoined line by line without
                    // line breaks, so a two-line body 'Sale' / 'today' is shown as 'Saletoday'.
                    srcStream = new ByteArrayInputStream(response.body().string().getBytes());
                    try {
                        String line = "";
                        StringBuilder responseStrBuilder = new StringBuilder();
                        
                        bufferedReader = new BufferedReader(new InputStreamReader(srcStream));
                        while ((line = bufferedReader.readLine()) != null)
                            responseStrBuilder.append(line);
                        
                        // プッシュ通知表示
                        showBeaconNotification(responseStrBuilder.toString());
                    } catch (IOException e2) {
                        // Nop
                    } finally {
                        FileUtils.closeQuietly(bufferedReader);
                        FileUtils.closeQuietly(srcStream);
                    }
                }
            }
            
            @Override
            public void onFailure(Call call, IOException io) {
                // Nop
            }
        });
    }

    
    /**
     * 領域の状態を更新
     * @param nextState
     * @param beacon
     */
    private void updateRegionState(RegionState nextState, Beacon beacon) {
        // Acts only on proximity beacons of a grouped entry; single-beacon entries map to null and
        // have no state group, so the call does nothing for them. The loop finds this beacon's
        // slot in its group and overwrites it, for example p1 from Unknown to Inside.
        if (regionBeacons.get(beacon.getIdentifier()) != null && regionStates.containsKey(regionBeacons.get(beacon.getIdentifier()))) {
            for (Map.Entry<String, RegionState> iter : regionStates.get(regionBeacons.get(beacon.getIdentifier())).entrySet()) {
                if (beacon.getIdentifier().equals(iter.getKey())) {
                    iter.setValue(nextState);
                    break;
                }
            }
        }
    }

    
    /**
     * ビーコン関連プッシュ通知の表示
     * @param text
     */
    private void showBeaconNotification(String text) {
        // プッシュ通知
        if (!text.isEmpty()) {
            // Posted on the 'priority_high' channel; the text must be non-empty, so an empty
            // downloaded file shows nothing.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "priority_high");
            mBuilder.setSmallIcon(R.mipmap.ic_stat_notification);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(text);
            mBuilder.setTicker(text);
            mBuilder.setDefaults(PushNotifications.getNotificationStyle());
            
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.setAction("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY");
            // Request code -1 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
            // and creates a new one for this notice.
            mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), -1, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            mBuilder.setAutoCancel(true);
            
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
            // A fixed notification id of -1 makes each new beacon notice replace the previous one
            // instead of stacking.
            mNotificationManager.notify(-1, mBuilder.build());
        }
    }
    
    /**
     * Decides whether a debounced transition should fetch a notice, and ignores beacons not in
     * regionBeacons. For single-beacon entries the group check is skipped and the notice is always
     * fetched. For a group, only the other members' states are counted, so this beacon's
     * just-updated state does not matter. Entering fetches only when no other member is Inside;
     * leaving fetches only when every other member is Outside. Example with members A, B and C: A
     * leaving while B is Outside and C is Unknown gives outside_count 1 rather than 2, so nothing
     * is fetched.
     */
    private void maybeDownloadNotice(RegionState state, Beacon beacon) {
        if (regionBeacons.containsKey(beacon.getIdentifier())) {
            if (regionBeacons.get(beacon.getIdentifier()) != null && regionStates.containsKey(regionBeacons.get(beacon.getIdentifier()))) {
                HashMap<String, RegionState> regions = regionStates.get(regionBeacons.get(beacon.getIdentifier()));
                int inside_count = 0;
                int outside_count = 0;
                
                for (Map.Entry<String, RegionState> iter : regions.entrySet()) {
                    if (!iter.getKey().equals(beacon.getIdentifier())) {
                        if (iter.getValue() == RegionState.Inside) {
                            inside_count++;
                        } else if (iter.getValue() == RegionState.Outside) {
                            outside_count++;
                        }
                    }
                }
                if (!((state == RegionState.Inside && inside_count == 0) || (state == RegionState.Outside && outside_count == regions.size() - 1))) {
                    return;
                }
            }
            downloadRegionNotice(state, beacon.getIdentifier());
        }
    }
    
    @Override
    public void onRanged(BeaconManager manager, ArrayList<ProximityEstimator> distanceList, Beacon beacon) {
    }

    @Override
    public void onRegionState(BeaconManager manager, RegionState state, Beacon beacon) {
        // States pushed by BeaconManager update the group record but never fetch a notice; only
        // the debounced onFound/onLost path does that.
        updateRegionState(state, beacon);
    }

    @Override
    public void onMonitorStarted(BeaconManager manager, Beacon beacon) {
    }

    @Override
    public void onMonitorError(BeaconManager manager, Beacon beacon, ErrorResult error) {
        // Error code -3 is retried by restarting monitoring for the same beacon; any other code
        // drops the region for good.
        if (error.getErrorCode() == -3) {
            regionMonitor.startMonitoring(beacon);
        } else {
            removeRegion(beacon.getIdentifier());
            regionMonitor.stopMonitoring(beacon);
        }
        if (regionBeacons.size() == 0) {
            // サービスの終了予約 ( 複数のリージョンを監視している場合、その中の1つでもまだ生きているなら終了しない )
            stopSelf();
        }
    }

    @Override
    public void onFound(BeaconManager manager, final Beacon beacon) {
        // A sighting while a leave timer is pending cancels it and keeps the earlier state.
        // Otherwise an enter timer is started, unless one is already running. Example: found at 0
        // s and lost at 4 s makes onLost cancel the enter timer, so the state never changes. Found
        // at 0 s and not lost for 10 s marks the beacon Inside.
        if (outsideTimers.containsKey(beacon.getIdentifier())) {
            // リージョン範囲外に出るまでの時間内に再びリージョン内に入った場合、
            // リージョン外に出るまでの時間制限を解除する
            TimerEntry entry = outsideTimers.get(beacon.getIdentifier());
            entry.timer.cancel();
            outsideTimers.remove(beacon.getIdentifier());
        } else if (!insideTimers.containsKey(beacon.getIdentifier())) {
            // この処理から10秒まで再びリージョンに接触しない場合に、領域内にいると見なす
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The map check skips the work when onLost has already removed the entry.
                    // Inside is stored before maybeDownloadNotice counts the group.
                    if (insideTimers.containsKey(beacon.getIdentifier())) {
                        // リージョン内に入った事を通知
                        updateRegionState(RegionState.Inside, beacon);
                        maybeDownloadNotice(RegionState.Inside, beacon);
                        insideTimers.remove(beacon.getIdentifier());
                    }
                }
            }, 10000L);
            insideTimers.put(beacon.getIdentifier(), new TimerEntry(timer));
        }
    }

    @Override
    public void onRangeError(BeaconManager manager, Beacon beacon, ErrorResult error) {
    }

    @Override
    public void onLost(BeaconManager manager, final Beacon beacon) {
        // Mirror of onFound with the two timer maps swapped.
        if (insideTimers.containsKey(beacon.getIdentifier())) {
            // リージョン範囲内に入るまでの時間内に再びリージョン外に出た場合、
            // リージョン内に入るまでの時間制限を解除する
            TimerEntry entry = insideTimers.get(beacon.getIdentifier());
            entry.timer.cancel();
            insideTimers.remove(beacon.getIdentifier());
        } else if (!outsideTimers.containsKey(beacon.getIdentifier())) {
            // この処理から10秒まで再びリージョンに接触しない場合に、領域外にいると見なす
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (outsideTimers.containsKey(beacon.getIdentifier())) {
                        // リージョン外に出た事を通知
                        updateRegionState(RegionState.Outside, beacon);
                        maybeDownloadNotice(RegionState.Outside, beacon);
                        outsideTimers.remove(beacon.getIdentifier());
                    }
                }
            }, 10000L);
            // A loss seen while no enter timer is pending starts the 10-second leave countdown,
            // and an onFound before it fires cancels it.
            outsideTimers.put(beacon.getIdentifier(), new TimerEntry(timer));
        }
    }

    /**
     * Builds baseUrl/id/notification/region/inside.txt for state 1 and .../outside.txt for state
     * 2; any other state leaves the path ending in a slash. Example: id 'p1' with state 1 gives
     * '<baseUrl>/p1/notification/region/inside.txt'. Because the id is the beacon identifier,
     * grouped entries fetch per proximity beacon.
     */
    public String buildRegionUrl(String id, int state) {
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("/");
        url.append(id);
        url.append("/");
        url.append("notification");
        url.append("/");
        url.append("region");
        url.append("/");
        if (state == 1) {
            url.append("inside.txt");
        } else if (state == 2) {
            url.append("outside.txt");
        }
        return url.toString();
    }

    /**
     * Starts the service when the device has Bluetooth LE, which BeaconManager needs; onCreate
     * stops it again unless the beacon switch and message notices are on.
     */
    public static void start(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            context.startService(new Intent(context, BeaconService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // ログ関連の制御
        BeaconManager.DebugSwitch.setDebugEnabled(false);
        
        // Both values come from preferences; a null in either one stops the service below.
        token = AppPreferences.getInstance().getBeaconFileName();
        baseUrl = AppPreferences.getInstance().getBeaconBaseUrl();
        
        // Both switches must be true for monitoring to be set up.
        boolean notify = AppPreferences.getInstance().isBeaconEnabled();
        boolean enabled = NotificationSettings.getInstance().isMessageNotify();
        
        beaconEntries = null;
        
        // 領域一覧の生成
        regionBeacons = new HashMap<String, String>();
        // The maps are created before the stop check so onStartCommand and onDestroy can still run
        // when setup is abandoned. beaconEntries stays null in that case, which sends
        // onStartCommand straight to stopSelf without touching the null regionMonitor.
        insideTimers = new ConcurrentHashMap<String, TimerEntry>();
        outsideTimers = new ConcurrentHashMap<String, TimerEntry>();
        regionStates = new HashMap<String, HashMap<String, RegionState>>();
        
        // 必要パラメータがNull、または通知が無効であれば終了
        if (token == null || baseUrl == null || !notify || !enabled) {
            // サービスの終了を予約
            stopSelf();
        } else {
            // Watches the entries of the beacon file that MainActivity downloaded (token names it).
            regionMonitor = new BeaconManager(getApplicationContext());
            regionMonitor.setCallback(this);
            // A failed load leaves beaconEntries null, so the first onStartCommand stops the
            // service.
            if (BeaconLoader.getInstance().load()) {
                beaconEntries = BeaconLoader.getInstance().getBeaconEntries();
            }
        }
        
        // HTTPクライアントの起動
        httpClient = new OkHttpClient();
        
    }

    @Override
    public void onDestroy() {
        // リージョン停止
        if (regionMonitor != null) {
            // Stops every beacon the manager reports, including ones restarted after error -3,
            // then clears the callback so the manager no longer holds this service.
            Set<Beacon> beacons = regionMonitor.getMonitoredBeacons();
            if (beacons != null) {
                for (Beacon iter : beacons) {
                    regionMonitor.stopMonitoring(iter);
                }
            }
            
            // 監視を停止し、各種オブジェクトを削除
            regionMonitor.setCallback(null);
            regionBeacons.clear();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command registers the catalog again. Entries outside their valid_date range
        // are skipped, as are entries whose regions list is null because no usable uuid, major and
        // minor were parsed.
        if (beaconEntries != null && beaconEntries.size() > 0) {
            for (int i = 0; i < beaconEntries.size(); i++) {
                BeaconCatalog.BeaconEntry entry = beaconEntries.get(i);
                if (entry.getValidDate() != null && !entry.getValidDate().isActive()) {
                    continue;
                }
                
                Beacon proximity;
                if (entry.getRegions() != null) {
                    // 近接検知
                    if (entry.getProximities() != null && entry.getProximities().size() > 0) {
                        // Grouped mode: each non-null proximity Beacon is monitored, mapped to its
                        // entry and given an Unknown state.
                        HashMap<String, RegionState> regions = new HashMap<String, RegionState>();
                        for (int j = 0; j < entry.getRegions().size(); j++) {
                            proximity = entry.getRegions().get(j);
                            if (proximity != null) {
                                regionBeacons.put(proximity.getIdentifier(), entry.getIdentifier());
                                regions.put(proximity.getIdentifier(), RegionState.Unknown);
                                
                                regionMonitor.startMonitoring(proximity);
                            }
                        }
                        
                        regionStates.put(entry.getIdentifier(), regions);
                    } else {
                        // Beacon Id での監視
                        proximity = entry.getRegions().get(0);
                        if (proximity != null) {
                            // Single-beacon mode: the entry identifier maps to null, which makes
                            // maybeDownloadNotice fetch on every debounced transition and leaves
                            // updateRegionState with nothing to do.
                            regionBeacons.put(entry.getIdentifier(), null);
                            
                            regionMonitor.startMonitoring(proximity);
                        }
                    }
                }
            }
            
        } else {
            stopSelf();
        }
        
        // With START_NOT_STICKY, a service killed by the system is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }
}
