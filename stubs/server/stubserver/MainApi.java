/*
 * Answers the app's main API calls over the in-memory Store: each public method reads request
 * fields from a Req, validates them with need and check, reads and changes JSONObject rows in
 * Store tables, and returns reply data that is often paged by Req.page. State is shared through
 * db: its tables, the uTokens map filled on sign-in, and the codes map that
 * messageVerificationCode fills and useCode empties. Orders come from newOrder (recharge, shop and
 * tuition), get signed for Alipay or WeChat while still status "0", and only paid moves them on,
 * crediting the wallet, settling a tuition fee or opening bought courses. Actions such as
 * comments, likes and follows also send messages and award task points as side effects.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static stubserver.Store.array;
import static stubserver.Store.copy;
import static stubserver.Store.map;
import static stubserver.Store.merge;
import static stubserver.Store.newest;
import static stubserver.Store.now;
import static stubserver.Store.obj;
import static stubserver.Store.pick;
import static stubserver.Store.with;

/**
 * The stub server's main API (see StubServer): its services, one public method per service: "App.Circle.GetList" is circleGetList, matched without
 * regard to case (the app spells one service "App.deLiPay.AliPay"). Each returns the reply's data, or throws
 * Req.Fail for an error reply. Times are unix seconds.
 */
final class MainApi {

    /**
     * These identifiers go into the payment requests built below; WECHAT_KEY is only hashed into
     * the WeChat sign and is never put in a reply.
     */
    static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID", WECHAT_MCH_ID = "YOUR_WECHAT_MCH_ID", WECHAT_KEY = "YOUR_WECHAT_API_KEY";
    /**
     * Lifetime of an SMS code, in seconds. A code stored at time 1000 is still accepted at 1600
     * and refused at 1601.
     */
    static final long CODE_SECONDS = 600;
    /** Task category of the daily tasks ("1" is the one-off tasks for new users). */
    static final String DAILY = "2";

    /**
     * The user fields that profile copies into replies; password and balance are not listed, so
     * profile replies never carry them.
     */
    private static final String[] PROFILE = {"uid", "userName", "userAvatar", "sex", "my_marked", "address", "is_oa_stu",
            "specialty", "academy", "integral", "DeliCode", "background", "phone", "wxid"};
    private static final String[] ADDRESS = {"addressId", "name", "phone", "province", "city", "county", "street", "address",
            "postCode", "isDefault"};
    /**
     * The order fields shown in order lists; kind, uid, lines and the address fields stay out of
     * list replies.
     */
    private static final String[] ORDER = {"id", "goodid", "type", "name", "pic", "payprice", "totalpayprice", "num", "wlno", "status"};
    /** The table that App.Nav.GetList lists, by navType. */
    private static final Map<String, String> LISTS = Map.of("1", "books", "2", "videos", "3", "exams", "4", "news", "6", "enrolls");

    private final Store db;
    /**
     * Created by the first deLiPayAliPay call and then reused, so every Alipay order this instance
     * signs uses the same key pair.
     */
    private KeyPair alipayKey;

    MainApi(Store db) {
        this.db = db;
    }

    // ---- users ----

    private static String uid(JSONObject user) {
        return user.optString("uid");
    }

    /** The user object that Account reads. */
    private JSONObject profile(JSONObject user) {
        // The three counts are recomputed on every call by scanning tables. In a follows row, uid
        // is the follower and focusUid the user being followed, so focusSum counts the user's own
        // follows and fansSum the rows that point at the user.
        return with(pick(user, PROFILE), "circleSum", db.where("posts", "uid", uid(user)).size(),
                "focusSum", db.where("follows", "uid", uid(user)).size(), "fansSum", db.where("follows", "focusUid", uid(user)).size());
    }

    private JSONObject signIn(JSONObject user) {
        // A fresh token is mapped to the uid each time; the user's earlier tokens are not removed
        // here.
        String token = db.token();
        db.uTokens.put(token, uid(user));
        return with(profile(user), "uToken", token);
    }

    private JSONObject newUser(String phone, String password) {
        // phone() has already checked that phone is 11 digits, so substring(7) takes its last
        // four: for 13812345678 the default name ends in 5678.
        JSONObject user = db.add("users", "uid", db.newId(), "phone", phone, "password", password, "userName", "学员" + phone.substring(7),
                "userAvatar", db.base + "/img/avatar.png", "sex", "0", "integral", 0, "balance", "0.00");
        // The sender is the empty string, so message() never treats the new user as sending to
        // themselves.
        message(uid(user), "4", "", "欢迎加入，完成任务可以领取积分");
        award(user, "register");
        return user;
    }

    private JSONObject findUser(Req r, String uid) {
        JSONObject user = db.find("users", "uid", uid);
        r.check(user != null, "用户不存在");
        return user;
    }

    private String phone(Req r) {
        String phone = r.need("phone", "请输入手机号");
        // Eleven digits with a leading 1: 13812345678 passes, while +8613812345678 and 1381234567
        // fail.
        r.check(phone.matches("1\\d{10}"), "手机号格式不正确");
        return phone;
    }

    /** Checks the smsCode field against the code last sent to the phone, and uses it up. */
    private void useCode(Req r, String phone) {
        String code = r.need("smsCode", "请输入验证码");
        String[] sent = db.codes.get(phone);
        // sent holds the code and the time it was stored in seconds; the null test comes first so
        // that a phone with no code fails the check instead of throwing. A wrong guess leaves the
        // stored code in place until it expires.
        r.check(sent != null && sent[0].equals(code) && now() - Long.parseLong(sent[1]) <= CODE_SECONDS, "验证码错误或已过期");
        // Removed only after a successful check, so each code can be used once.
        db.codes.remove(phone);
    }

    public Object messageVerificationCode(Req r) {
        // nextInt gives 0 to 999999, and %06d pads it to six digits, so 4217 becomes 004217.
        // Putting a new code replaces the earlier one for the phone, so only the latest code
        // works.
        String phone = phone(r), code = String.format("%06d", db.random.nextInt(1000000));
        db.codes.put(phone, new String[] {code, String.valueOf(now())});
        // The code is only printed to standard output; no message is sent to the phone.
        System.out.println("stubserver: SMS code for " + phone + " is " + code);
        return null;
    }

    public Object userUserLogin(Req r) {
        String name = r.need("username", "请输入用户名"), password = r.need("password", "请输入密码");
        JSONObject user = db.find("users", "phone", name);
        // The phone lookup comes first, so if one user's userName equals another user's phone, the
        // user with that phone is found.
        user = user != null ? user : db.find("users", "userName", name);
        // Passwords are compared without regard to case.
        r.check(user != null && password.equalsIgnoreCase(user.optString("password")), "用户名或密码错误");
        return signIn(user);
    }

    /** Registration. */
    public Object userUserSignIn(Req r) {
        String phone = phone(r), password = r.need("password", "请输入密码");
        // Checked before useCode so that a phone that is already registered does not use up its
        // code.
        r.check(db.find("users", "phone", phone) == null, "该手机号已注册");
        useCode(r, phone);
        return signIn(newUser(phone, password));
    }

    /** Password reset (ResetPwdActivity). */
    public Object userModificationPassword(Req r) {
        String phone = phone(r), password = r.need("newPassword", "请输入新密码");
        JSONObject user = db.find("users", "phone", phone);
        // An unknown phone is refused before useCode, so its code stays valid.
        r.check(user != null, "该手机号尚未注册");
        useCode(r, phone);
        with(user, "password", password);
        return null;
    }

