/*
 * Runs the broadcast module and the applet plug-in end to end inside Robolectric, printing each
 * result rather than checking it. A local SupabaseServer accepts event rows over HTTP. IndexKt's
 * page-facing functions save a merchant config and start BroadcastService, and the poll thread's
 * diagnostic text is watched until a clip has played. Robolectric's main looper only moves when
 * idled, so idleUntilDiagHas alternates simulated looper time with real sleeps. After the
 * broadcast side is stopped and its poll thread joined, a MopSdkModule gets an AbsSDKInstance by
 * hand and is called for init, openApplet and currentApplet, with every callback printing its data
 * as JSON.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvonix.uniplugins_mopsdk.MopSdkModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import supabase.SupabaseServer;
import uts.sdk.modules.meijuBroadcast.BroadcastService;
import uts.sdk.modules.meijuBroadcast.IndexKt;

/**
 * The app's start: does the uni-app runtime's part under Robolectric, Android's host. It starts the
 * Supabase replacement, has the page's calls run the broadcast module and the applet plug-in, and
 * prints what each call returns. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The same key is given to the server's constructor, to the saved broadcast config and to both
     * auth headers in insertEvent, so every side uses one value.
     */
    private static final String KEY = "example-anon-key";

    /** The page's callback, which prints what it gets. */
    private static UniJSCallback print(String name) {
        // Each callback carries its label, so the printed lines show which page call answered and
        // through which slot.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            // Kept-alive answers print the same way as final ones, so callbacks the runtime may
            // call repeatedly, such as progress, show every call.
            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Posts one JSON row to the broadcast_events REST path. Reading the response code at the end
     * is what completes the exchange and makes the printed status available.
     */
    private static void insertEvent(SupabaseServer server, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/rest/v1/broadcast_events").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("apikey", KEY);
        conn.setRequestProperty("Authorization", "Bearer " + KEY);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("insert " + json + " -> " + conn.getResponseCode());
    }

    /** Lets the main looper run, so clips play to their end, until the poll thread has written this. */
    private static void idleUntilDiagHas(String text) throws InterruptedException {
        // Runs at most 400 rounds of 500 ms looper time plus 25 ms of real sleep, which is up to
        // 200 s simulated and about 10 s of wall time. It returns quietly if the text never
        // appears, so a missing marker only shows up in the later printout.
        for (int i = 0; i < 400 && !IndexKt.getNativeDiagByJs().contains(text); i++) {
            // Advancing the shadow clock lets MediaPlayer completions posted to the main looper
            // fire, and the sleep gives the poll thread real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a 600 ms clip with no preparation delay, so a clip finishes
        // within two 500 ms idle steps.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600, 0));
        SupabaseServer server = new SupabaseServer(KEY);
        System.out.println("supabase replacement at " + server.getUrl());

        String me = "{\"role\":\"merchant\",\"id\":\"m1001\",\"city\":\"shenzhen\",\"track\":\"home\",\"alsoOwner\":\"false\"}";
        System.out.println("saveBroadcastConfigByJs -> " + IndexKt.saveBroadcastConfigByJs(server.getUrl(), KEY, me));
        System.out.println("startBroadcastServiceByJs -> " + IndexKt.startBroadcastServiceByJs());
        // Under Robolectric, startBroadcastServiceByJs only records the start intent. Building the
        // service from that intent and calling create and startCommand (flags 0, start id 1) runs
        // it the way Android would.
        Robolectric.buildService(BroadcastService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("isServiceAliveByJs -> " + IndexKt.isServiceAliveByJs());
        // Blocks until the service's diagnostics contain this marker, so the inserts below come
        // after the service has begun polling.
        idleUntilDiagHas("fresh_start_skip_history");

        // Of the two order_new rows, only the second carries merchant id m1001, the id saved in
        // the config above.
        insertEvent(server, "{\"event_type\":\"order_new\",\"text\":\"新订单 已下单\",\"merchant_id\":\"m2002\"}");
        insertEvent(server, "{\"event_type\":\"order_new\",\"text\":\"新订单 已下单\",\"merchant_id\":\"m1001\"}");
        idleUntilDiagHas("\"last_played\":\"新订单");
        System.out.println("getNativeDiagByJs -> " + IndexKt.getNativeDiagByJs());
        System.out.println("stopBroadcastServiceByJs -> " + IndexKt.stopBroadcastServiceByJs());
        // The poll thread is interrupted and joined before server.stop, so it has ended before the
        // server it polls goes away.
        IndexKt.getGPollThread().interrupt();
        IndexKt.getGPollThread().join();
        server.stop();

        MopSdkModule module = new MopSdkModule();
        // The uni-app runtime normally sets this field. MopBase.getContext reads the context
        // through it, so it has to be set before init.
        module.mUniSDKInstance = new AbsSDKInstance(app);
        // fastjson parses this lenient text, with unquoted keys and single-quoted strings, into
        // the store config list that init reads.
        boolean started = module.init(JSONObject.parseObject(
                "{finStoreConfigs:[{sdkKey:'example-sdk-key',sdkSecret:'example-secret',apiServer:'https://applets.example'}]}"),
                print("init onSuccess"), print("init onFail"));
        System.out.println("init -> " + started);
        module.openApplet(JSONObject.parseObject("{appId:'a1',appTitle:'Demo',apiServer:'https://applets.example'}"),
                print("openApplet onSuccess"), print("openApplet onFail"), print("openApplet onProgress"));
        module.currentApplet(print("currentApplet"));
    }
}
