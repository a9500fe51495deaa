/*
 * Drives the broadcast module's page-facing functions on IndexKt and its polling rules under
 * Robolectric, against a local SupabaseServer reached over HTTP at the broadcast_events and
 * device_push_tokens REST paths. A typical test saves an identity, inserts events, runs a poll or
 * starts the service, then checks the diagnostics JSON and the `played` list of media sources.
 * setUp clears both player globals, maps asset file descriptors to "asset@offset" data sources and
 * sets the local hour to noon. tearDown stops the service, joins any poll thread, stops the server
 * and restores the time zone.
 */
package uts.sdk.modules.meijuBroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import com.huawei.hms.aaid.HmsInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import supabase.SupabaseServer;

/** The order broadcast module's jobs C1-C9, called as the page calls them, against the Supabase replacement. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastModuleTest {
    /**
     * The key the server is built with. http sends it as both apikey and bearer token;
     * pollRefusedLeavesLastSeq saves a different key to get refused.
     */
    private static final String KEY = "anon-key";
    /**
     * Merchant m1 in city sz on track t1. alsoOwner is the string "true" here;
     * shouldPlayMerchantTiers replaces it with booleans.
     */
    private static final String MERCHANT = "{\"role\":\"merchant\",\"id\":\"m1\",\"city\":\"sz\",\"track\":\"t1\",\"alsoOwner\":\"true\"}";
    /**
     * The provider installed in setUp appends each data source here in order, so comparing with
     * clip(...) tells which clips played and in what order.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Captured per test instance before setUp runs, so tearDown can undo localHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SupabaseServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SupabaseServer(KEY);
        // Both player globals start null, so no player left from an earlier test is reused.
        IndexKt.setGPlayer__1(null);
        IndexKt.setGPlayer(null);
        // Makes a clip opened from assets compare equal to clip(key), which builds the same
        // "asset@" string from the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Duration 1000 ms and no preparation delay, so a clip completes once the main looper has
        // been idled past one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // At noon, polls stay out of the silent_skip branch that 22:00 reaches with silence on.
        localHour(12);
    }

    @After
    public void tearDown() throws Exception {
        // The poll thread is interrupted and joined so it cannot keep polling into the next test
        // or the stopped server.
        IndexKt.stopBroadcastServiceByJs();
        PollThread poller = IndexKt.getGPollThread();
        if (poller != null) {
            poller.interrupt();
            poller.join();
        }
        server.stop();
        TimeZone.setDefault(zone);
    }

    // ---- helpers ----

    /** Moves the device's clock zone so that its local hour is the one given. */
    private static void localHour(int hour) {
        // Gives an offset from -12 to +11 hours. For example, hour 22 at 03:00 UTC gives
        // floorMod(31, 24) - 12 = -5, and 03:00 at UTC-5 is 22:00.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /**
     * Returns "status body". The body is read only for status below 300, so a refusal returns e.g.
     * "401 ". Callers strip the prefix with substring(4).
     */
    private String http(String method, String path, String body, String key) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("apikey", key);
        conn.setRequestProperty("Authorization", "Bearer " + key);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        String text = status < 300 ? new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        return status + " " + text;
    }

    private void insertEvent(String json) throws Exception {
        // The server must answer 201 with an empty body. Later tests rely on events getting ids 1,
        // 2, 3 in insert order.
        assertEquals("201 ", http("POST", "/rest/v1/broadcast_events", json, KEY));
    }

    private JSONArray pushTokens() throws Exception {
        // Ordered by id ascending, so "honor:…" rows come before "huawei:…" rows in string order.
        return new JSONArray(http("GET", "/rest/v1/device_push_tokens?select=*&order=id.asc", null, KEY).substring(4));
    }

    private JSONObject diag() throws Exception {
        return new JSONObject(IndexKt.getNativeDiagByJs());
    }

    private void save(String me) {
        assertEquals("ok", IndexKt.saveBroadcastConfigByJs(server.getUrl(), KEY, me));
    }

    /** Lets the main looper run, so a started clip plays to its end, until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 20 s real-time cap. Each pass advances the main looper by 500 ms of fake time, then
        // sleeps 20 ms so poll and upload threads can progress. The final assert fails the test if
        // the condition never held.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs one poll round on its own thread, as PollThread does, while clips play. */
    private static void pollRound() throws InterruptedException {
        // pollOnce runs off the test thread so the test thread stays free to idle the main looper,
        // where playback completes. idleUntil returns once the round's thread has ended.
        Thread round = new Thread(IndexKt::pollOnce);
        round.start();
        idleUntil(() -> !round.isAlive());
    }

    private DataSource clip(String key) throws Exception {
        // Opened only to read the start offset. Equality with `played` depends on the same
        // "asset@offset" string that setUp's transform produces.
        try (AssetFileDescriptor afd = app.getAssets().openFd("voice/" + key + ".mp3")) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    // ---- jobs ----

    @Test
    public void c1SavedConfigShowsInDiagnostics() throws Exception {
        save(MERCHANT);
        // The identity string carries role, id, track and alsoOwner but not city.
        assertEquals("role=merchant id=m1 track=t1 alsoOwner=true", diag().getString("identity"));
    }

    @Test
    public void c2ServiceStartsWithWatchdogAndStops() throws Exception {
        // Starting records a service intent and schedules a repeating 60 s alarm whose
        // PendingIntent starts a foreground service.
        assertEquals("ok", IndexKt.startBroadcastServiceByJs());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), intent.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(60000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
        assertTrue(shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).isForegroundService());

        // Robolectric only records startService, so the test creates the service from the recorded
        // intent and runs its start command itself.
        ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class, intent).create();
        service.startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(IndexKt.isServiceAliveByJs());
        // The foreground notification must carry a real small icon resource.
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        assertTrue(IndexKt.getGWakeLock().isHeld());

        // Stopping cancels the alarm, marks the service not alive and issues stopService for the
        // same component.
        assertEquals("ok", IndexKt.stopBroadcastServiceByJs());
        assertFalse(IndexKt.isServiceAliveByJs());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // The wake lock global is null only after onDestroy has run.
        service.destroy();
        assertEquals(null, IndexKt.getGWakeLock());
    }

    @Test
    public void c3ServiceReadsNewEventForThisIdentityAloud() throws Exception {
        save(MERCHANT);
        // This event exists before the service starts, so the first poll treats it as history: it
        // records seq=1 and plays nothing.
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"历史 已下单\",\"merchant_id\":\"m1\"}");
        IndexKt.startBroadcastServiceByJs();
        Robolectric.buildService(BroadcastService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> IndexKt.getNativeDiagByJs().contains("fresh_start_skip_history seq=1"));

        // Event 2 is the first one newer than the stored seq. `played` holding just one order_new
        // clip shows event 1 was never voiced.
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"新订单 已下单\",\"merchant_id\":\"m1\"}");
        idleUntil(() -> IndexKt.getNativeDiagByJs().contains("\"last_played\":\"新订单"));
        JSONObject diag = diag();
        assertEquals("play id=2 type=order_new clip=order_new", diag.getString("last_decision"));
        assertEquals("新订单 已下单", diag.getString("last_played"));
        assertEquals(List.of(clip("order_new")), played);
    }

    @Test
    public void c4NightSilenceSwitch() {
        // Night silence is on by default. Values go in and out as the strings "1" and "0".
        assertEquals("1", IndexKt.getSilentEnabledByJs());
        assertEquals("ok", IndexKt.setSilentEnabledByJs("0"));
        assertEquals("0", IndexKt.getSilentEnabledByJs());
    }

    @Test
    public void c5TestClipPlays() throws Exception {
        assertEquals("ok", IndexKt.playTestClipByJs());
        // Abandoning audio focus marks the end of playback, so the checks below run after the clip
        // finished.
        idleUntil(() -> shadowOf(audio()).getLastAbandonedAudioFocusListener() != null);
        assertEquals(List.of(clip("test")), played);
        // The focus request uses the module's own listener, and the music stream is raised to its
        // maximum.
        assertEquals(IndexKt.getGFocusListener(), shadowOf(audio()).getLastAudioFocusRequest().listener);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void c6DiagnosticsTellHeartbeatAndAlive() throws Exception {
        // Heartbeat is 0 before any poll. One pollOnce with no saved config still sets it.
        assertEquals(0L, IndexKt.getServiceHeartbeatByJs());
        IndexKt.pollOnce();
        long heartbeat = IndexKt.getServiceHeartbeatByJs().longValue();
        assertTrue(heartbeat > 0);
        JSONObject diag = diag();
        // Alive stays false while the service is not running, even with a fresh heartbeat.
        // Identity shows "—" when nothing is saved.
        assertFalse(IndexKt.isServiceAliveByJs());
        assertFalse(diag.getBoolean("alive"));
        assertEquals(String.valueOf(heartbeat), diag.getString("heartbeat"));
        assertEquals("—", diag.getString("identity"));
    }

    @Test
    public void c7ReplayLatestPlaysItsClip() throws Exception {
        save(MERCHANT);
        insertEvent("{\"event_type\":\"order_assigned\",\"text\":\"业主指定 派单\",\"merchant_id\":\"m1\"}");
        // Replay acts on the newest event. Its reply names the clip picked from the text, here
        // "designated" for an order_assigned event.
        assertEquals("ok: replay designated", IndexKt.xjyfReplayLatestByJs());
        idleUntil(() -> shadowOf(audio()).getLastAbandonedAudioFocusListener() != null);
        assertEquals(List.of(clip("designated")), played);
    }

    @Test
    public void c8VendorPushTokenUpsertedByBrand() throws Exception {
        save(MERCHANT);
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setManufacturer("HUAWEI");
        // Registration only reports "<brand>: fetching". Rows arrive later from other threads,
        // hence the wait for two rows.
        assertEquals("huawei: fetching", IndexKt.xjyfRegisterVendorPushByJs());
        ShadowBuild.setBrand("HONOR");
        ShadowBuild.setManufacturer("HONOR");
        assertEquals("honor: fetching", IndexKt.xjyfRegisterVendorPushByJs());
        idleUntil(() -> {
            try {
                return pushTokens().length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        JSONArray rows = pushTokens();
        // Row ids are "<brand>:<merchant id>". Each brand has its own token_type.
        assertEquals("honor:m1", rows.getJSONObject(0).getString("id"));
        assertEquals("honor_push", rows.getJSONObject(0).getString("token_type"));
        assertEquals("huawei:m1", rows.getJSONObject(1).getString("id"));
        assertEquals(HmsInstanceId.token(app, IndexKt.getHUAWEI_APP_ID()), rows.getJSONObject(1).getString("token"));
        assertEquals("m1", rows.getJSONObject(1).getString("merchant_id"));
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        // Any brand outside the handled ones is reported as "other".
        assertEquals("unsupported_brand: other", IndexKt.xjyfRegisterVendorPushByJs());
    }

    @Test
    public void c9PushDiagnosticsFromSavedToken() throws Exception {
        save(MERCHANT);
        ShadowBuild.setBrand("HONOR");
        IndexKt.xjyfRegisterVendorPushByJs();
        // The push diagnostics report brand, binding, token length and type. Token length comes
        // back as the string "32".
        JSONObject diag = new JSONObject(IndexKt.xjyfGetPushDiagByJs());
        assertEquals("honor", diag.getString("brand"));
        assertTrue(diag.getBoolean("bound"));
        assertEquals("32", diag.getString("token_len"));
        assertEquals("honor_push", diag.getString("token_type"));
    }

    // ---- rules the jobs rest on ----

    private static JSONObject event(String type, String text, String merchantId) throws Exception {
        // org.json's put with a null value removes the key, so event(..., null) has no merchant_id
        // at all.
        return new JSONObject().put("event_type", type).put("text", text).put("merchant_id", merchantId);
    }

    @Test
    public void shouldPlayMerchantTiers() throws Exception {
        JSONObject me = new JSONObject(MERCHANT);
        // order_new plays only for this merchant's id (m2 is rejected), while order_accepted plays
        // for any merchant.
        assertTrue(IndexKt.shouldPlay__1(event("order_new", "已下单", "m1"), me));
        assertFalse(IndexKt.shouldPlay__1(event("order_new", "已下单", "m2"), me));
        assertTrue(IndexKt.shouldPlay__1(event("order_accepted", "已接单", "m2"), me));
        // Events without merchant_id are matched by area: same city and track plays, city gz does
        // not. An event carrying only a trade also plays.
        assertTrue(IndexKt.shouldPlay__1(event("order_new", "已下单", null).put("city", "sz").put("track", "t1"), me));
        assertTrue(IndexKt.shouldPlay__1(event("order_new", "已下单", null).put("trade", "any"), me));
        assertFalse(IndexKt.shouldPlay__1(event("order_new", "已下单", null).put("city", "gz"), me));
        // order_grabbed plays despite a city mismatch when it has no merchant_id.
        assertTrue(IndexKt.shouldPlay__1(event("order_grabbed", "已抢单", null).put("city", "gz"), me));
        // alsoOwner becomes boolean false. A grab for another merchant then stays silent, and
        // boolean true lets it play.
        me.put("alsoOwner", false);
        assertFalse(IndexKt.shouldPlay__1(event("order_grabbed", "已抢单", "m2"), me));
        assertTrue(IndexKt.shouldPlay__1(event("order_grabbed", "已抢单", "m2"), me.put("alsoOwner", true)));
        // Empty text never plays, even for this merchant's own order.
        assertFalse(IndexKt.shouldPlay__1(event("order_new", "", "m1"), me));
    }

    @Test
    public void shouldPlayIsolatesOwners() throws Exception {
        JSONObject me = new JSONObject(MERCHANT).put("owner_user_id", "u1");
        // When both sides carry owner_user_id, a different owner blocks even this merchant's own
        // order.
        assertFalse(IndexKt.shouldPlay__1(event("order_new", "已下单", "m1").put("owner_user_id", "u2"), me));
        assertTrue(IndexKt.shouldPlay__1(event("order_new", "已下单", "m1").put("owner_user_id", "u1"), me));
    }

    @Test
    public void nonMerchantHearsOnlyAcceptedOrGrabbed() throws Exception {
        // Any non-merchant role hears accepted and grabbed orders regardless of merchant, but not
        // order_new even with a matching id.
        JSONObject me = new JSONObject("{\"role\":\"owner\",\"id\":\"m1\"}");
        assertTrue(IndexKt.shouldPlay__1(event("order_accepted", "已接单", "m9"), me));
        assertTrue(IndexKt.shouldPlay__1(event("order_grabbed", "已抢单", null), me));
        assertFalse(IndexKt.shouldPlay__1(event("order_new", "已下单", "m1"), me));
    }

    @Test
    public void pickClipTakesFirstMatchingTag() {
        // Text holding both tags gives "designated", so that tag is checked before "tier3". Text
        // with no tag gives "".
        assertEquals("designated", IndexKt.pickClip__1("业主指定 三星 已下单"));
        assertEquals("tier3", IndexKt.pickClip__1("三星 已下单"));
        assertEquals("", IndexKt.pickClip__1("新消息"));
    }

    @Test
    public void pollColdStartStoresNewestIdAndPlaysNothing() throws Exception {
        save(MERCHANT);
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\"}");
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\"}");
        // No stored last_seq means a cold start: the newest id, 2, is stored and neither event
        // plays.
        IndexKt.pollOnce();
        assertEquals("2", diag().getString("last_seq"));
        assertEquals("fresh_start_skip_history seq=2", diag().getString("last_decision"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void pollWatermarkMovesPastSkippedEvents() throws Exception {
        save(MERCHANT);
        // A stored 0, unlike no value, skips the cold-start branch, so every event with id above 0
        // is judged.
        IndexKt.prefs__1().edit().putInt("last_seq", 0).commit();
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"city\":\"gz\"}");
        IndexKt.pollOnce();
        // A city gz event with no merchant_id is skipped, and its decision records mid=none.
        assertEquals("skip id=1 type=order_new mid=none", diag().getString("last_decision"));
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"新消息\",\"merchant_id\":\"m1\"}");
        IndexKt.pollOnce();
        // The second poll finds nothing new and leaves the last decision as it was. The watermark
        // moves past both the skipped and the unplayable event.
        IndexKt.pollOnce();
        JSONObject diag = diag();
        assertEquals("no_clip id=2 type=order_new", diag.getString("last_decision"));
        assertEquals("2", diag.getString("last_seq"));
        assertEquals("2", diag.getString("last_seen_id"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void pollSkipsStaleEvent() throws Exception {
        save(MERCHANT);
        IndexKt.prefs__1().edit().putInt("last_seq", 0).commit();
        // An event created long ago is skipped as stale, but last_seq still moves to its id.
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\",\"created_at\":\"2020-01-01T08:00:00+00:00\"}");
        IndexKt.pollOnce();
        assertEquals("stale_skip id=1 type=order_new", diag().getString("last_decision"));
        assertEquals("1", diag().getString("last_seq"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void pollSkipsSilentHoursUnlessSilenceOff() throws Exception {
        save(MERCHANT);
        IndexKt.prefs__1().edit().putInt("last_seq", 0).commit();
        // At 22:00 with silence on, the event is skipped. Once silence is off, the next event
        // plays, so pollRound is needed to let it finish.
        localHour(22);
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\"}");
        IndexKt.pollOnce();
        assertEquals("silent_skip id=1 type=order_new", diag().getString("last_decision"));
        IndexKt.setSilentEnabledByJs("0");
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\"}");
        pollRound();
        assertEquals("play id=2 type=order_new clip=order_new", diag().getString("last_decision"));
        assertEquals(List.of(clip("order_new")), played);
    }

    @Test
    public void pollPlayErrorStillMovesLastSeq() throws Exception {
        save(MERCHANT);
        IndexKt.prefs__1().edit().putInt("last_seq", 0).commit();
        // Loading the cancel clip throws. The round still continues: last_seq reaches 3 and event
        // 3 is played after the failed event 2.
        ShadowMediaPlayer.addException(clip("cancel"), new IOException("unreadable clip"));
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"一 已下单\",\"merchant_id\":\"m1\"}");
        insertEvent("{\"event_type\":\"order_cancel\",\"text\":\"已被取消\",\"merchant_id\":\"m1\"}");
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"三 已下单\",\"merchant_id\":\"m1\"}");
        pollRound();
        assertEquals("3", diag().getString("last_seq"));
        assertEquals("三 已下单", diag().getString("last_played"));
    }

    @Test
    public void pollRefusedLeavesLastSeq() throws Exception {
        // With the wrong key the server refuses the poll. last_seq stays at 5 even though an event
        // exists, yet the heartbeat is still set.
        assertEquals("ok", IndexKt.saveBroadcastConfigByJs(server.getUrl(), "wrong-key", MERCHANT));
        IndexKt.prefs__1().edit().putInt("last_seq", 5).commit();
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m1\"}");
        IndexKt.pollOnce();
        assertEquals("5", diag().getString("last_seq"));
        assertNotEquals(0L, IndexKt.getServiceHeartbeatByJs());
    }

    @Test
    public void uploadSkipsUnboundIdentity() throws Exception {
        save("{\"role\":\"owner\"}");
        // run is called directly, so the upload finishes on the test thread. An identity with
        // neither id nor owner_user_id writes no row.
        new UploadThread("t1", "huawei", "huawei_hms").run();
        assertEquals(0, pushTokens().length());
    }

    @Test
    public void uploadKeysByMerchantElseOwnerAndReplacesToken() throws Exception {
        // Without a merchant id, the row is keyed by owner_user_id. A second upload under the same
        // key replaces the token (t2 over t1).
        save("{\"role\":\"owner\",\"owner_user_id\":\"u1\"}");
        new UploadThread("t1", "huawei", "huawei_hms").run();
        new UploadThread("t2", "huawei", "huawei_hms").run();
        // Once a merchant id is saved, it takes over the key. The row still records owner_user_id
        // u1.
        save("{\"role\":\"merchant\",\"id\":\"m1\",\"owner_user_id\":\"u1\"}");
        new UploadThread("t3", "honor", "honor_push").run();
        JSONArray rows = pushTokens();
        assertEquals(2, rows.length());
        assertEquals("honor:m1", rows.getJSONObject(0).getString("id"));
        assertEquals("u1", rows.getJSONObject(0).getString("owner_user_id"));
        assertEquals("huawei:u1", rows.getJSONObject(1).getString("id"));
        assertEquals("t2", rows.getJSONObject(1).getString("token"));
    }

    @Test
    public void replayLatestSkipsWithoutConfigOrForOthers() throws Exception {
        // Replay answers error with no saved config, skip when the newest event is for another
        // merchant, and no_clip when it is ours but has no tag.
        assertEquals("error: no_config", IndexKt.xjyfReplayLatestByJs());
        save(MERCHANT);
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"已下单\",\"merchant_id\":\"m2\"}");
        assertEquals("skip: not_for_me", IndexKt.xjyfReplayLatestByJs());
        insertEvent("{\"event_type\":\"order_new\",\"text\":\"新消息\",\"merchant_id\":\"m1\"}");
        assertEquals("skip: no_clip", IndexKt.xjyfReplayLatestByJs());
        assertTrue(played.isEmpty());
    }
}