    /** Binds a WeChat login (wxId, the OAuth code standing for the WeChat account) to a phone, registering it if new. */
    public Object userBindingPhone(Req r) {
        String phone = phone(r), wxId = r.need("wxId", "微信授权已失效");
        JSONObject user = db.find("users", "phone", phone), other = db.find("users", "wxid", wxId);
        // Refused when the wxId already belongs to a different account. Binding the same pair a
        // second time passes, since other is then the same row as user.
        r.check(other == null || other == user, "该微信已绑定其他手机号");
        // Refused when the phone's account already holds a different wxid; an account with no wxid
        // or the same one passes.
        r.check(user == null || user.optString("wxid").isEmpty() || user.optString("wxid").equals(wxId), "该手机号已绑定其他微信");
        useCode(r, phone);
        // A new user created by this path has an empty password.
        return signIn(with(user != null ? user : newUser(phone, ""), "wxid", wxId));
    }

    public Object userWxLogin(Req r) {
        JSONObject user = db.find("users", "wxid", r.need("wxId", "微信授权已失效"));
        r.check(user != null, "该微信未绑定手机号");
        return signIn(user);
    }

    public Object userDetails(Req r) {
        return profile(r.user());
    }

    /** Changes the profile fields sent: userName, sex, my_marked, userAvatar, background ("" clears it), wxId. */
    public Object userUpdateDetails(Req r) {
        JSONObject user = r.user(), change = new JSONObject();
        if (r.has("userName")) {
            // The name is trimmed before its length is checked, so a name of only spaces is
            // refused; the 32-character limit counts UTF-16 units.
            String name = r.get("userName").trim();
            r.check(!name.isEmpty() && name.length() <= 32, "昵称须为1到32个字");
            with(change, "userName", name);
        }
        if (r.has("sex")) {
            r.check(r.get("sex").matches("[01]"), "性别参数错误");
            with(change, "sex", r.get("sex"));
        }
        if (r.has("my_marked")) {
            r.check(r.get("my_marked").length() <= 50, "简介不能超过50个字");
            with(change, "my_marked", r.get("my_marked"));
        }
        if (r.has("userAvatar")) {
            // need is used here even though has is true, so a present but empty avatar is refused.
            with(change, "userAvatar", r.need("userAvatar", "请上传头像"));
        }
        if (r.has("background")) {
            // Taken as sent, so an empty value clears the background.
            with(change, "background", r.get("background"));
        }
        if (r.has("wxId")) {
            JSONObject other = db.find("users", "wxid", r.need("wxId", "微信授权已失效"));
            r.check(other == null || other == user, "该微信已绑定其他账号");
            with(change, "wxid", r.get("wxId").trim());
        }
        // Changes are gathered in change and merged only after every check has passed, so a single
        // bad field leaves the user untouched.
        r.check(change.length() > 0, "没有要修改的资料");
        merge(user, change);
        if (change.has("userAvatar")) {
            // award adds the avatar task's points only while done() reports that task as not yet
            // done.
            award(user, "avatar");
        }
        return profile(user);
    }

    /** Feedback (content) from the signed-in user, or from a visitor. */
    public Object userFeedback(Req r) {
        JSONObject viewer = r.viewer();
        String content = r.need("content", "请输入您的意见或建议");
        r.check(content.length() <= 500, "内容不能超过500个字");
        // A visitor's feedback is stored with an empty uid.
        db.add("feedbacks", "uid", viewer == null ? "" : uid(viewer), "content", content, "time", now());
        return null;
    }

    public Object userMyWorld(Req r) {
        JSONObject owner = findUser(r, r.need("uid", "用户不存在")), viewer = r.viewer();
        // isFans says whether the viewer follows the owner; for a visitor, did returns false.
        JSONObject user = with(pick(profile(owner), "userName", "focusSum", "fansSum", "my_marked", "sex", "userAvatar", "specialty",
                "academy", "background"), "isFans", did("follows", "focusUid", uid(owner), viewer) ? 1 : 0);
        return obj("user", user, "circle", obj("items", r.page(newest(db.where("posts", "uid", uid(owner)), "time"), p -> post(p, viewer))));
    }

    public Object userExamine(Req r) {
        return r.page(owned(r.user(), "examRecords", r.get("type"), "exams"));
    }

    /** Type "0": the courses bought; "1": the live classes booked. */
    public Object userLive(Req r) {
        return obj("items", r.page(owned(r.user(), "userCourses", r.get("type"), "videos")));
    }

    /** The rows of table that the user's records of the type point at by id, with the record's type and time. */
    private List<JSONObject> owned(JSONObject user, String records, String type, String table) {
        List<JSONObject> out = new ArrayList<>();
        // Only the user's records of the given type are used, newest first. A record whose id has
        // no row in table is skipped.
        for (JSONObject record : newest(db.where(records, "uid", uid(user), "type", type), "time")) {
            JSONObject row = db.find(table, "id", record.optString("id"));
            if (row != null) {
                out.add(with(copy(row), "type", record.optString("type"), "time", record.optString("time")));
            }
        }
        return out;
    }

    // ---- wallet ----

