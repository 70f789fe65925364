// Stand-in for the app's riddle server (the real one can't be had); not the real server.
// The endpoints: every reply is computed from the store (RiddleServer.db) and the request.
package riddleserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

class Api {
	static final int PAGE = 5;
	static final String OWN = "谜友原创"; // category of the riddles users create (addriddle ctype=1)
	static final String[] RIDDLE = { "ID", "RIDDLE", "MYSTERY", "PUZZLEGRID", "ANSWER", "NOTE", "METHOD", "PROMPT", "ISSHOW", "CREATEDATE", "PICTURE" };
	static final String[][] BOARDS = { { "Ranker", "made" }, { "Riddler", "" }, { "Kcer", "kc" }, { "Lcer", "lc" }, { "Scoreer", "score" }, { "Xser", "xs" } };
	final RiddleServer s;

	Api(RiddleServer s) {
		this.s = s;
	}

	/** One endpoint; null = unknown (404). A String reply is HTML, a JSONObject/JSONArray is JSON. */
	Object call(String n, Map<String, String> q, byte[] file, String fname) throws Exception {
		return switch (n) {
		case "getuser" -> getuser(q);
		case "addLoginLog" -> addLoginLog(q);
		case "getNowChallInfo" -> getNowChallInfo();
		case "getNewChallInfo" -> getNewChallInfo(q);
		case "addChallenge" -> addChallenge(q);
		case "getChallRiddle" -> list(where("riddles", "CHALLID", nz(q.get("challid"))), RIDDLE);
		case "acceptRiddle" -> acceptRiddle(q);
		case "getchallunion" -> o("AnswerCount", String.valueOf(challCount(q.get("challid"), q.get("unid"))));
		case "getchallrank" -> challRank(q.get("challid"));
		case "addriddle" -> addriddle(q, file, fname);
		case "savaanswer" -> answer(q, "1".equals(q.get("tag")) ? "chall" : "pt");
		case "saveriddlekc" -> answer(q, "kc");
		case "saveriddlelc" -> answer(q, "lc");
		case "saveriddlexs" -> answer(q, "xs");
		case "savethemeriddle" -> answer(q, "theme");
		case "Riddle" -> riddles(q);
		case "getriddlekc" -> getriddlekc(q);
		case "getranking" -> ranking(q, false);
		case "getUserrank" -> ranking(q, true);
		case "integralnumber" -> integralnumber(q);
		case "getRiddleKcResult" -> kindResult(q, "kc");
		case "getRiddleLcResult" -> kindResult(q, "lc");
		case "getRiddleXsResult" -> kindResult(q, "xs");
		case "Leaderboard_tab5" -> leaderboard(q, false);
		case "Leaderboard_tabgr" -> leaderboard(q, true);
		case "getriddlejl" -> getriddlejl(q);
		case "getRiddleByUid" -> list(where("riddles", "UID", nz(q.get("uid"))), RIDDLE);
		case "getRiddleCountByCnamenew" -> categories(q);
		case "getIsStudent" -> getIsStudent(q);
		case "getAllUnionInfo" -> list(rows("unions"), "ID", "UNIONNAME", "CREATEUNIONUSER", "TYPE");
		case "getUnionUser" -> list(where("users", "UNIONID", nz(q.get("unid"))), "ID", "USERNAME", "PUBNAME", "INTEGRALNUMBER", "USERICONURL");
		case "setadmin" -> setadmin(q);
		case "application" -> application(q);
		case "addUnion" -> addUnion(q);
		case "getThemeRiddleall" -> getThemeRiddleall();
		case "getThemeRiddlebyid" -> getThemeRiddlebyid(q);
		case "getThemeRiddleTitle" -> list(where("riddles", "TID", nz(q.get("id"))), RIDDLE);
		case "addThemeRiddle" -> addThemeRiddle(q);
		case "getThemeRiddleResult" -> themeResult(q);
		case "article" -> list(where("articles", "CLANAME", q.get("name")), "ID", "TITLE", "SUMMARY", "EDITDATE");
		case "articleById" -> html(find("articles", "ID", q.get("aid")), "CONTENTS");
		case "articleByName" -> html(find("articles", "TITLE", q.get("aname")), "CONTENTS");
		case "getAllConsultationInfo" -> consultations(q);
		case "getConsultationById" -> html(find("consultations", "ID", q.get("id")), "DESCRIPTION");
		case "addConsultation" -> addConsultation(q);
		case "saveuserread" -> saveuserread(q);
		case "addEvalInfo" -> addEvalInfo(q);
		case "getriddlediscuss" -> discuss(q.get("uid"), false);
		case "getriddlediscusstop" -> discuss(null, true);
		case "addRiddlediscuss" -> addRiddlediscuss(q);
		case "v3_getAnswerToRiddle" -> openTask();
		case "v3_addCommentInfo" -> addEntry(q);
		case "v3_CommentInfo2" -> entries(q.get("id"), q.get("uid"), false, 0);
		case "v3_rankingnow" -> entries(q.get("id"), null, true, num(q.get("tag"), 10));
		case "v3_addCommentInfo2" -> addEntryScore(q);
		case "getAllConvert" -> list(where("converts", "UID", q.get("uid")), "ID", "CREATEDATA", "INTEGRALNUMBER", "TIGERNUMBER");
		case "scoreToTiger" -> scoreToTiger(q);
		case "findpwd" -> findpwd(q);
		case "updatePwd2" -> updatePwd2(q);
		case "getVersion" -> getVersion();
		case "uploadHead" -> uploadHead(q, file, fname);
		default -> null;
		};
	}

