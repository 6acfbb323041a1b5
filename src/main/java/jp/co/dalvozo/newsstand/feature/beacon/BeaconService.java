/*
 * Runs as an unbound background service that watches beacon regions and posts a notification once
 * the device has stayed inside or outside a region for ten seconds. onStartCommand registers the
 * regions of each valid beacon with beaconManager. The callbacks beaconEntered and beaconExited
 * start or cancel ten-second timers, and a timer that survives records the new state with
 * updateBeaconState and calls notifyRegionState. For beacons with several proximity regions,
 * notifyRegionState checks the per-beacon state map so that only the first entry or the final exit
 * is announced. fetchRegionMessage then downloads the message text from a URL built by
 * buildRegionUrl, and showNotification displays it.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.settings.SettingsApplier;
import app.settings.SettingsManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.common.FileUtils;

import beacon.BeaconList;
import beacon.BeaconLoader;

import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.lesnouvellesesthetiques.R;

import app.core.Preferences;

import monitoring.BeaconCallback;
import monitoring.BeaconManager;
import monitoring.BeaconRegion;
import monitoring.ProximityLevels;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements BeaconCallback so this instance receives monitoring results, state changes and enter
 * and exit events; the empty callbacks ignore errors, ranging and idle events.
 */
public class BeaconService extends Service implements BeaconCallback {

    /**
     * Read from Preferences in onCreate; a null value there stops the service.
     */
    private String apiKey;
    /**
     * Prefix of every message URL built by buildRegionUrl.
     */
    private String baseUrl;

    private BeaconManager beaconManager;
    private OkHttpClient httpClient;

    /**
     * Beacons iterated in onStartCommand; null or empty makes that method stop the service.
     */
    private ArrayList<BeaconList.Beacon> beaconRegions;
    /**
     * Maps a monitored key to its owning beacon: region identifiers of multi-region beacons map to
     * the beacon identifier, while a single-region beacon is stored under its own beacon
     * identifier with a null value. When this map becomes empty in onBeaconResult, the service
     * stops.
     */
    private HashMap<String, String> beaconRegionIds;
    /**
     * Pending enter confirmations keyed by region identifier; concurrent maps are used because
     * timer tasks remove entries from their own threads while the callbacks add and cancel them.
     */
    private ConcurrentHashMap<String, TimerHolder> insideTimers;
    /**
     * Pending exit confirmations, the mirror of insideTimers.
     */
    private ConcurrentHashMap<String, TimerHolder> outsideTimers;
    /**
     * Beacon identifier to a map from each of its region identifiers to the last confirmed state,
     * which starts at Unknown.
     */
    private HashMap<String, HashMap<String, BeaconRegion.State>> regionStates;

    /**
     * Wraps the Timer so a pending confirmation can be cancelled when the opposite event arrives
     * first.
     */
    private class TimerHolder {
        public Timer timer;

        public TimerHolder(Timer timer) {
            this.timer = timer;
        }
    }

    @Override
    public void onBeaconResult(BeaconManager beaconManager, BeaconRegion region, BeaconManager.Result result) {
        // A result code of -3 leads to starting monitoring of the region; any other code drops the
        // region from beaconRegionIds and stops monitoring it.
        if (result.getCode() == -3) {
            this.beaconManager.startMonitoring(region);
        } else {
            removeBeaconRegion(region.getIdentifier());
            this.beaconManager.stopMonitoring(region);
        }
        // The stop depends only on the map being empty, whichever branch ran above.
        if (beaconRegionIds.size() == 0) {
            // すべて削除された
            stopSelf();
        }
    }

    private synchronized void removeBeaconRegion(String identifer) {
        if (beaconRegionIds.containsKey(identifer)) {
            beaconRegionIds.remove(identifer);
        }
    }

    @Override
    public void onBeaconError(BeaconManager beaconManager, BeaconRegion region, BeaconManager.Result result) {
    }

    @Override
    public void onBeaconStateChanged(BeaconManager beaconManager, BeaconRegion.State state, BeaconRegion region) {
        // Records a state reported directly by the manager, with no ten-second delay and no
        // notification.
        updateBeaconState(state, region);
    }