    private static String money(BigDecimal amount) {
        // Rounds half up to two places, so 1.005 gives 1.01; toPlainString keeps the result out of
        // exponent form.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The positive amount in the field, in yuan with at most two decimals. */
    private static BigDecimal amount(Req r, String key) {
        try {
            BigDecimal amount = new BigDecimal(r.need(key, "请输入金额"));
            // signum rules out 0 and negative amounts, and scale rules out more than two decimals:
            // 1.2 passes, 1.234 fails, and 1e2 has scale -2, so it passes as 100.
            if (amount.signum() > 0 && amount.scale() <= 2) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        // Text that is not a number throws NumberFormatException above and falls through to here,
        // like an amount that fails the range or scale test.
        throw r.fail("金额格式不正确");
    }

    private void walletChange(JSONObject user, BigDecimal delta, String particulars) {
        // The balance is kept as a string; a missing balance counts as 0, and the sum is rounded
        // by money.
        with(user, "balance", money(new BigDecimal(user.optString("balance", "0")).add(delta)));
        // Positive changes are recorded with a plus sign: a delta of 50 is stored as +50.00 and a
        // delta of -20 as -20.00.
        db.add("walletRecords", "uid", uid(user), "time", now(), "money", (delta.signum() > 0 ? "+" : "") + money(delta), "particulars", particulars);
    }

    /** The balance, and the records grouped by month. */
    public Object userDeLiAccount(Req r) {
        JSONObject user = r.user();
        Map<String, List<JSONObject>> months = new LinkedHashMap<>();
        for (JSONObject record : newest(db.where("walletRecords", "uid", uid(user)), "time")) {
            // Records arrive newest first and LinkedHashMap keeps months in the order they first
            // appear, so months are listed newest first too.
            months.computeIfAbsent(Store.format("yyyy年MM月", record.optLong("time")), k -> new ArrayList<>()).add(record);
        }
        JSONArray detail = new JSONArray();
        // The subtotal adds up the signed money strings; +50.00 and -20.00 give 30.00, because
        // BigDecimal accepts a leading plus sign.
        months.forEach((month, records) -> detail.put(obj("date", month,
                "subtotal", money(records.stream().map(x -> new BigDecimal(x.optString("money"))).reduce(BigDecimal.ZERO, BigDecimal::add)),
                "list", map(records, x -> pick(x, "time", "money", "particulars")))));
        return obj("balance", user.optString("balance", "0.00"), "detail", detail);
    }

    /** A recharge order, to be paid like a shop order; once paid, its money goes to the balance. */
    public Object userRecharge(Req r) {
        JSONObject user = r.user();
        BigDecimal amount = amount(r, "money");
        // Both ends are inclusive: 1 and 100000 are allowed.
        r.check(amount.compareTo(BigDecimal.ONE) >= 0 && amount.compareTo(new BigDecimal(100000)) <= 0, "充值金额须在1到100000元之间");
        // Only the orderid is returned; the order stays at status "0" until paid runs.
        return pick(newOrder(user, "recharge", amount, "账户充值"), "orderid");
    }

    public Object userWithdrawal(Req r) {
        JSONObject user = r.user();
        BigDecimal amount = amount(r, "money");
        String account = r.need("debitCard", "请输入支付宝账号");
        // Drawing the whole balance is allowed. The withdrawal row starts at status "0", and the
        // balance is reduced at once.
        r.check(amount.compareTo(new BigDecimal(user.optString("balance", "0"))) <= 0, "余额不足");
        db.add("withdrawals", "uid", uid(user), "money", money(amount), "debitCard", account, "bankName", r.get("bankName"),
                "name", r.get("name"), "time", now(), "status", "0");
        walletChange(user, amount.negate(), "提现");
        return obj("balance", user.optString("balance"));
    }

    // ---- circle, follows, messages ----

    /** Whether the viewer has a row {key: id} in table (a like, a follow). */
    private boolean did(String table, String key, String id, JSONObject viewer) {
        // A null viewer gives false without any lookup, so visitors never count as having liked or
        // followed anything.
        return viewer != null && db.find(table, key, id, "uid", uid(viewer)) != null;
    }

    /** Adds (field behavior "1") or removes ("0") the user's row {key: id} in table; true when added. */
    private boolean toggle(Req r, String table, String key, String id, JSONObject user, String already, String notYet) {
        r.check(r.get("behavior").matches("[01]"), "参数错误");
        boolean on = "1".equals(r.get("behavior"));
        // on must differ from the current state: liking something twice, or unliking something
        // that was never liked, fails with the matching message.
        r.check(on != did(table, key, id, user), on ? already : notYet);
        if (on) {
            db.add(table, key, id, "uid", uid(user), "time", now());
        } else {
            db.remove(table, key, id, "uid", uid(user));
        }
        return on;
    }

    private JSONObject author(JSONObject row, String key, String... fields) {
        JSONObject user = db.find("users", "uid", row.optString(key));
        // A row whose author is missing gets an empty object, so the author fields are simply
        // absent from the reply.
        return user == null ? new JSONObject() : pick(user, fields);
    }

    private JSONObject post(JSONObject post, JSONObject viewer) {
        String tid = post.optString("tid");
        // The author's fields are merged over the post's fields, and like and comment counts come
        // from scanning postLikes and comments.
        return with(merge(pick(post, "tid", "uid", "content", "imgs", "time", "top"), author(post, "uid", "userName", "userAvatar", "my_marked")),
                "applaud", db.where("postLikes", "tid", tid).size(), "comment", db.where("comments", "tid", tid).size(),
                "isApplaud", did("postLikes", "tid", tid, viewer) ? 1 : 0, "isFans", did("follows", "focusUid", post.optString("uid"), viewer) ? 1 : 0);
    }

    private JSONObject comment(JSONObject comment, JSONObject viewer) {
        String id = comment.optString("comment_id");
        // When no user matches returnUid, author gives an empty object and returnUserName becomes
        // the empty string.
        return with(merge(pick(comment, "comment_id", "tid", "uid", "content", "time", "returnUid"), author(comment, "uid", "userName", "userAvatar")),
                "returnUserName", author(comment, "returnUid", "userName").optString("userName"),
                "applaud", db.where("commentLikes", "comment_id", id).size(), "isApplaud", did("commentLikes", "comment_id", id, viewer) ? 1 : 0);
    }

    private JSONObject findPost(Req r) {
        JSONObject post = db.find("posts", "tid", r.need("tid", "动态不存在"));
        r.check(post != null, "动态不存在或已删除");
        return post;
    }

    private JSONObject findComment(Req r) {
        JSONObject comment = db.find("comments", "comment_id", r.need("comment_id", "评论不存在"), "tid", r.need("tid", "动态不存在"));
        r.check(comment != null, "评论不存在或已删除");
        return comment;
    }

    private void message(String to, String type, String from, String content) {
        // Messages to oneself are skipped, so liking or commenting on one's own post sends
        // nothing.
        if (!to.equals(from)) {
            db.add("messages", "id", db.newId(), "uid", to, "type", type, "fromUid", from, "content", content, "time", now(), "read", "0");
        }
    }

    private int unread(JSONObject viewer, String type) {
        // Visitors always see zero unread messages.
        return viewer == null ? 0 : db.where("messages", "uid", uid(viewer), "type", type, "read", "0").size();
    }

    /** All posts, pinned ones first, then newest first. */
    public Object circleGetList(Req r) {
        JSONObject viewer = r.viewer();
        List<JSONObject> posts = newest(db.where("posts"), "time");
        // Pinned posts map to false and sort before the rest. List.sort is stable, so the
        // newest-first order from newest is kept within each group.
        posts.sort(Comparator.comparing(p -> !"1".equals(p.optString("top"))));
        return obj("items", r.page(posts, p -> post(p, viewer)));
    }

    /** The posts of the users the caller follows. */
    public Object circleFollowList(Req r) {
        JSONObject user = r.user();
        // did runs once per post, so only posts by users the caller follows remain.
        List<JSONObject> posts = newest(db.where("posts"), "time").stream()
                .filter(p -> did("follows", "focusUid", p.optString("uid"), user)).collect(Collectors.toList());
        return obj("items", r.page(posts, p -> post(p, user)));
    }

    /** One post and a page of its comments, oldest first. */
    public Object circleShow(Req r) {
        JSONObject post = findPost(r), viewer = r.viewer();
        // Comments are not sorted here; they keep the order in which where returns them.
        return obj("circle", post(post, viewer), "comment", r.page(db.where("comments", "tid", post.optString("tid")), c -> comment(c, viewer)));
    }

    public Object circleInsert(Req r) {
        JSONObject user = r.user();
        String content = r.get("content").trim();
        JSONArray imgs = new JSONArray();
        // Blank pieces are skipped: " a.jpg,,b.jpg " gives two images, and an empty imgs field
        // gives none.
        for (String url : r.get("imgs").split(",")) {
            if (!url.trim().isEmpty()) {
                imgs.put(url.trim());
            }
        }
        r.check(!content.isEmpty() || imgs.length() > 0, "请输入内容或选择图片");
        // A post may have at most 400 characters and at most 9 images, and it needs text or at
        // least one image.
        r.check(content.length() <= 400 && imgs.length() <= 9, "内容最多400字，图片最多9张");
        JSONObject post = db.add("posts", "tid", db.newId(), "uid", uid(user), "content", content, "imgs", imgs, "time", now(), "top", "0");
        award(user, "publish");
        return pick(post, "tid");
    }

    public Object circleDelete(Req r) {
        JSONObject user = r.user(), post = findPost(r);
        r.check(post.optString("uid").equals(uid(user)), "只能删除自己的动态");
        // Comment likes are removed first, because they can only be found through the comments,
        // which are deleted in the next step.
        for (JSONObject comment : db.where("comments", "tid", post.optString("tid"))) {
            db.remove("commentLikes", "comment_id", comment.optString("comment_id"));
        }
        for (String table : new String[] {"posts", "comments", "postLikes"}) {
            db.remove(table, "tid", post.optString("tid"));
        }
        return null;
    }

    public Object circleApplaud(Req r) {
        JSONObject user = r.user(), post = findPost(r);
        // Only a new like sends a message; an unlike just updates the count.
        if (toggle(r, "postLikes", "tid", post.optString("tid"), user, "已经赞过了", "还没有赞过")) {
            message(post.optString("uid"), "3", uid(user), "赞了你的动态");
        }
        return obj("applaud", db.where("postLikes", "tid", post.optString("tid")).size());
    }

    /** A comment on a post, or with returnUid a reply to that user's comment. */
    public Object circleComment(Req r) {
        JSONObject user = r.user(), post = findPost(r);
        String content = r.need("content", "请输入评论内容"), to = r.get("returnUid");
        // An empty returnUid makes a plain comment; any other value must be an existing user.
        r.check(to.isEmpty() || db.find("users", "uid", to) != null, "回复的用户不存在");
        JSONObject comment = db.add("comments", "comment_id", db.newId(), "tid", post.optString("tid"), "uid", uid(user),
                "content", content, "returnUid", to, "time", now());
        message(post.optString("uid"), "2", uid(user), "评论了你的动态：" + content);
        // The reply notice is skipped when the replied-to user owns the post, since that user
        // already got the comment notice above.
        if (!to.isEmpty() && !to.equals(post.optString("uid"))) {
            message(to, "2", uid(user), "回复了你：" + content);
        }
        award(user, "comment");
        return comment(comment, user);
    }

    /** Deletes a comment: the commenter's own, or one on the caller's post. */
    public Object circleDelComment(Req r) {
        JSONObject user = r.user(), comment = findComment(r), post = db.find("posts", "tid", comment.optString("tid"));
        // && binds tighter than ||, so this allows the commenter, or the owner of a post that
        // still exists.
        r.check(uid(user).equals(comment.optString("uid")) || post != null && uid(user).equals(post.optString("uid")), "只能删除自己的评论");
        db.remove("comments", "comment_id", comment.optString("comment_id"));
        db.remove("commentLikes", "comment_id", comment.optString("comment_id"));
        return null;
    }

    public Object circleApplaudComment(Req r) {
        JSONObject user = r.user(), comment = findComment(r);
        String id = comment.optString("comment_id");
        if (toggle(r, "commentLikes", "comment_id", id, user, "已经赞过了", "还没有赞过")) {
            message(comment.optString("uid"), "3", uid(user), "赞了你的评论");
        }
        return obj("applaud", db.where("commentLikes", "comment_id", id).size());
    }

    private void followed(JSONObject user, String target) {
        message(target, "1", uid(user), "关注了你");
        award(user, "follow");
    }

    public Object fansFocus(Req r) {
        JSONObject user = r.user(), target = findUser(r, r.need("focusUid", "用户不存在"));
        // Following oneself is refused before toggle runs.
        r.check(!uid(target).equals(uid(user)), "不能关注自己");
        if (toggle(r, "follows", "focusUid", uid(target), user, "已经关注过了", "还没有关注")) {
            followed(user, uid(target));
        }
        return null;
    }

    /** Follows each of the comma-separated uids not yet followed. */
    public Object fansMultiFocus(Req r) {
        JSONObject user = r.user();
        int count = 0;
        for (String id : r.need("uids", "请选择要关注的用户").split(",")) {
            // Skips the caller, unknown uids and users already followed. The call fails only when
            // none are left: with "a,b", where a is already followed and b is new, it succeeds
            // with count 1.
            if (!id.trim().equals(uid(user)) && db.find("users", "uid", id.trim()) != null && !did("follows", "focusUid", id.trim(), user)) {
                db.add("follows", "focusUid", id.trim(), "uid", uid(user), "time", now());
                followed(user, id.trim());
                count++;
            }
        }
        r.check(count > 0, "已经关注过了");
        return obj("count", count);
    }

    /** Type "1": the fans of hisuid (the caller when not sent); "0": the users hisuid follows. */
    public Object fansFocusList(Req r) {
        JSONObject viewer = r.viewer();
        // With no hisuid the caller must be signed in; when hisuid is given, visitors may look
        // too.
        String owner = r.get("hisuid").isEmpty() ? uid(r.user()) : uid(findUser(r, r.get("hisuid")));
        boolean fans = "1".equals(r.get("type"));
        List<JSONObject> users = new ArrayList<>();
        // For fans, the follows rows pointing at the owner are listed by their follower uid; for
        // following, the owner's own rows are listed by focusUid.
        for (JSONObject follow : newest(db.where("follows", fans ? "focusUid" : "uid", owner), "time")) {
            users.add(findUser(r, follow.optString(fans ? "uid" : "focusUid")));
        }
        // behavior tells whether the viewer, not the owner, follows each listed user.
        return obj("items", r.page(users, u -> with(pick(u, "uid", "userName", "userAvatar", "my_marked"),
                "behavior", did("follows", "focusUid", uid(u), viewer) ? "1" : "0")));
    }

    /** Users to follow, that the caller does not follow yet; pages past the last start again from the first. */
    public Object fansTipFocusLists(Req r) {
        JSONObject viewer = r.viewer();
        List<JSONObject> users = db.where("users").stream()
                .filter(u -> viewer == null || !uid(u).equals(uid(viewer)) && !did("follows", "focusUid", uid(u), viewer)).collect(Collectors.toList());
        // perpage is kept at least 1 so the division cannot be by zero, and pages is at least 1
        // even for an empty list. With 20 users and 9 per page there are 3 pages.
        int size = Math.max(1, r.num("perpage", 9)), pages = Math.max(1, (users.size() + size - 1) / size);
        // Pages wrap: with 3 pages, page 4 gives (3 % 3) + 1 = 1, and page 5 gives 2.
        return obj("items", Store.page(users, (r.num("page", 1) - 1) % pages + 1, size, u -> pick(u, "uid", "userName", "userAvatar")));
    }

    /** The message kinds with the caller's unread count of each. */
    public Object messageGet(Req r) {
        JSONObject viewer = r.viewer();
        // Each message type gets the count of the viewer's unread messages of that type, read from
        // its messageId.
        return map(db.where("messageTypes"), t -> with(copy(t), "advices", unread(viewer, t.optString("messageId"))));
    }

    /** A page of the caller's messages of a kind (type, a messageId), newest first, each with its sender; the page listed counts as read. */
    public Object messageGetList(Req r) {
        List<JSONObject> messages = newest(db.where("messages", "uid", uid(r.user()), "type", r.get("type")), "time");
        return obj("items", r.page(messages, m -> {
            // The message is marked read inside the mapper, so this happens only for the messages
            // the mapper runs on.
            with(m, "read", "1");
            JSONObject from = author(m, "fromUid", "userName", "userAvatar");
            // Messages with no sender user, such as the welcome one, get the default system sender
            // name and an empty avatar.
            return with(pick(m, "id", "content", "time"), "userName", from.optString("userName", "系统通知"), "userAvatar", from.optString("userAvatar"));
        }));
    }

    // ---- content ----

    public Object configDeLi(Req r) {
        return array(db.where("about"));
    }

    /** The "my" page's menu; the message item (id 12) counts the caller's unread messages. */
    public Object configMy(Req r) {
        JSONObject viewer = r.viewer();
        // Only the menu item with id "12" gets a count, from unread called with an empty type;
        // every other item gets 0.
        return map(db.where("myMenu"), m -> with(copy(m), "advices", "12".equals(m.optString("id")) ? unread(viewer, "") : 0));
    }

    public Object indexIndex(Req r) {
        // The home page takes the first six videos and books in table order and the three newest
        // photo styles; video urls are always empty here.
        return obj("banner", array(db.where("banners")),
                "learningVideo", Store.page(db.where("videos"), 1, 6, v -> obj("videoId", v.optString("id"), "title", v.optString("title"),
                        "tubm", v.optString("pic"), "url", "", "duration", v.optString("duration"))),
                "bookShop", Store.page(db.where("books"), 1, 6, b -> obj("bookId", b.optString("book_id"), "title", b.optString("book_name"),
                        "tubm", b.optString("book_img"), "VIPprice", b.optString("here_price"), "price", b.optString("market_price"))),
                "DLexhibition", Store.page(newest(db.where("styles", "type", "0"), "time"), 1, 3, s -> obj("DLId", s.optString("id"),
                        "tubm", s.optJSONArray("imgs").optString(0))));
    }

    /** Type "0": photo posts; "1": videos. */
    public Object indexDeLiStyle(Req r) {
        return obj("items", r.page(newest(db.where("styles", "type", r.get("type")), "time")));
    }

    /** Whether nav id is navId or lies below it. */
    private boolean under(String id, String navId) {
        // Walks up through parentId links. With navs A (no parent), B (under A) and C (under B),
        // under("C", "A") goes C, B, A and returns true; an unknown id becomes empty and returns
        // false.
        while (!id.isEmpty() && !id.equals(navId)) {
            JSONObject nav = db.find("navs", "navId", id);
            id = nav == null ? "" : nav.optString("parentId");
        }
        return !id.isEmpty();
    }

    private List<JSONObject> navs(String type, String parent) {
        // An empty parent selects the top level of the type.
        return db.where("navs", "navType", type).stream().filter(n -> n.optString("parentId").equals(parent)).collect(Collectors.toList());
    }

    /** The top navs of a type: "4" the drawer's menu, "1"/"2"/"3" materials, online courses, exams, "6" courses, "7" events. */
    public Object navGetNav(Req r) {
        String type = r.need("navType", "分类不存在");
        // Type "6" is answered from the courses table rather than from navs.
        return obj("nav", array("6".equals(type) ? db.where("courses") : navs(type, "")));
    }

    /**
     * navIds is a nav id followed by the filter picks. Type "4": the nav's children; "6": the courses; others: the filter
     * groups, the nav's children (items navId/name) then the classes of the type (last group, items classId/name).
     */
    public Object navGetSubNav(Req r) {
        // Only the first entry of navIds is used as the parent.
        String type = r.need("navType", "分类不存在"), parent = r.need("navIds", "分类不存在").split(",")[0];
        List<JSONObject> children = navs(type, parent);
        if ("6".equals(type) || "4".equals(type)) {
            return obj("nav", array("6".equals(type) ? db.where("courses") : children));
        }
        JSONArray groups = new JSONArray();
        // The child group is added only when the nav has children; the class group is always added
        // last.
        if (!children.isEmpty()) {
            groups.put(obj("title", "分类", "data", array(children)));
        }
        return obj("nav", groups.put(obj("title", "班型", "data", array(db.where("classes", "navType", type)))));
    }

    /** The items of a navType under navId, of classId, by sort "1" sales or "2" price. */
    public Object navGetList(Req r) {
        String table = LISTS.get(r.need("navType", "分类不存在")), navId = r.get("navId");
        // Types missing from LISTS, such as "5", are refused.
        r.check(table != null, "分类不存在");
        List<JSONObject> rows = db.where(table, "classId", r.get("classId")).stream()
                .filter(x -> navId.isEmpty() || under(x.optString("navId"), navId)).collect(Collectors.toList());
        if ("1".equals(r.get("sort"))) {
            // Sort "1" is by sales, descending (hence the negation); books keep sales in
            // sale_number and the other tables in sales_volume.
            rows.sort(Comparator.comparingDouble(x -> -x.optDouble(x.has("sale_number") ? "sale_number" : "sales_volume", 0)));
        } else if ("2".equals(r.get("sort"))) {
            // Sort "2" is by price, ascending; books keep their price in here_price. Any other
            // sort value leaves the order as where returned it.
            rows.sort(Comparator.comparingDouble(x -> x.optDouble(x.has("here_price") ? "here_price" : "price", 0)));
        }
        return obj("items", r.page(rows));
    }

    private List<JSONObject> news(Req r) {
        String navId = r.get("navId");
        // An empty navId keeps all news; otherwise under also keeps news filed under the nav's
        // children.
        return newest(db.where("news"), "time").stream().filter(n -> navId.isEmpty() || under(n.optString("navId"), navId)).collect(Collectors.toList());
    }

    public Object newsNewsNav(Req r) {
        return obj("nav", array(navs("news", "")));
    }

    /** The news of navId (all news when it is empty; an academy's news when it is an academy id). */
    public Object newsNewsList(Req r) {
        return obj("items", r.page(news(r)));
    }

    /** News whose title or author holds the keyword; the first page of a search counts towards the hot keywords. */
    public Object newsSeekNews(Req r) {
        String keyword = r.need("keyword", "请输入关键词");
        // Only page 1 counts, so paging through results does not inflate the count. A new keyword
        // is stored with 0 and then raised to 1.
        if (r.num("page", 1) == 1) {
            JSONObject hot = db.find("hotKeywords", "keyword", keyword);
            hot = hot != null ? hot : db.add("hotKeywords", "keyword", keyword, "count", 0);
            with(hot, "count", hot.optInt("count") + 1);
        }
        return obj("items", r.page(news(r).stream()
                .filter(n -> n.optString("title").contains(keyword) || n.optString("author").contains(keyword)).collect(Collectors.toList())));
    }

    public Object newsHotKeyword(Req r) {
        List<JSONObject> keywords = db.where("hotKeywords");
        // Highest count first; the page below keeps the top ten.
        keywords.sort(Comparator.comparingInt(k -> -k.optInt("count")));
        return Store.page(keywords, 1, 10, k -> pick(k, "keyword"));
    }

    public Object groupGetList(Req r) {
        // Events of the given admin_id, newest first by addtime rather than time.
        return obj("items", r.page(newest(db.where("events", "admin_id", r.get("admin_id")), "addtime")));
    }

    public Object videoVideoParticulars(Req r) {
        JSONObject video = db.find("videos", "id", r.need("video_id", "课程不存在"));
        r.check(video != null, "课程不存在");
        // The course's chapters are matched on videoId against the video's id.
        return obj("intro", pick(video, "pic", "title", "price", "glls", "sales_volume"),
                "class_schedule", map(db.where("chapters", "videoId", video.optString("id")), c -> pick(c, "title", "list")));
    }

    public Object bookGet(Req r) {
        JSONObject book = db.find("books", "book_id", r.need("bookId", "商品不存在"));
        r.check(book != null, "商品不存在");
        // The total counts every comment, while only the three newest are shown.
        List<JSONObject> comments = newest(db.where("bookComments", "bookId", book.optString("book_id")), "time");
        return with(pick(book, "market_price", "here_price", "book_name", "sale_number", "book_print_time", "suit", "book_printer", "book_amount"),
                "goods_pic", book.optString("book_img"), "book_comment_total", comments.size(),
                "book_comment", Store.page(comments, 1, 3, this::bookComment));
    }

    private JSONObject bookComment(JSONObject comment) {
        return with(author(comment, "uid", "userName", "userAvatar"), "comment", comment.optString("comment"));
    }

    /** A page of the comments on bookId, newest first. */
    public Object bookCommentList(Req r) {
        JSONObject book = db.find("books", "book_id", r.need("bookId", "商品不存在"));
        r.check(book != null, "商品不存在");
        return obj("items", r.page(newest(db.where("bookComments", "bookId", book.optString("book_id")), "time"), this::bookComment));
    }

    // ---- academies ----

    private String academy(Req r) {
        String id = r.need("academyId", "请选择学校");
        r.check(db.find("academies", "academyId", id) != null, "学校不存在");
        return id;
    }

    public Object academyAcademyNav(Req r) {
        // The academies listed are those of the sent cityId.
        return obj("nav", array(db.where("cities")),
                "academy", map(db.where("academies", "cityId", r.get("cityId")), a -> pick(a, "academyId", "academyName")));
    }

    public Object academyAcademyList(Req r) {
        return obj("itemss", r.page(db.where("academies", "academyId", r.get("academyId"))));
    }

    public Object academyActivity(Req r) {
        return obj("itemss", r.page(newest(db.where("activities", "academyId", academy(r)), "time")));
    }

    public Object academyRecruitStudent(Req r) {
        // The coursesId request field filters the courseid column.
        return obj("itemss", r.page(db.where("enrolls", "academyId", academy(r), "courseid", r.get("coursesId"))));
    }

    public Object academyTeachingSchool(Req r) {
        return obj("academy", map(db.where("academies"), a -> pick(a, "academyName", "academyId")), "courses", array(db.where("courses")));
    }

    public Object academyApplyOnline(Req r) {
        String academyId = academy(r), course = r.need("coursesName", "请选择报名项目"), name = r.need("name", "请输入姓名"), phone = phone(r);
        // The course is checked before useCode, so a wrong course leaves the SMS code usable.
        r.check(db.find("courses", "coursesName", course) != null, "报名项目不存在");
        useCode(r, phone);
        db.add("applications", "academyId", academyId, "coursesName", course, "name", name, "phone", phone, "time", now());
        return null;
    }

    public Object academyGetPartnersNav(Req r) {
        return map(db.where("partners"), p -> pick(p, "sid", "s_name"));
    }

    public Object academyGetPartners(Req r) {
        JSONObject partner = db.find("partners", "sid", r.need("sid", "院校不存在"));
        r.check(partner != null, "院校不存在");
        return pick(partner, "art_zhuanye", "s_brief", "s_img");
    }

    // ---- shop ----

    /** A product as the shop sells it (title, price, pic): type "1" a book, "2" a course. */
    private JSONObject goods(Req r, String type, String id) {
        boolean book = "1".equals(type);
        // Books use other column names, so they are mapped to title, price and pic; any type other
        // than "1" or "2" is refused as an unknown product.
        JSONObject row = book ? db.find("books", "book_id", id) : "2".equals(type) ? db.find("videos", "id", id) : null;
        r.check(row != null, "商品不存在");
        return book ? obj("title", row.optString("book_name"), "price", row.optString("here_price"), "pic", row.optString("book_img"))
                : pick(row, "title", "price", "pic");
    }

    public Object shopAddToCart(Req r) {
        JSONObject user = r.user();
        String id = r.need("goodsId", "商品不存在"), type = r.get("type");
        int count = r.num("productNum", 0);
        // Called only to check that the product exists; its result is not used.
        goods(r, type, id);
        r.check(count >= 1, "数量不正确");
        // The same goods and type merge into one cart line, whose count grows by the amount added.
        JSONObject line = db.find("carts", "uid", uid(user), "goodsId", id, "type", type);
        if (line == null) {
            db.add("carts", "userCartId", db.newId(), "uid", uid(user), "goodsId", id, "type", type, "productNum", count, "time", now());
        } else {
            with(line, "productNum", line.optInt("productNum") + count);
        }
        return null;
    }

    public Object shopShoppingCart(Req r) {
        List<JSONObject> lines = newest(db.where("carts", "uid", uid(r.user())), "time");
        // total counts all of the user's cart lines, not just those on the page.
        return obj("total", lines.size(), "items", r.page(lines, c -> {
            JSONObject goods = goods(r, c.optString("type"), c.optString("goodsId"));
            return with(pick(c, "userCartId", "goodsId", "type", "productNum"), "goodsTitle", goods.optString("title"),
                    "herePrice", goods.optString("price"), "goodsPic", goods.optString("pic"));
        }));
    }

    /** Sets the quantities of the cart lines ids (comma-separated, as productNum); 0 removes a line. */
    public Object shopUpToCart(Req r) {
        JSONObject user = r.user();
        String[] ids = r.need("ids", "请选择商品").split(","), counts = r.get("productNum").split(",");
        // ids and productNum are parallel lists and must have the same length.
        r.check(ids.length == counts.length, "参数错误");
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            lines.add(db.find("carts", "userCartId", ids[i].trim(), "uid", uid(user)));
            r.check(lines.get(i) != null, "购物车中没有该商品");
            // toInt falls back to -1 here, so a count that cannot be read is refused. Every line
            // and count is checked before anything changes, so one bad entry leaves the whole cart
            // as it was.
            r.check(Store.toInt(counts[i], -1) >= 0, "数量不正确");
        }
        for (int i = 0; i < ids.length; i++) {
            // A count of 0 removes the line; any other count replaces the old one.
            if (Store.toInt(counts[i], 0) == 0) {
                db.table("carts").remove(lines.get(i));
            } else {
                with(lines.get(i), "productNum", Store.toInt(counts[i], 0));
            }
        }
        return null;
    }

    private JSONObject ownAddress(Req r, JSONObject user) {
        JSONObject address = db.find("addresses", "addressId", r.need("addressId", "请选择收货地址"), "uid", uid(user));
        r.check(address != null, "收货地址不存在");
        return address;
    }

    public Object shopAdress(Req r) {
        return obj("items", map(db.where("addresses", "uid", uid(r.user())), a -> pick(a, ADDRESS)));
    }

    /** Adds an address, or with addressId changes one; the default one is the one marked, else the first. */
    public Object shopUpAdress(Req r) {
        // An empty addressId adds a new address; any other value must name one of the caller's own
        // addresses.
        JSONObject user = r.user(), address = r.get("addressId").isEmpty() ? null : ownAddress(r, user);
        // Every field is read and checked before a row is added below, so a failed check never
        // leaves an empty address row.
        JSONObject fields = obj("name", r.need("name", "请输入收货人"), "phone", phone(r), "province", r.need("province", "请选择所在地区"),
                "city", r.need("city", "请选择所在地区"), "county", r.need("county", "请选择所在地区"), "address", r.need("address", "请输入详细地址"),
                "street", r.get("street").trim(), "postCode", r.get("postCode").trim(), "isDefault", "1".equals(r.get("isDefault")) ? "1" : "0");
        if (address == null) {
            address = db.add("addresses", "addressId", db.newId(), "uid", uid(user));
        }
        merge(address, fields);
        // An empty street or postCode is removed from the row, so it is left out of replies.
        for (String optional : new String[] {"street", "postCode"}) {
            if (address.optString(optional).isEmpty()) {
                address.remove(optional);
            }
        }
        List<JSONObject> mine = db.where("addresses", "uid", uid(user));
        // If no address is marked default after the change, this one becomes the default; this is
        // how a user's first address gets the flag.
        if (mine.stream().noneMatch(a -> "1".equals(a.optString("isDefault")))) {
            with(address, "isDefault", "1");
        }
        // When this address is the default, every other one is cleared. Adding B with isDefault
        // "1" while A is the default clears A; adding B with "0" leaves A as it was.
        for (JSONObject other : mine) {
            if (other != address && "1".equals(address.optString("isDefault"))) {
                with(other, "isDefault", "0");
            }
        }
        return pick(address, ADDRESS);
    }

    public Object shopDelAdress(Req r) {
        JSONObject user = r.user(), address = ownAddress(r, user);
        db.table("addresses").remove(address);
        List<JSONObject> rest = db.where("addresses", "uid", uid(user));
        // Deleting the default address passes the default flag to the first remaining address, if
        // there is one.
        if ("1".equals(address.optString("isDefault")) && !rest.isEmpty()) {
            with(rest.get(0), "isDefault", "1");
        }
        return null;
    }

    private JSONObject newOrder(JSONObject user, String kind, BigDecimal price, String name) {
        String id = db.newId();
        // orderid is the creation time as 14 digits followed by the new id. payprice and
        // totalpayprice are equal, and status "0" means unpaid.
        return db.add("orders", "id", id, "orderid", Store.format("yyyyMMddHHmmss", now()) + id, "uid", uid(user), "kind", kind,
                "name", name, "payprice", money(price), "totalpayprice", money(price), "status", "0", "createtime", now());
    }

    /**
     * An order of the goods (goodsId, type and productNum, comma-separated in step) to addressId, priced here; the cart
     * lines cartID name are taken out of the cart.
     */
    public Object shopIndent(Req r) {
        JSONObject user = r.user(), address = ownAddress(r, user);
        String[] ids = r.need("goodsId", "请选择商品").split(","), types = r.get("type").split(","), counts = r.get("productNum").split(",");
        // goodsId, type and productNum are parallel lists and must have the same length.
        r.check(ids.length == types.length && ids.length == counts.length, "参数错误");
        JSONArray lines = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            JSONObject goods = goods(r, types[i].trim(), ids[i].trim());
            int n = Store.toInt(counts[i], 0);
            r.check(n >= 1, "数量不正确");
            lines.put(with(goods, "goodsId", ids[i].trim(), "type", types[i].trim(), "num", n));
            // Each line adds price times count: 39.80 × 2 plus 100 × 1 gives 179.60.
            total = total.add(new BigDecimal(goods.optString("price")).multiply(BigDecimal.valueOf(n)));
            count += n;
        }
        // Cart lines are removed only after every product has been checked, and only the caller's
        // own lines match.
        for (String cartId : r.get("cartID").split(",")) {
            db.remove("carts", "userCartId", cartId.trim(), "uid", uid(user));
        }
        JSONObject first = lines.optJSONObject(0);
        // With three goods, the name is the first title followed by " 等3件商品"; the number counts
        // lines, not pieces.
        JSONObject order = newOrder(user, "shop", total, first.optString("title") + (ids.length > 1 ? " 等" + ids.length + "件商品" : ""));
        merge(order, obj("pic", first.optString("pic"), "num", count, "goodid", ids[0].trim(), "type", types[0].trim(), "wlno", "", "lines", lines,
                "username", address.optString("name"), "street", address.optString("street")));
        // The shipping fields are copied into the order, so later edits to the address do not
        // reach it.
        merge(order, pick(address, "phone", "province", "city", "county", "address"));
        return pick(order, "id", "orderid", "payprice");
    }