	// ---- store helpers ----

	List<JSONObject> rows(String t) throws Exception {
		JSONArray a = s.table(t);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	/** Rows whose fields equal the given values (pairs key, value); a null value matches nothing. */
	List<JSONObject> where(String t, String... kv) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		next: for (JSONObject r : rows(t)) {
			for (int i = 0; i < kv.length; i += 2)
				if (kv[i + 1] == null || !kv[i + 1].equals(r.optString(kv[i]))) continue next;
			l.add(r);
		}
		return l;
	}

	JSONObject find(String t, String... kv) throws Exception {
		List<JSONObject> l = where(t, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	JSONObject insert(String t, String... kv) throws Exception {
		int id = 0;
		for (JSONObject r : rows(t)) id = Math.max(id, num(r.optString("ID"), 0));
		JSONObject r = o(kv);
		r.put("ID", String.valueOf(id + 1));
		s.table(t).put(r);
		return r;
	}

	static JSONObject o(String... kv) throws Exception {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return r;
	}

	static JSONObject pick(JSONObject r, String... keys) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : keys) o.put(k, r.optString(k, "0"));
		return o;
	}

	static JSONArray list(List<JSONObject> l, String... keys) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : l) a.put(pick(r, keys));
		return a;
	}

	static JSONObject res(String v) throws Exception {
		return o("result", v);
	}

	static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The value, with "" and "0" (no id) turned into null so that they match nothing. */
	static String nz(String v) {
		return v == null || v.isEmpty() || v.equals("0") ? null : v;
	}

	/** Empty optional text is stored as "0", which the app shows as "--" or hides. */
	static String z(String v) {
		return v == null || v.trim().isEmpty() ? "0" : v.trim();
	}

	static String today() {
		return LocalDate.now().toString();
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	JSONObject user(String id) throws Exception {
		return find("users", "ID", id);
	}

	void addPoints(JSONObject u, int d) throws Exception {
		u.put("INTEGRALNUMBER", String.valueOf(num(u.getString("INTEGRALNUMBER"), 0) + d));
	}

	static String html(JSONObject r, String key) throws Exception {
		return r == null ? null : r.getString(key);
	}

	// ---- users ----

	JSONArray getuser(Map<String, String> q) throws Exception {
		JSONObject u = find("users", "USERNAME", q.get("name"), "PASSWORD", q.get("pwd"));
		JSONArray a = new JSONArray();
		if (u != null) {
			JSONObject r = new JSONObject(u.toString()), un = find("unions", "ID", nz(u.getString("UNIONID")));
			r.remove("PASSWORD");
			r.put("UnionInfo", un == null ? "0" : pick(un, "ID", "UNIONNAME", "Chairman", "Secretary", "TYPE").toString());
			a.put(r);
		}
		return a;
	}

	JSONObject addLoginLog(Map<String, String> q) throws Exception {
		if (user(q.get("uid")) == null) return res("0");
		insert("loginlogs", "UID", q.get("uid"), "DATE", now());
		return res("1");
	}

	JSONObject findpwd(Map<String, String> q) throws Exception {
		JSONObject u = find("users", "USERNAME", q.get("name"));
		if (u == null || !u.getString("EMAIL").equalsIgnoreCase(String.valueOf(q.get("email")).trim())) return res("0");
		insert("mails", "UID", u.getString("ID"), "EMAIL", u.getString("EMAIL"), "DATE", now());
		return res("1");
	}

	JSONObject updatePwd2(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("uid"));
		String np = q.getOrDefault("newpwd", "");
		if (u == null || !u.getString("PASSWORD").equals(q.get("oldpwd")) || np.isEmpty()) return res("0");
		u.put("PASSWORD", np);
		if (!q.getOrDefault("email", "").isEmpty()) u.put("EMAIL", q.get("email"));
		return res("1");
	}

	JSONObject uploadHead(Map<String, String> q, byte[] file, String fname) throws Exception {
		JSONObject u = user(q.get("uid"));
		if (u == null || file == null || file.length == 0) return res("0");
		String ext = fname != null && fname.toLowerCase().matches(".*\\.jpe?g") ? ".jpg" : ".png", name;
		int n = 1;
		while (s.files.containsKey("img/" + (name = "head" + u.getString("ID") + "_" + n + ext))) n++;
		s.files.put("img/" + name, file);
		u.put("USERICONURL", name);
		return res(name);
	}

	JSONObject scoreToTiger(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("uid"));
		int n = num(q.getOrDefault("num", ""), 0);
		if (u == null || n <= 0 || !q.get("num").trim().matches("\\d+")) return res("0");
		int pts = num(u.getString("INTEGRALNUMBER"), 0);
		if (pts < n * 100) return res("-1");
		addPoints(u, -n * 100);
		u.put("TIGERNUMBER", String.valueOf(num(u.getString("TIGERNUMBER"), 0) + n));
		insert("converts", "UID", u.getString("ID"), "CREATEDATA", today(), "INTEGRALNUMBER", String.valueOf(n * 100), "TIGERNUMBER", String.valueOf(n));
		JSONObject r = res("1");
		r.put("INTEGRALNUMBER", u.getString("INTEGRALNUMBER"));
		r.put("TIGERNUMBER", u.getString("TIGERNUMBER"));
		return r;
	}

	JSONObject getVersion() throws Exception {
		JSONObject best = null;
		for (JSONObject v : rows("versions"))
			if (best == null || num(v.getString("VERSIONCODE"), 0) > num(best.getString("VERSIONCODE"), 0)) best = v;
		return best == null ? res("0") : pick(best, "VERSIONCODE", "VERSIONNAME", "APKNAME");
	}

	/** getUserrank: place by points (1 = most); getranking: how many users have fewer points. */
	JSONObject ranking(Map<String, String> q, boolean place) throws Exception {
		JSONObject u = user(q.get("uid"));
		if (u == null) return res("0");
		int mine = num(u.getString("INTEGRALNUMBER"), 0), more = 0, less = 0;
		for (JSONObject r : rows("users")) {
			int p = num(r.getString("INTEGRALNUMBER"), 0);
			if (p > mine) more++;
			if (p < mine) less++;
		}
		return res(String.valueOf(place ? more + 1 : less));
	}

	JSONObject integralnumber(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("uid"));
		if (u == null) return res("0");
		addPoints(u, "3".equals(q.get("tag")) ? -2 : 2);
		return res("1");
	}

	// ---- unions ----

	JSONObject getIsStudent(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("uid"));
		JSONObject un = u == null ? null : find("unions", "ID", nz(u.getString("UNIONID")), "TYPE", "1");
		if (un == null) return res("0");
		return o("ID", u.getString("ID"), "PUBNAME", u.getString("PUBNAME"), "UNIONNAME", un.getString("UNIONNAME"));
	}

	JSONObject setadmin(Map<String, String> q) throws Exception {
		JSONObject un = find("unions", "ID", nz(q.get("unid")));
		JSONObject u = find("users", "USERNAME", q.get("uname"), "UNIONID", q.get("unid"));
		if (un == null || u == null) return res("0");
		un.put("Secretary", u.getString("USERNAME"));
		return res("1");
	}

	/** tag 0 list a union's pending applications, 1/2 accept/reject one, 3 apply, 5 move the application. */
	Object application(Map<String, String> q) throws Exception {
		String tag = String.valueOf(q.get("tag"));
		if (tag.equals("0")) {
			JSONArray a = new JSONArray();
			for (JSONObject ap : where("applications", "UNID", nz(q.get("unid")), "STATUS", "0")) {
				JSONObject u = user(ap.getString("UID"));
				if (u != null) a.put(o("ID", ap.getString("ID"), "CREATEDATE", ap.optString("CREATEDATE"), "PersionUserInfo", pick(u, "ID", "USERNAME", "PUBNAME").toString()));
			}
			return a;
		}
		if (tag.equals("1") || tag.equals("2")) {
			JSONObject ap = find("applications", "ID", q.get("aid"), "STATUS", "0"), u = ap == null ? null : user(ap.getString("UID"));
			if (u == null) return res("0");
			ap.put("STATUS", tag);
			if (tag.equals("1")) u.put("UNIONID", ap.getString("UNID"));
			return res("1");
		}
		JSONObject u = user(q.get("uid")), un = find("unions", "ID", nz(q.get("unid")));
		if (u == null || un == null || un.getString("ID").equals(u.getString("UNIONID"))) return res("0");
		JSONObject ap = find("applications", "UID", u.getString("ID"), "STATUS", "0");
		if (tag.equals("3")) {
			if (ap != null && !ap.getString("UNID").equals(un.getString("ID"))) {
				JSONObject other = find("unions", "ID", ap.getString("UNID"));
				JSONObject r = res("-1");
				r.put("name", other == null ? "" : other.getString("UNIONNAME"));
				return r;
			}
		} else if (!tag.equals("5")) return res("0");
		if (ap == null) insert("applications", "UID", u.getString("ID"), "UNID", un.getString("ID"), "STATUS", "0", "CREATEDATE", today());
		else ap.put("UNID", un.getString("ID"));
		return res("1");
	}

	JSONObject addUnion(Map<String, String> q) throws Exception {
		String name = q.getOrDefault("unionname", "").trim();
		if (name.isEmpty() || find("unions", "UNIONNAME", name) != null) return res("0");
		insert("unions", "UNIONNAME", name, "TYPE", "0", "CREATEUNIONUSER", q.get("chairman"), "Chairman", q.get("chairman"),
				"Secretary", q.get("secretary"), "CONTACT", q.get("contact"), "PHONE", q.get("phone"), "CITY", q.get("city"), "UID", q.get("uid"), "CREATEDATE", today());
		return res("1");
	}

	// ---- challenges (擂台赛) ----

	JSONObject newestChallenge() throws Exception {
		JSONObject best = null;
		for (JSONObject c : rows("challenges"))
			if (best == null || num(c.getString("ID"), 0) > num(best.getString("ID"), 0)) best = c;
		return best;
	}

	Object getNowChallInfo() throws Exception {
		JSONObject c = newestChallenge();
		if (c == null) return res("0");
		JSONObject r = pick(c, "ID", "CHALLENGENAME", "STARTTIME", "ENDTIME");
		r.put("UnionUserInfo", o("ID", c.getString("UNID"), "STATUS", c.getString("STATUS")).toString());
		return new JSONArray().put(r);
	}

	JSONObject getNewChallInfo(Map<String, String> q) throws Exception {
		JSONObject c = find("challenges", "ID", q.get("challid"));
		JSONArray rank = challRank(q.get("challid"));
		return o("UNIONID", rank.length() > 0 ? rank.getJSONObject(0).getString("ID") : c == null ? "0" : c.getString("UNID"));
	}

	JSONObject addChallenge(Map<String, String> q) throws Exception {
		for (String k : new String[] { "name", "unname", "sdate", "edate", "unid", "uid" })
			if (q.getOrDefault(k, "").trim().isEmpty()) return res("0");
		try {
			LocalDate.parse(q.get("sdate").trim());
			LocalDate.parse(q.get("edate").trim());
		} catch (Exception e) {
			return res("0");
		}
		insert("challenges", "CHALLENGENAME", q.get("name").trim(), "UNIONNAME", q.get("unname"), "STARTTIME", q.get("sdate").trim(),
				"ENDTIME", q.get("edate").trim(), "UNID", q.get("unid"), "UID", q.get("uid"), "STATUS", "1");
		return res("1");
	}

	JSONObject acceptRiddle(Map<String, String> q) throws Exception {
		JSONObject r = find("riddles", "ID", q.get("id"));
		if (r == null || r.getString("CHALLID").equals("0")) return res("0");
		r.put("ISSHOW", "1".equals(q.get("tag")) ? "1" : "2");
		return res("1");
	}

	int challCount(String challid, String unid) throws Exception {
		return where("answers", "KIND", "chall", "CHALLID", challid, "UNID", unid, "RES", "1").size();
	}

	/** Unions with right answers in that challenge, most first. */
	JSONArray challRank(String challid) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject un : rows("unions")) {
			int n = challCount(challid, un.getString("ID"));
			if (n > 0) l.add(o("ID", un.getString("ID"), "UNIONNAME", un.getString("UNIONNAME"), "AnswerCount", String.valueOf(n)));
		}
		l.sort((a, b) -> num(b.optString("AnswerCount"), 0) - num(a.optString("AnswerCount"), 0));
		return new JSONArray(l);
	}

	// ---- riddles and answers ----

	JSONObject addriddle(Map<String, String> q, byte[] file, String fname) throws Exception {
		JSONObject u = user(q.get("uid"));
		boolean pic = "1".equals(q.get("type")), chall = "0".equals(q.get("ctype"));
		JSONObject c = chall ? find("challenges", "ID", q.get("challid")) : null;
		if (u == null || z(q.get("answer")).equals("0") || (pic ? file == null || file.length == 0 : z(q.get("riddle")).equals("0")) || (chall && c == null))
			return res("0");
		JSONObject r = insert("riddles", "CLANAME", chall ? "0" : OWN, "RIDDLE", z(q.get("riddle")), "PUZZLEGRID", z(q.get("mige")), "MYSTERY", z(q.get("mystry")),
				"ANSWER", z(q.get("answer")), "NOTE", z(q.get("note")), "METHOD", z(q.get("method")), "PROMPT", "0", "TYPE", pic ? "1" : "0", "PICTURE", "0",
				"UID", u.getString("ID"), "CREATEDATE", today(), "CHALLID", chall ? c.getString("ID") : "0", "UNID", chall ? z(q.get("unid")) : "0", "TID", "0",
				"ISSHOW", chall ? "0" : "1");
		if (pic) {
			String name = "riddle" + r.getString("ID") + (fname != null && fname.toLowerCase().matches(".*\\.jpe?g") ? ".jpg" : ".png");
			s.files.put("img/" + name, file);
			r.put("PICTURE", name);
		}
		return res("1");
	}

	JSONObject addThemeRiddle(Map<String, String> q) throws Exception {
		JSONObject u = user(q.get("uid")), m = find("meetings", "ID", q.get("tid"));
		if (u == null || m == null || z(q.get("RIDDLE")).equals("0") || z(q.get("ANSWER")).equals("0")) return res("0");
		if (where("riddles", "TID", m.getString("ID")).size() >= 60) return res("-60");
		insert("riddles", "CLANAME", "0", "RIDDLE", z(q.get("RIDDLE")), "PUZZLEGRID", z(q.get("PUZZLEGRID")), "MYSTERY", z(q.get("MYSTERY")),
				"ANSWER", z(q.get("ANSWER")), "NOTE", "0", "METHOD", z(q.get("RIDDLETYPE")), "PROMPT", "0", "TYPE", "0", "PICTURE", "0",
				"UID", u.getString("ID"), "CREATEDATE", today(), "CHALLID", "0", "UNID", "0", "TID", m.getString("ID"), "ISSHOW", "1");
		return res("1");
	}

	/**
	 * savaanswer (pt / chall), saveriddlekc/lc/xs, savethemeriddle: one answers row per call; "-1" when that user
	 * already answered that riddle right; a right answer (res=1) adds 2 points.
	 */
	JSONObject answer(Map<String, String> q, String kind) throws Exception {
		JSONObject u = user(q.get("uid"));
		String rid = nz(q.get(kind.equals("theme") ? "tid" : "rid")), res = q.getOrDefault("res", "0");
		if (u == null || (rid != null ? find("riddles", "ID", rid) == null : !kind.equals("lc"))) return res("0");
		if (rid != null && find("answers", "UID", u.getString("ID"), "RID", rid, "RES", "1") != null) return res("-1");
		insert("answers", "UID", u.getString("ID"), "RID", rid == null ? "0" : rid, "KIND", kind, "RES", res, "GT", q.getOrDefault("gt", "0"),
				"UNID", kind.equals("chall") ? z(q.get("unid")) : "0", "CHALLID", kind.equals("chall") ? z(q.get("challid")) : "0",
				"ANS", q.getOrDefault("ans", ""), "DATE", today());
		if (res.equals("1")) addPoints(u, 2);
		return res("1");
	}

	List<JSONObject> ordinary(String cat) throws Exception {
		return where("riddles", "CLANAME", cat, "CHALLID", "0", "TID", "0");
	}

	JSONArray riddles(Map<String, String> q) throws Exception {
		List<JSONObject> l = ordinary(q.get("name"));
		int from = Math.max(0, num(q.getOrDefault("pstart", "0"), 0)) * PAGE;
		return list(l.subList(Math.min(from, l.size()), Math.min(from + PAGE, l.size())), RIDDLE);
	}

	/** The user's next 每日快猜 riddle not yet tried (right, wrong, skipped or timed out), or []. */
	JSONArray getriddlekc(Map<String, String> q) throws Exception {
		List<JSONObject> next = new ArrayList<>();
		for (JSONObject r : ordinary("每日快猜"))
			if (next.isEmpty() && find("answers", "UID", q.get("uid"), "RID", r.getString("ID"), "KIND", "kc") == null) next.add(r);
		return list(next, RIDDLE);
	}

	JSONArray getriddlejl(Map<String, String> q) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : where("answers", "UID", q.get("uid"), "RES", "1")) {
			JSONObject r = find("riddles", "ID", a.getString("RID"));
			if (r != null && !l.contains(r)) l.add(r);
		}
		return list(l, RIDDLE);
	}

	JSONArray categories(Map<String, String> q) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : where("categories", "PNAME", q.get("name")))
			a.put(o("ID", c.getString("ID"), "CLANAME", c.getString("CLANAME"), "CLACONTENTS", String.valueOf(ordinary(c.getString("CLANAME")).size())));
		return a;
	}

	// ---- rankings ----

	/**
	 * Users with their count (GS) for one board, most first: "made" = riddles created, "" = right answers of any kind,
	 * kc/lc/xs = right answers of that kind, "score" = users with right answers, by points; month "yyyy-MM" or null = all time.
	 */
	List<JSONObject> board(String kind, String month) throws Exception {
		Map<String, Integer> gs = new LinkedHashMap<>();
		for (JSONObject u : rows("users")) gs.put(u.getString("ID"), 0);
		if (kind.equals("made")) {
			for (JSONObject r : rows("riddles"))
				if (gs.containsKey(r.getString("UID")) && (month == null || r.getString("CREATEDATE").startsWith(month))) gs.merge(r.getString("UID"), 1, Integer::sum);
		} else
			for (JSONObject a : where("answers", "RES", "1"))
				if (gs.containsKey(a.getString("UID")) && (month == null || a.getString("DATE").startsWith(month))
						&& (kind.isEmpty() || kind.equals("score") || kind.equals(a.getString("KIND")))) gs.merge(a.getString("UID"), 1, Integer::sum);
		List<JSONObject> l = new ArrayList<>();
		for (Map.Entry<String, Integer> e : gs.entrySet()) {
			JSONObject u = user(e.getKey());
			if (e.getValue() > 0)
				l.add(o("ID", e.getKey(), "PUBNAME", u.getString("PUBNAME"), "GS", String.valueOf(e.getValue()), "INTEGRALNUMBER", u.getString("INTEGRALNUMBER")));
		}
		String key = kind.equals("score") ? "INTEGRALNUMBER" : "GS";
		l.sort((a, b) -> num(b.optString(key), 0) - num(a.optString(key), 0));
		for (JSONObject r : l) { // equal values share a place
			int mc = 1;
			for (JSONObject x : l) if (num(x.optString(key), 0) > num(r.optString(key), 0)) mc++;
			r.put("MC", String.valueOf(mc));
		}
		return l;
	}

	static JSONObject entry(List<JSONObject> l, String uid) {
		for (JSONObject r : l) if (r.optString("ID").equals(uid)) return r;
		return null;
	}

	Object kindResult(Map<String, String> q, String kind) throws Exception {
		List<JSONObject> l = board(kind, null);
		if ("1".equals(q.get("tag"))) return list(l, "PUBNAME", "GS");
		JSONObject e = entry(l, q.get("id"));
		return e == null ? o("GS", "0", "MC", "--") : pick(e, "GS", "MC");
	}

	/** The 6 boards for the month ymm: tab5 the lists (JSON text), tabgr the user's own entry (JSON text, "0" if none). */
	JSONArray leaderboard(Map<String, String> q, boolean self) throws Exception {
		Matcher m = Pattern.compile("(\\d{4})\\D?(\\d{1,2})").matcher(String.valueOf(q.get("ymm")));
		String month = m.find() ? m.group(1) + "-" + (m.group(2).length() == 1 ? "0" : "") + m.group(2) : today().substring(0, 7);
		JSONArray a = new JSONArray();
		for (String[] b : BOARDS) {
			List<JSONObject> l = board(b[1], month);
			String v;
			if (!self) v = list(l, "PUBNAME", "GS", "INTEGRALNUMBER").toString();
			else {
				JSONObject e = entry(l, q.get("uid"));
				v = e == null ? "0" : pick(e, "MC", "GS", "PUBNAME", "INTEGRALNUMBER").toString();
			}
			a.put(o(b[0], v));
		}
		return a;
	}

	// ---- themed meetings (专场谜会) ----

	JSONArray getThemeRiddleall() throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject m : rows("meetings")) {
			JSONObject r = pick(m, "ID", "MWTITLE", "STARTDATE", "ENDDATE", "CREATEDEPART"), u = user(m.getString("UID"));
			r.put("UserInfo", (u == null ? o("ID", "0", "PUBNAME", "") : pick(u, "ID", "PUBNAME")).toString());
			a.put(r);
		}
		return a;
	}

	JSONObject getThemeRiddlebyid(Map<String, String> q) throws Exception {
		JSONObject m = find("meetings", "ID", q.get("id"));
		return m == null ? res("0") : pick(m, "ID", "MWTITLE", "STARTDATE", "ENDDATE", "DESCRIPTION", "CREATEDEPART");
	}

	/** tag 0: the user's place among the riddle's solvers ("0" if not solved); tag 1: the solvers in order. */
	Object themeResult(Map<String, String> q) throws Exception {
		List<JSONObject> solvers = new ArrayList<>();
		for (JSONObject a : where("answers", "KIND", "theme", "RID", q.get("id"), "RES", "1")) solvers.add(user(a.getString("UID")));
		solvers.removeIf(java.util.Objects::isNull);
		if ("1".equals(q.get("tag"))) return list(solvers, "PUBNAME");
		return res(String.valueOf(solvers.indexOf(user(q.get("uid"))) + 1));
	}

	// ---- articles, consultations ----

	JSONArray consultations(Map<String, String> q) throws Exception {
		String tag = "0".equals(q.get("pstart")) ? "1" : "-1".equals(q.get("pstart")) ? "2" : null;
		List<JSONObject> l = where("consultations", "TAG", tag);
		java.util.Collections.reverse(l); // newest first
		return list(l, "ID", "TITLE", "DESCRIPTION", "SUBDATA");
	}

	JSONObject addConsultation(Map<String, String> q) throws Exception {
		String tag = q.getOrDefault("tag", ""), des = q.getOrDefault("des", "").trim();
		if (user(q.get("uid")) == null || des.isEmpty() || !tag.matches("[012]")) return res("0");
		insert("consultations", "TITLE", z(q.get("title")), "DESCRIPTION", des, "TAG", tag, "UID", q.get("uid"), "SUBDATA", today());
		return res("1");
	}

	JSONObject saveuserread(Map<String, String> q) throws Exception {
		if (find("consultations", "ID", q.get("cid")) == null) return res("0");
		if (user(q.get("uid")) != null) insert("reads", "UID", q.get("uid"), "CID", q.get("cid"), "DATE", now());
		return res("1");
	}

	// ---- ratings: addEvalInfo, 佳谜评选 (discuss), 与虎谋皮 (tasks / entries) ----

	JSONObject addEvalInfo(Map<String, String> q) throws Exception {
		if (user(q.get("uid")) == null || find("riddles", "ID", q.get("rid")) == null) return res("0");
		insert("evals", "UID", q.get("uid"), "RID", q.get("rid"), "SCORE", String.valueOf(num(q.getOrDefault("score", ""), 0)), "DESC", q.getOrDefault("desc", ""), "DATE", today());
		return res("1");
	}

	int sum(List<JSONObject> l) {
		int n = 0;
		for (JSONObject r : l) n += num(r.optString("SCORE"), 0);
		return n;
	}

	/** getriddlediscuss (COM = the user's ratings of the item) or getriddlediscusstop (by SCOREALL, top 10). */
	JSONArray discuss(String uid, boolean top) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject d : rows("discuss")) {
			JSONObject r = find("riddles", "ID", d.getString("RID"));
			if (r == null) continue;
			JSONObject info = pick(r, "ID", "RIDDLE", "MYSTERY", "PUZZLEGRID", "ANSWER"), au = user(r.getString("UID"));
			info.put("PERSIONUSER", au == null ? "0" : pick(au, "ID", "PUBNAME").toString());
			l.add(o("ID", d.getString("ID"), "COM", String.valueOf(where("discussscores", "PID", d.getString("ID"), "UID", uid).size()),
					"SCOREALL", String.valueOf(sum(where("discussscores", "PID", d.getString("ID")))), "RiddleInfo", info.toString()));
		}
		if (top) l.sort((a, b) -> num(b.optString("SCOREALL"), 0) - num(a.optString("SCOREALL"), 0));
		return new JSONArray(top ? l.subList(0, Math.min(10, l.size())) : l);
	}

	JSONObject addRiddlediscuss(Map<String, String> q) throws Exception {
		JSONObject d = find("discuss", "ID", q.get("pid"));
		if (d == null || user(q.get("uid")) == null || find("discussscores", "PID", q.get("pid"), "UID", q.get("uid")) != null) return res("0");
		insert("discussscores", "PID", d.getString("ID"), "RID", d.getString("RID"), "UID", q.get("uid"), "SCORE", String.valueOf(num(q.getOrDefault("score", ""), 0)));
		return res("1");
	}

	JSONObject openTask() throws Exception {
		List<JSONObject> l = where("tasks", "STATUS", "1");
		return l.isEmpty() ? res("0") : pick(l.get(l.size() - 1), "ID", "ANSWER", "MYSTERY", "STATUS", "CONTENTS", "ENDDATE");
	}

	JSONObject addEntry(Map<String, String> q) throws Exception {
		JSONObject t = find("tasks", "ID", q.get("aid"), "STATUS", "1"), u = user(q.get("uid"));
		if (t == null || u == null || q.getOrDefault("riddle", "").trim().isEmpty()) return res("0");
		String end = t.getString("ENDDATE");
		if (today().compareTo(end.substring(0, Math.min(10, end.length()))) > 0) return res("-100");
		if (where("entries", "AID", t.getString("ID"), "UID", u.getString("ID")).size() >= 3) return res("-3");
		insert("entries", "AID", t.getString("ID"), "UID", u.getString("ID"), "RIDDLE", q.get("riddle").trim(), "DATE", today());
		return res("1");
	}

	/** v3_CommentInfo2 (UserInfo = "0" or the user if they scored it) or v3_rankingnow (by score, top n). */
	JSONArray entries(String aid, String uid, boolean top, int n) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject e : where("entries", "AID", aid)) {
			JSONObject au = user(e.getString("UID"));
			JSONObject r = o("ID", e.getString("ID"), "AUTHOR", au == null ? "--" : au.getString("PUBNAME"), "RIDDLE", e.getString("RIDDLE"),
					"COMMENTSCORE", String.valueOf(sum(where("entryscores", "CID", e.getString("ID")))));
			if (!top) r.put("UserInfo", find("entryscores", "CID", e.getString("ID"), "UID", uid) == null ? "0" : o("ID", uid).toString());
			l.add(r);
		}
		if (top) l.sort((a, b) -> num(b.optString("COMMENTSCORE"), 0) - num(a.optString("COMMENTSCORE"), 0));
		return new JSONArray(top ? l.subList(0, Math.min(n, l.size())) : l);
	}

	JSONObject addEntryScore(Map<String, String> q) throws Exception {
		JSONObject e = find("entries", "ID", q.get("cid"));
		if (e == null || user(q.get("uid")) == null || find("entryscores", "CID", q.get("cid"), "UID", q.get("uid")) != null) return res("0");
		insert("entryscores", "CID", e.getString("ID"), "UID", q.get("uid"), "SCORE", String.valueOf(num(q.getOrDefault("score", ""), 0)));
		return res("1");
	}
}
