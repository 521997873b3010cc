package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Store.obj;
import static stubserver.Store.with;

/**
 * The stub server's staff OA system (see StubServer): its services, one public method per path: "/oaapp2018/freemarker/student/list.do" is studentList.
 * Every one but the login needs the token header that the login gave. Times are milliseconds.
 */
final class OaApi {

    static final int OK = 100000, LOGGED_IN = 202001, BAD_LOGIN = 202002, BAD_TOKEN = 100002, FAILED = 100001;

    private final Store db;

    OaApi(Store db) {
        this.db = db;
    }

    /** The staff member the token header names. */
    private JSONObject staff(Req r) {
        String name = db.oaTokens.get(r.token);
        JSONObject staff = name == null ? null : db.find("staff", "name", name);
        if (staff == null) {
            throw new Req.Fail(BAD_TOKEN, "登录已失效，请重新登录");
        }
        return staff;
    }

    /** name and pwd (plain text; the staff table keeps its md5). */
    public Object loginLogin(Req r) {
        JSONObject staff = db.find("staff", "name", r.need("name", "请输入用户名"));
        if (staff == null || !StubServer.md5(r.need("pwd", "请输入密码")).equals(staff.optString("pwd"))) {
            throw new Req.Fail(BAD_LOGIN, "用户名或密码错误");
        }
        String token = db.token();
        db.oaTokens.put(token, staff.optString("name"));
        return new StubServer.Reply(LOGGED_IN, "登录成功", obj("token", token, "bonus", staff.optInt("bonus"), "name", staff.optString("realname")));
    }

    /** The rows of table, newest first, whose fields hold the values sent for them (a name, a mobile), paged by pageindex and pagesize. */
    private Object list(Req r, String table) {
        staff(r);
        List<JSONObject> rows = new ArrayList<>();
        rows:
        for (JSONObject row : Store.newest(db.table(table), "inserttime")) {
            for (Map.Entry<String, String> field : r.params.entrySet()) {
                if (row.has(field.getKey()) && !row.optString(field.getKey()).contains(field.getValue().trim())) {
                    continue rows;
                }
            }
            rows.add(row);
        }
        return Store.page(rows, r.num("pageindex", 1), r.num("pagesize", 20), row -> row);
    }

    /** Prospective students (filter name, mobile). */
    public Object studentpotentialList(Req r) {
        return list(r, "oaPotential");
    }

    /** Students (filter qianzainame, mobile). */
    public Object studentList(Req r) {
        return list(r, "oaStudents");
    }

    /** Enrolment registrations (filter studentname, mobile). */
    public Object studentregisterfeeList(Req r) {
        return list(r, "oaRegisterFees");
    }

    /** Fee receipts (filter studentname, mobile). */
    public Object studentmoneyrecvList(Req r) {
        return list(r, "oaMoneyRecv");
    }

    /** The follow-ups of the prospective student id, newest first, paged by pageindex and pagesize. */
    public Object studentgenzongList(Req r) {
        staff(r);
        List<JSONObject> rows = Store.newest(db.where("oaFollows", "studentid", r.need("id", "学生不存在")), "inserttime");
        return Store.page(rows, r.num("pageindex", 1), r.num("pagesize", 20), row -> row);
    }

    /** Graduates (filter studentname, mobile). */
    public Object studentbiyeList(Req r) {
        return list(r, "oaGraduates");
    }

    /** Exam results (filter studentname, mobile). */
    public Object studentchengjiList(Req r) {
        return list(r, "oaScores");
    }

    /** Records a follow-up (followcontent) of the prospective student id. */
    public Object studentgenzongSave(Req r) {
        JSONObject staff = staff(r), student = db.find("oaPotential", "id", r.need("id", "学生不存在"));
        String content = r.need("followcontent", "请输入跟进内容");
        r.check(student != null, "学生不存在");
        long now = System.currentTimeMillis();
        db.add("oaFollows", "id", db.newId(), "studentid", student.optString("id"), "followcontent", content,
                "username", staff.optString("realname"), "inserttime", now);
        with(student, "lastfollowtime", now, "lastfollowcount", content);
        return null;
    }
}