    private JSONObject ownOrder(Req r) {
        // Only shop orders match, so recharge and tuition orders cannot be shown or deleted
        // through this.
        JSONObject order = db.find("orders", "id", r.need("id", "订单不存在"), "uid", uid(r.user()), "kind", "shop");
        r.check(order != null, "订单不存在");
        return order;
    }

    /** The caller's orders of a status ("5" all, "0" unpaid, "1" paid and awaiting shipment). */
    public Object shopOrderForm(Req r) {
        String status = r.get("status");
        // Status "5" is passed on as an empty value; any other status filters as sent.
        List<JSONObject> orders = db.where("orders", "uid", uid(r.user()), "kind", "shop", "status", "5".equals(status) ? "" : status);
        return obj("items", r.page(newest(orders, "createtime"), o -> pick(o, ORDER)));
    }

    public Object shopOrderShow(Req r) {
        return pick(ownOrder(r), "id", "orderid", "createtime", "paytime", "dlytime", "pic", "name", "num", "payprice", "status",
                "username", "phone", "province", "city", "county", "street", "address");
    }

    /** Deletes an unpaid, finished or closed order. */
    public Object shopDelOrder(Req r) {
        JSONObject order = ownOrder(r);
        // Only statuses "0", "2" and "4" can be deleted; orders at "1" or "3" stay.
        r.check(Arrays.asList("0", "2", "4").contains(order.optString("status")), "该订单已付款，暂不能删除");
        db.table("orders").remove(order);
        return null;
    }

