package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One request to a service of the stub server (see StubServer): its decoded fields and the caller's token (the uToken field, or the OA token header). */
final class Req {

    /** An error reply: its ret and msg. */
    static final class Fail extends RuntimeException {
        final int ret;

        Fail(int ret, String msg) {
            super(msg, null, false, false);
            this.ret = ret;
        }
    }

    final Map<String, String> params;
    final String token;
    private final Store db;
    private final int failRet;

    Req(Store db, Map<String, String> params, String token, int failRet) {
        this.db = db;
        this.params = params;
        this.token = token == null ? "" : token;
        this.failRet = failRet;
    }

    String get(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    int num(String key, int fallback) {
        return Store.toInt(get(key), fallback);
    }

    /** The trimmed field, which must not be empty. */
    String need(String key, String msg) {
        String value = get(key).trim();
        check(!value.isEmpty(), msg);
        return value;
    }

    void check(boolean ok, String msg) {
        if (!ok) {
            throw fail(msg);
        }
    }

    Fail fail(String msg) {
        return new Fail(failRet, msg);
    }

    /** The signed-in user, or null. */
    JSONObject viewer() {
        String uid = db.uTokens.get(token);
        return uid == null ? null : db.find("users", "uid", uid);
    }

    /** The signed-in user; a missing or unknown uToken is refused. */
    JSONObject user() {
        JSONObject user = viewer();
        if (user == null) {
            throw new Fail(401, token.isEmpty() ? "请先登录" : "登录已失效，请重新登录");
        }
        return user;
    }

    /** The page that the page and perpage fields ask for. */
    JSONArray page(List<JSONObject> rows) {
        return page(rows, row -> row);
    }

    JSONArray page(List<JSONObject> rows, Function<JSONObject, Object> f) {
        return Store.page(rows, num("page", 1), num("perpage", 20), f);
    }
}