    @Override
    public void beaconEntered(BeaconManager beaconManager, final BeaconRegion region) {
        // A pending exit timer means the device came back within ten seconds, so cancelling it
        // suppresses the exit notice, and no enter timer starts because the confirmed state never
        // changed. Example: exit at t=0 and enter at t=6 cancel the exit timer, and nothing is
        // posted.
        if (outsideTimers.containsKey(region.getIdentifier())) {
            outsideTimers.get(region.getIdentifier()).timer.cancel();
            outsideTimers.remove(region.getIdentifier());
        } else if (!insideTimers.containsKey(region.getIdentifier())) {
            final Timer timer = new Timer();

            // The task runs on the Timer's own thread 10,000 ms later.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This check makes a task that fires after beaconExited removed its entry do
                    // nothing.
                    if (insideTimers.containsKey(region.getIdentifier())) {
                        // ステータス更新
                        updateBeaconState(BeaconRegion.State.Inside, region);
                        // ここでお知らせを表示
                        notifyRegionState(BeaconRegion.State.Inside, region);
                        // 通知済みなのでタイマーから削除
                        insideTimers.remove(region.getIdentifier());
                    }
                    // The Timer is single-use, so its thread ends once the task has run.
                    timer.cancel();
                }
            }, 1000 * 10);

            // Keyed by region identifier so that beaconExited can find and cancel it.
            insideTimers.put(region.getIdentifier(), new TimerHolder(timer));
        }
    }

    @Override
    public void beaconExited(BeaconManager beaconManager, final BeaconRegion region) {

        // Mirror of beaconEntered: an exit within ten seconds of an unconfirmed enter cancels that
        // enter, so a brief pass through a region produces no notification at all.
        if (insideTimers.containsKey(region.getIdentifier())){
            insideTimers.get(region.getIdentifier()).timer.cancel();
            insideTimers.remove(region.getIdentifier());
        } else if (!outsideTimers.containsKey(region.getIdentifier())) {
            final Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Same guard as the enter task, here against removal by beaconEntered.
                    if (outsideTimers.containsKey(region.getIdentifier())){
                        // ステータス更新
                        updateBeaconState(BeaconRegion.State.Outside, region);
                        // ここでお知らせを表示
                        notifyRegionState(BeaconRegion.State.Outside, region);
                        // 通知済みなのでタイマーから削除
                        outsideTimers.remove(region.getIdentifier());
                    }
                    timer.cancel();
                }
            }, 1000 * 10);

            outsideTimers.put(region.getIdentifier(), new TimerHolder(timer));
        }
    }

    @Override
    public void onBeaconsRanged(BeaconManager beaconManager, ArrayList<ProximityLevels> proximities, BeaconRegion region) {
    }

    @Override
    public void onBeaconIdle(BeaconManager beaconManager, BeaconRegion region) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BeaconManager.Settings.setEnabled(false);

        Preferences pref = Preferences.getInstance();
        apiKey = pref.getApiKey();
        baseUrl = pref.getBaseUrl();

        boolean beaconAllowed = pref.isBeaconAllowed();
        boolean serviceEnabled = SettingsManager.getInstance().isServiceEnabled();

        // The collections are created before the stop check below, so onDestroy and any late
        // callbacks find them non-null even while the service is stopping.
        beaconRegions = BeaconLoader.getInstance().getBeacons();
        beaconRegionIds = new HashMap<>();
        insideTimers = new ConcurrentHashMap<>();
        outsideTimers = new ConcurrentHashMap<>();
        regionStates = new HashMap<>();

        // A missing key or base URL, or the beacon or service setting being off, ends the service;
        // stopSelf only requests the stop, so the rest of onCreate still runs.
        if (apiKey == null || baseUrl == null || !beaconAllowed || !serviceEnabled) {
            stopSelf();
        }
        httpClient = new OkHttpClient();
        beaconManager = new BeaconManager(getApplicationContext());
        beaconManager.setListener(this);
    }

    @Override
    public void onDestroy() {
        // ビーコンのモニター解除、解放
        if (beaconManager != null) {
            // Every region the manager still holds is stopped, including ones that beaconRegionIds
            // has already dropped.
            Set<BeaconRegion> regions = beaconManager.getRegions();
            if (regions != null) {
                for (BeaconRegion region : regions) {
                    beaconManager.stopMonitoring(region);
                }
            }
            // Detaching the listener keeps further callbacks from reaching this destroyed service.
            beaconManager.setListener(null);
            synchronized (this) {
                beaconRegionIds.clear();
            }
        }
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        // With no beacons there is nothing to monitor, so the service stops.
        if (beaconRegions == null || beaconRegions.size() <= 0) {
            // ビーコン未設定
            stopSelf();
        } else {
            for (int i = 0; i < beaconRegions.size(); i++) {
                BeaconList.Beacon beacon = beaconRegions.get(i);
                // A beacon is skipped when it has a validity date that is not currently valid, or
                // when it has no region list; a beacon with no date at all is accepted. Because &&
                // binds tighter than ||, the date test forms one condition and the null region
                // list the other.
                if (beacon.getValidDate() != null && !beacon.getValidDate().isValidNow() ||
                        beacon.getRegions() == null) {
                    continue;
                }

                // マルチ距離設定(Regionが複数)のとき
                if (beacon.getProximities() != null && beacon.getProximities().size() > 0) {
                    // Multi-proximity beacon: every non-null region is keyed to the beacon
                    // identifier and starts as Unknown, so that notifyRegionState can compare it
                    // with its sibling regions.
                    HashMap<String, BeaconRegion.State> states = new HashMap<>();

                    for (int j = 0; j < beacon.getRegions().size(); j++) {
                        // Regionの識別子からビーコンの識別子を引けるように保持
                        if (beacon.getRegions().get(j) != null) {
                            beaconRegionIds.put(beacon.getRegions().get(j).getIdentifier(), beacon.getIdentifier());
                            states.put(beacon.getRegions().get(j).getIdentifier(), BeaconRegion.State.Unknown);
                            beaconManager.startMonitoring(beacon.getRegions().get(j));
                        }
                    }
                    // どのRegionに入ってるか記録
                    regionStates.put(beacon.getIdentifier(), states);
                } else if (beacon.getRegions().get(0) != null) {
                    // A single-region beacon is keyed by the beacon identifier with a null value
                    // and gets no entry in regionStates, which sends its events to the
                    // unconditional branch of notifyRegionState. Only its first region is
                    // monitored.
                    beaconRegionIds.put(beacon.getIdentifier(), null);
                    beaconManager.startMonitoring(beacon.getRegions().get(0));
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    /**
     * Only regions of multi-region beacons are tracked; others return early because their mapped
     * beacon identifier is null or has no state map.
     */
    private synchronized void updateBeaconState(BeaconRegion.State state, BeaconRegion region) {
        if (beaconRegionIds.get(region.getIdentifier()) == null ||
                !regionStates.containsKey(beaconRegionIds.get(region.getIdentifier()))) {
            return;
        }

        HashMap<String, BeaconRegion.State> states = regionStates.get(beaconRegionIds.get(region.getIdentifier()));

        // Walking the entries instead of calling put means only an already registered region is
        // updated; an unknown identifier adds nothing.
        for (Map.Entry<String, BeaconRegion.State> entry : states.entrySet()) {
            if (region.getIdentifier().equals(entry.getKey())) {
                entry.setValue(state);
                break;
            }
        }
    }

    private synchronized void notifyRegionState(BeaconRegion.State state, BeaconRegion region) {
        // Regions that beaconRegionIds no longer holds, for example after onBeaconResult removed
        // them, are never announced.
        if (!beaconRegionIds.containsKey(region.getIdentifier())) {
            return;
        }

        if (beaconRegionIds.get(region.getIdentifier()) != null &&
                regionStates.containsKey(beaconRegionIds.get(region.getIdentifier()))) {
            HashMap<String, BeaconRegion.State> states = regionStates.get(beaconRegionIds.get(region.getIdentifier()));
            int checksCntIn = 0;
            int checksCntOut = 0;

            // Counts the states of the sibling regions and skips the region that triggered the
            // call; Unknown siblings count toward neither total.
            for (Map.Entry<String, BeaconRegion.State> entry : states.entrySet()) {
                if (entry.getKey().equals(region.getIdentifier())) {
                    continue;
                }
                if (entry.getValue() == BeaconRegion.State.Inside) {
                    checksCntIn += 1;
                } else if (entry.getValue() == BeaconRegion.State.Outside) {
                    checksCntOut += 1;
                }
            }

            // An entry is announced only if no sibling is Inside, and an exit only if every
            // sibling is Outside. Example with regions A, B and C: exiting C while A and B are
            // Outside gives checksCntOut 2 == 3 - 1, so a notice is sent; if B were still Unknown
            // the count would be 1 and nothing is sent.
            if (state == BeaconRegion.State.Inside && checksCntIn == 0) {
                // 他のRegionに入っていないときのみ通知
                fetchRegionMessage(state, region.getIdentifier());
            } else if (state == BeaconRegion.State.Outside && checksCntOut == states.size() - 1) {
                // すべてのRegionが出たことになっているときのみ通知
                fetchRegionMessage(state, region.getIdentifier());
            }
        } else {
            // Beacons without a per-region state map always notify.
            fetchRegionMessage(state, region.getIdentifier());
        }
    }

    private void fetchRegionMessage(BeaconRegion.State state, String identifier) {
        // Inside maps to type 1 and every other state to type 2.
        String fileUrl = buildRegionUrl(identifier, state == BeaconRegion.State.Inside ? 1 : 2);

        Request.Builder builder = new Request.Builder().url(fileUrl);
        final Request request = builder.get().build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // always close resources as exceptions could result -> potential resource leak
                if (response.code() < 400) {
                    // The body text is turned back into bytes and read line by line, and the lines
                    // are joined with no separator, so "a\nb" becomes "ab".
                    ByteArrayInputStream bytis = new ByteArrayInputStream(response.body().string().getBytes());
                    BufferedReader reader = null;

                    try {
                        reader = new BufferedReader(new InputStreamReader(bytis));
                        String buffer = "";
                        StringBuilder builder = new StringBuilder();
                        while ((buffer = reader.readLine()) != null) {
                            builder.append(buffer);
                        }
                        showNotification(builder.toString());
                    } catch (IOException e) {

                    } finally {
                        // Both streams are closed whether or not reading threw; an IOException
                        // only means no notification is shown.
                        FileUtils.closeQuietly(reader);
                        FileUtils.closeQuietly(bytis);
                    }
                } else {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // 何もしない
            }
        });

    }

    /**
     * おしらせの取得URL作成
     *
     * @param type 1: 入った時のお知らせ 2: 出た時のお知らせ
     */
    public String buildRegionUrl(String identifier, int type) {
        // base_url + identifier + pathFragments + filename -> リクエストURL
        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        // Example: identifier R1 with type 2 gives baseUrl +
        // "/R1/notification/region/outside.txt"; a type other than 1 or 2 leaves the URL ending in
        // "/".
        urlBuilder.append("/");
        urlBuilder.append(identifier);
        urlBuilder.append("/");
        urlBuilder.append("notification");
        urlBuilder.append("/");
        urlBuilder.append("region");
        urlBuilder.append("/");
        // ファイル名
        if (type == 1) {
            urlBuilder.append("inside.txt");
        } else if (type == 2) {
            urlBuilder.append("outside.txt");
        }

        return urlBuilder.toString();
    }

    private void showNotification(String message) {
        // An empty message posts nothing.
        if (!message.isEmpty()) {
            // Posts on the channel id "priority_high", which must already exist for the
            // notification to appear on Android 8 and later.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "priority_high");
            mBuilder.setSmallIcon(R.mipmap.ic_stat_notification);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(message);
            mBuilder.setTicker(message);
            mBuilder.setColor(SettingsApplier.getAccentColor());

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.setAction("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY");
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has request code -1,
            // and Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
            PendingIntent activityPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            -1,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(activityPendingIntent);
            // Tapping the notification also dismisses it.
            mBuilder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // The fixed id -1 means each new message replaces the previous beacon notification
            // instead of adding another.
            notificationManager.notify(-1, mBuilder.build());
        }
    }
}