    /**
     * An order for what is still due on the OA tuition fee id, which must be the caller's (by phone) and not settled;
     * it pays like a shop order, and an unpaid order of the same fee and sum is reused.
     */
    /** The signed-in member's tuition fees (the OA registrations under their phone), newest first, by page and perpage. */
    public Object userTuition(Req r) {
        // Fees are matched by comparing the user's phone with the fee's mobile, and sorted newest
        // first by inserttime.
        return obj("items", r.page(newest(db.where("oaRegisterFees", "mobile", r.user().optString("phone")), "inserttime")));
    }

    public Object shopTuitionOrder(Req r) {
        JSONObject user = r.user(), fee = db.find("oaRegisterFees", "id", r.need("id", "学费记录不存在"));
        r.check(fee != null && fee.optString("mobile").equals(user.optString("phone")), "学费记录不存在");
        // Due is what should be received minus what has been received: 5000.0 minus 1200.5 gives
        // 3799.5.
        BigDecimal due = BigDecimal.valueOf(fee.optDouble("shouldrecvmoney", 0)).subtract(BigDecimal.valueOf(fee.optDouble("recvmoney", 0)));
        r.check(fee.optInt("isokflag") == 0 && due.signum() > 0, "该学费已缴清");
        // An unpaid order is reused only when its payprice equals the current due formatted by
        // money, for example 3799.50; once due changes, a new order is made.
        JSONObject order = db.find("orders", "uid", uid(user), "kind", "tuition", "feeid", fee.optString("id"), "status", "0", "payprice", money(due));
        if (order == null) {
            // feeid links the order to its fee, so tuitionPaid can find the fee later.
            order = with(newOrder(user, "tuition", due, "学费 " + fee.optString("collegename") + fee.optString("majorname")), "feeid", fee.optString("id"));
        }
        return pick(order, "orderid", "payprice");
    }

