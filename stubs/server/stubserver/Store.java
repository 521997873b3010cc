package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The stub server's data: the tables of seed.json, held in memory and changed in place for the server's life, the
 * signed-in sessions and the SMS codes sent, with the look-ups, paging and JSON helpers that the services share.
 */
final class Store {

    final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** uToken to uid, and OA token to staff name. */
    final Map<String, String> uTokens = new HashMap<>(), oaTokens = new HashMap<>();
    /** phone to {code, time sent in seconds}. */
    final Map<String, String[]> codes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    /** The server's own address, which "{base}" in the seed stands for. */
    final String base;
    private long lastId = 10000;

    Store(String seed, String base) {
        this.base = base;
        try {
            JSONObject root = new JSONObject(seed.replace("{base}", base));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray rows = root.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    table(name).add(rows.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("seed.json: " + e.getMessage(), e);
        }
    }

    /** The live rows of a table. */
    List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A copy of the list of rows whose fields equal the given values; an empty value filters nothing. */
    List<JSONObject> where(String table, String... keyValues) {
        return select(table, false, keyValues);
    }

    /** The first row whose fields all equal the given values exactly, or null. */
    JSONObject find(String table, String... keyValues) {
        List<JSONObject> rows = select(table, true, keyValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Removes the rows whose fields all equal the given values exactly. */
    void remove(String table, String... keyValues) {
        table(table).removeAll(select(table, true, keyValues));
    }

    private List<JSONObject> select(String table, boolean exact, String... keyValues) {
        List<JSONObject> out = new ArrayList<>();
        rows:
        for (JSONObject row : table(table)) {
            for (int i = 0; i < keyValues.length; i += 2) {
                String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
                if ((exact || !value.isEmpty()) && !value.equals(row.optString(keyValues[i]))) {
                    continue rows;
                }
            }
            out.add(row);
        }
        return out;
    }

    JSONObject add(String table, Object... keyValues) {
        JSONObject row = obj(keyValues);
        table(table).add(row);
        return row;
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    /** A random 32-character hex string (tokens, nonces, file names). */
    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Now, in unix seconds (the main API's time unit; the OA system's is milliseconds). */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A new object of the given key/value pairs. */
    static JSONObject obj(Object... keyValues) {
        return with(new JSONObject(), keyValues);
    }

    /** Puts the key/value pairs into o (a null value removes the key) and returns it. */
    static JSONObject with(JSONObject o, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A new object of the keys of from that it has. */
    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                with(out, key, from.opt(key));
            }
        }
        return out;
    }

    /** Puts every field of from into into, and returns into. */
    static JSONObject merge(JSONObject into, JSONObject from) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            with(into, key, from.opt(key));
        }
        return into;
    }

    static JSONObject copy(JSONObject row) {
        return merge(new JSONObject(), row);
    }

    static JSONArray array(List<JSONObject> rows) {
        return map(rows, row -> row);
    }

    static JSONArray map(List<JSONObject> rows, Function<JSONObject, Object> f) {
        return page(rows, 1, Integer.MAX_VALUE, f);
    }

    /** Page number page (1-based) of size rows, each passed through f. */
    static JSONArray page(List<JSONObject> rows, int page, int size, Function<JSONObject, Object> f) {
        JSONArray out = new JSONArray();
        long from = (long) (page - 1) * size;
        for (long i = Math.max(from, 0); page >= 1 && size >= 1 && i < Math.min(rows.size(), from + size); i++) {
            out.put(f.apply(rows.get((int) i)));
        }
        return out;
    }

    /** The rows sorted by a time field, newest first; of equal times, the later added comes first. */
    static List<JSONObject> newest(List<JSONObject> rows, String key) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed());
        return out;
    }
}
