// Replacement for the Supabase server that the broadcast module talks to: a small PostgREST-style
// REST endpoint on 127.0.0.1, holding the rows of broadcast_events and device_push_tokens in memory.
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupabaseServer {
    private static final String PREFIX = "/rest/v1/";
    private final String key;
    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private long nextId = 1;

    /** Starts on 127.0.0.1 with a port of its own; apikey and Bearer token must both equal key. */
    public SupabaseServer(String key) throws IOException {
        this.key = key;
        tables.put("broadcast_events", new ArrayList<>());
        tables.put("device_push_tokens", new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<JSONObject> rows = tables.get(ex.getRequestURI().getPath().substring(PREFIX.length()));
            // Both headers must equal the one key given here, while Supabase checks the apikey
            // header and verifies the Bearer token as a JWT.
            if (!key.equals(ex.getRequestHeaders().getFirst("apikey"))
                    || !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"message\":\"Invalid API key\"}");
            } else if (rows == null) {
                reply(ex, 404, "{\"message\":\"relation does not exist\"}");
            } else if ("GET".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    reply(ex, 200, select(rows, query(ex.getRequestURI().getRawQuery())).toString());
                }
            } else if ("POST".equals(ex.getRequestMethod())) {
                // Only a single JSON object is read here, so a JSON array body, which PostgREST
                // inserts as several rows, fails to parse and gets 400.
                JSONObject row = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String prefer = ex.getRequestHeaders().getFirst("Prefer");
                synchronized (this) {
                    // With merge-duplicates the whole stored row is replaced, so columns missing
                    // from the body are lost, whereas PostgREST's upsert updates only the columns
                    // sent; replies here carry no body, even on 409.
                    reply(ex, insert(rows, row, prefer != null && prefer.contains("resolution=merge-duplicates")) ? 201 : 409, "");
                }
            } else {
                // PATCH and DELETE, which PostgREST supports, get 405 here.
                reply(ex, 405, "");
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, JSONObject.quote(String.valueOf(e)));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object literal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** Applies the column filters (eq., gt., lt.), order=col.asc|desc, limit and select. */
    private static JSONArray select(List<JSONObject> rows, Map<String, String> params) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            boolean keep = true;
            for (Map.Entry<String, String> p : params.entrySet()) {
                String[] op = p.getValue().split("\\.", 2);
                if (List.of("select", "order", "limit").contains(p.getKey()) || op.length < 2) continue;
                int c = compare(row.opt(p.getKey()), literal(op[1]));
                // Any operator other than eq, gt and lt, such as neq, gte or lte, makes keep false
                // for every row, so that filter matches nothing here, whereas PostgREST applies
                // those operators.
                keep &= op[0].equals("eq") ? c == 0 : op[0].equals("gt") ? c > 0 : op[0].equals("lt") && c < 0;
            }
            if (keep) found.add(row);
        }
        if (params.containsKey("order")) {
            String[] order = params.get("order").split("\\.");
            Comparator<JSONObject> by = (a, b) -> compare(a.opt(order[0]), b.opt(order[0]));
            found.sort(order.length > 1 && order[1].equals("desc") ? by.reversed() : by);
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : found.size();
        String select = params.getOrDefault("select", "*");
        JSONArray out = new JSONArray();
        for (JSONObject row : found.subList(0, Math.min(limit, found.size()))) {
            if (select.equals("*")) {
                out.put(row);
                continue;
            }
            JSONObject picked = new JSONObject();
            for (String col : select.split(",")) {
                picked.put(col, row.has(col) ? row.get(col) : JSONObject.NULL);
            }
            out.put(picked);
        }
        return out;
    }

    /** Inserts a row; a row whose id exists replaces it only on merge, else the insert is refused. */
    private boolean insert(List<JSONObject> rows, JSONObject row, boolean merge) throws JSONException {
        if (!row.has("id")) row.put("id", nextId);
        if (!row.has("created_at")) row.put("created_at", Instant.now().toString());
        if (row.get("id") instanceof Number) nextId = Math.max(nextId, row.getLong("id") + 1);
        for (int i = 0; i < rows.size(); i++) {
            if (compare(rows.get(i).get("id"), row.get("id")) == 0) {
                if (!merge) return false;
                rows.set(i, row);
                return true;
            }
        }
        rows.add(row);
        return true;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