    /** A paid tuition order in the OA system: the fee's money received (settled once all is paid) and a receipt. */
    private void tuitionPaid(JSONObject order) {
        JSONObject fee = db.find("oaRegisterFees", "id", order.optString("feeid"));
        if (fee == null) {
            return;
        }
        BigDecimal paid = new BigDecimal(order.optString("payprice")), received = BigDecimal.valueOf(fee.optDouble("recvmoney", 0)).add(paid);
        // isokflag becomes 1 once the money received reaches the amount that should be received.
        with(fee, "recvmoney", received.doubleValue(), "isokflag", received.compareTo(BigDecimal.valueOf(fee.optDouble("shouldrecvmoney", 0))) >= 0 ? 1 : 0);
        // The receipt times are in milliseconds, unlike the unix seconds used elsewhere here, and
        // the receipt code is the orderid.
        long ms = System.currentTimeMillis();
        db.add("oaMoneyRecv", "id", Long.parseLong(db.newId()), "studentname", fee.optString("studentname"), "mobile", fee.optString("mobile"),
                "feetypeval", "学费", "recvmoney", paid.doubleValue(), "recvtime", ms, "shoujucode", order.optString("orderid"), "inserttime", ms,
                "schoolorgname", fee.optString("schoolorgname"));
    }

    // ---- payment ----

    private JSONObject unpaid(Req r) {
        // Matches any kind of the caller's order by orderid; the order must still be at status
        // "0".
        JSONObject order = db.find("orders", "orderid", r.need("orderid", "订单不存在"), "uid", uid(r.user()));
        r.check(order != null, "订单不存在");
        r.check("0".equals(order.optString("status")), "订单已支付");
        return order;
    }

    private static String query(Map<String, String> fields, boolean encode) {
        StringBuilder out = new StringBuilder();
        // Pairs are joined in the map's iteration order, and with encode only the values are
        // URL-encoded.
        fields.forEach((k, v) -> out.append(out.length() > 0 ? "&" : "").append(k).append('=').append(encode ? URLEncoder.encode(v, StandardCharsets.UTF_8) : v));
        return out.toString();
    }

    /** The signed (RSA2) order string that the Alipay SDK's payV2 takes. */
    public Object deLiPayAliPay(Req r) throws GeneralSecurityException {
        JSONObject order = unpaid(r);
        if (alipayKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            alipayKey = generator.generateKeyPair();
        }
        // The TreeMap keeps keys in alphabetical order, so the string that is signed is the
        // sorted, unencoded query. The sign put in afterwards also lands in sorted position, after
        // method.
        Map<String, String> fields = new TreeMap<>(Map.of("app_id", ALIPAY_APP_ID, "method", "alipay.trade.app.pay", "format", "json",
                "charset", "utf-8", "sign_type", "RSA2", "version", "1.0", "timestamp", Store.format("yyyy-MM-dd HH:mm:ss", now()),
                "biz_content", obj("out_trade_no", order.optString("orderid"), "total_amount", order.optString("payprice"),
                        "subject", order.optString("name"), "product_code", "QUICK_MSECURITY_PAY").toString()));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(alipayKey.getPrivate());
        signature.update(query(fields, false).getBytes(StandardCharsets.UTF_8));
        fields.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
        // Only the channel is recorded; the order stays unpaid until paid runs.
        with(order, "payChannel", "alipay");
        return query(fields, true);
    }

    /** The WeChat app-pay request, signed over its six fields. */
    public Object deLiPayWechatPay(Req r) {
        JSONObject order = unpaid(r);
        // The prepayid is made here from a token with a wx prefix; WeChat is not asked for it.
        Map<String, String> fields = new TreeMap<>(Map.of("appid", WECHAT_APP_ID, "partnerid", WECHAT_MCH_ID, "prepayid", "wx" + db.token(),
                "noncestr", db.token(), "timestamp", String.valueOf(now()), "package", "Sign=WXPay"));
        with(order, "payChannel", "wechat", "prepayid", fields.get("prepayid"));
        // The sign is the upper-case MD5 of the sorted, unencoded query with &key= and the key
        // added, and it is returned alongside the six fields.
        return with(new JSONObject(fields), "sign", StubServer.md5(query(fields, false) + "&key=" + WECHAT_KEY).toUpperCase(Locale.ROOT));
    }

    /** Paid only once the payment service has reported the order paid (see paid). */
    public Object deLiPayOk(Req r) {
        JSONObject order = db.find("orders", "orderid", r.need("orderid", "订单不存在"), "uid", uid(r.user()));
        r.check(order != null, "订单不存在");
        // This call only reports status; it never marks an order paid itself.
        r.check(!"0".equals(order.optString("status")), "订单尚未支付");
        return pick(order, "orderid", "status", "paytime");
    }

    /** Marks an unpaid order paid, as the payment service's report does: a recharge fills the wallet, a tuition fee is settled, a course opens. */
    boolean paid(String orderid) {
        JSONObject order = db.find("orders", "orderid", orderid == null ? "" : orderid);
        // A second report for the same order finds status "1" and returns false, so the wallet or
        // fee is not credited twice.
        if (order == null || !"0".equals(order.optString("status"))) {
            return false;
        }
        JSONObject user = db.find("users", "uid", order.optString("uid"));
        // Status and paytime are set before the side effects below.
        with(order, "status", "1", "paytime", now());
        if ("recharge".equals(order.optString("kind"))) {
            walletChange(user, new BigDecimal(order.optString("payprice")), "账户充值");
        } else if ("tuition".equals(order.optString("kind"))) {
            tuitionPaid(order);
        }
        JSONArray lines = order.optJSONArray("lines");
        // Only shop orders carry lines; each course line (type "2") becomes a userCourses row of
        // type "0", which userLive lists as a bought course.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            if ("2".equals(lines.optJSONObject(i).optString("type"))) {
                db.add("userCourses", "uid", uid(user), "id", lines.optJSONObject(i).optString("goodsId"), "type", "0", "time", now());
            }
        }
        return true;
    }

    // ---- points ----

    /** Whether the user has done the task: a daily task today, another ever. */
    private boolean done(JSONObject user, JSONObject task) {
        for (JSONObject record : db.where("pointRecords", "uid", uid(user), "taskId", task.optString("id"))) {
            // For a task that is not daily, any record means done; a daily task counts only when a
            // record has today's date (yyyyMMdd).
            if (!DAILY.equals(task.optString("category")) || Store.format("yyyyMMdd", record.optLong("time")).equals(Store.format("yyyyMMdd", now()))) {
                return true;
            }
        }
        return false;
    }

    /** Gives the points of the tasks of the action that the user has not done yet. */
    private void award(JSONObject user, String action) {
        // Every task tied to the action that is not done yet pays out, so one action can earn
        // several tasks.
        for (JSONObject task : db.where("tasks", "action", action)) {
            if (!done(user, task)) {
                points(user, task.optString("title"), task.optInt("score"), task.optString("id"));
            }
        }
    }

    private void points(JSONObject user, String title, int score, String taskId) {
        with(user, "integral", user.optInt("integral") + score);
        // done() reads these records. Mall exchanges write them with an empty taskId, so they
        // never mark a task as done.
        db.add("pointRecords", "uid", uid(user), "taskId", taskId, "title", title, "score", score, "time", now());
    }

    private JSONObject task(JSONObject task, JSONObject user) {
        return with(pick(task, "id", "title", "score", "max_score", "is_double", "category"), "isAccomplish", done(user, task) ? "1" : "0");
    }

    public Object standingsTaskList(Req r) {
        JSONObject user = r.user();
        return obj("integral", user.optInt("integral"), "everydayTask", map(db.where("tasks", "category", DAILY), t -> task(t, user)),
                "newTask", map(db.where("tasks", "category", "1"), t -> task(t, user)));
    }

    public Object standingsSigninTask(Req r) {
        JSONObject user = r.user(), task = db.find("tasks", "action", "signin");
        // Signing in twice on the same day is refused, because the signin task is daily and done()
        // looks for a record dated today.
        r.check(!done(user, task), "今天已经签到过了");
        award(user, "signin");
        // integral is read after award has added the points.
        return obj("score", task.optInt("score"), "integral", user.optInt("integral"));
    }

    public Object standingsTaskRecord(Req r) {
        return map(newest(db.where("pointRecords", "uid", uid(r.user())), "time"), x -> pick(x, "title", "score", "time"));
    }

    public Object standingsIntegralStore(Req r) {
        return obj("items", r.page(db.where("mallGoods")));
    }

    /** Exchanges points for a mall item. */
    public Object standingsForIntegralGoods(Req r) {
        JSONObject user = r.user(), goods = db.find("mallGoods", "id", r.need("id", "商品不存在"));
        r.check(goods != null, "商品不存在");
        // Stock and points are both checked before anything changes, so a refused exchange leaves
        // both untouched.
        r.check(goods.optInt("left") > 0, "该商品已兑换完");
        r.check(user.optInt("integral") >= goods.optInt("score"), "积分不足");
        with(goods, "left", goods.optInt("left") - 1);
        // The cost is recorded as a negative score with an empty taskId.
        points(user, "兑换" + goods.optString("title"), -goods.optInt("score"), "");
        db.add("mallRecords", "uid", uid(user), "id", goods.optString("id"), "title", goods.optString("title"), "score", goods.optInt("score"),
                "pic", goods.optString("pic"), "time", now(), "status", "0");
        return obj("integral", user.optInt("integral"));
    }

    public Object standingsForGoodsRecord(Req r) {
        return obj("items", r.page(newest(db.where("mallRecords", "uid", uid(r.user())), "time"), x -> pick(x, "id", "title", "score", "pic", "time", "status")));
    }
}
