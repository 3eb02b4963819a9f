/*
 * Backend replacement: a small HTTP server (JDK com.sun.net.httpserver, JSON through org.json)
 * standing in for the app's server, which can't be had here. It keeps users, sessions, devices and
 * each user's missions in memory, seeded from seed.json beside this file, and answers every
 * endpoint the app calls with the JSON its tasks read. Requests carry their data in headers;
 * submit and update-profile send a JSON body.
 */
package com.evvenix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer implements HttpHandler {

    public static final String OPENED = "MS_OPENED";
    public static final String STARTED = "MS_STARTED";
    public static final String VERIFYING = "MS_VERIFYING";
    public static final String FINISHED = "MS_FINISHED";
    public static final String DROPPED = "MS_DROPPED";
    /** Missions farther than this (metres) are not listed. */
    private static final long MAX_DISTANCE = 20000;

    /** A user and the missions they took. */
    public static class User {
        public final int id;
        public final JSONObject info;
        public String password;
        public final JSONArray paymentMethods = new JSONArray();
        public String notification = "Y";
        public String geoLocalization = "Y";
        public byte[] icon;
        public final Map<String, Taken> missions = new LinkedHashMap<String, Taken>();

        User(int id, JSONObject info, String password) {
            this.id = id;
            this.info = info;
            this.password = password;
        }
    }

    /** One mission as taken by one user. */
    public static class Taken {
        public String status;
        public long takeTime;
        public JSONObject submitted;
        public String lat;
        public String lng;

        Taken(String status) {
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final JSONArray mDistricts;
    private final Map<String, JSONObject> mMissions = new LinkedHashMap<String, JSONObject>();
    private final List<User> mUsers = new ArrayList<User>();
    private final Map<String, User> mSessions = new HashMap<String, User>();
    public final Map<String, String> devices = new HashMap<String, String>();

    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port, new File("stubs/backend/seed.json"));
    }

    private BackendServer(int port, File seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        mDistricts = seed.getJSONArray("districts");
        JSONArray missions = seed.getJSONArray("missions");
        for (int i = 0; i < missions.length(); i++) {
            JSONObject m = missions.getJSONObject(i);
            mMissions.put(m.getString("missionId"), m);
        }
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = addUser(u, (String) u.remove("password"));
            JSONObject taken = (JSONObject) u.remove("missions");
            for (java.util.Iterator<String> it = taken.keys(); it.hasNext();) {
                String missionId = it.next();
                user.missions.put(missionId, new Taken(taken.getString(missionId)));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized User userByEmail(String email) {
        for (User u : mUsers) {
            if (u.info.optString("emailAddress").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private User addUser(JSONObject info, String password) throws Exception {
        User user = new User(mUsers.size() + 1, info, password);
        info.put("userLoginId", info.optString("emailAddress"));
        info.put("iconUrl", "");
        for (String type : new String[] { "PAYPAL", "BANK_TRANSFER" }) {
            user.paymentMethods.put(new JSONObject().put("paymentMethodId", "PM" + user.id + "_" + type)
                    .put("paymentMethodTypeId", type).put("account", "").put("isDefault", "N"));
        }
        mUsers.add(user);
        return user;
    }

    private String newSession(User user) {
        String sessionId = UUID.randomUUID().toString();
        mSessions.put(sessionId, user);
        return sessionId;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body;
        String type = "application/json; charset=utf-8";
        try {
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                Object answer = route(ex, new String(raw, StandardCharsets.UTF_8));
                if (answer instanceof byte[]) {
                    send(ex, "image/jpeg", (byte[]) answer);
                    return;
                }
                body = answer.toString();
            }
            if (ex.getRequestURI().getPath().startsWith("/dak/")) {
                type = "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            body = "{\"status\":\"FAIL\",\"description\":\"Server error\"}";
        }
        send(ex, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "OK");
    }

    private static JSONObject fail(String description) throws Exception {
        return new JSONObject().put("status", "FAIL").put("description", description);
    }

    private Object route(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> h = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            h.put(e.getKey().toUpperCase(), e.getValue().get(0));
        }
        User user = h.containsKey("SESSION_ID") ? mSessions.get(h.get("SESSION_ID")) : null;
        String missionId = h.get("MISSION_ID");
        JSONObject mission = missionId == null ? null : mMissions.get(missionId);
        if (path.equals("/rest/device/register")) {
            String regId = h.get("REGISTRATION_ID");
            if (!devices.containsKey(regId)) {
                devices.put(regId, "D" + (devices.size() + 1));
            }
            return ok().put("deviceId", devices.get(regId));
        } else if (path.equals("/rest/user/register")) {
            return register(h);
        } else if (path.equals("/rest/user/getpassword")) {
            String email = h.get("EMAIL_ADDRESS");
            return email != null && userByEmail(email) != null
                    ? ok().put("description", "Your password has been sent to " + email)
                    : fail("No account uses this e-mail address");
        } else if (path.equals("/rest/auth/login")) {
            User u = h.get("USER_LOGIN_ID") == null ? null : userByEmail(h.get("USER_LOGIN_ID"));
            if (u == null || !u.password.equals(h.get("PASSWORD"))) {
                return fail("Wrong e-mail or password");
            }
            return profile(u).put("sessionId", newSession(u));
        } else if (path.equals("/rest/mission/districts")) {
            return ok().put("districts", mDistricts);
        } else if (path.equals("/rest/mission/detailnew")) {
            if (mission == null) {
                return fail("No such mission");
            }
            JSONObject m = new JSONObject(mission.toString());
            m.remove("description");
            return ok().put("mission", m.put("statusId", statusOf(user, missionId)));
        } else if (path.equals("/dak/control/dakersinfo")) {
            return dakersPage();
        } else if (path.equals("/dak/control/missioninfo")) {
            String query = ex.getRequestURI().getQuery();
            JSONObject m = query == null ? null : mMissions.get(query.replace("missionId=", ""));
            return m == null ? page("Mission", "<p>No such mission.</p>")
                    : page(m.getString("missionName"), "<p>" + m.getString("description") + "</p><p>"
                            + m.getString("address") + "</p><p>Reward: " + m.getString("reward") + " "
                            + m.getString("rewardUomId") + "</p>");
        } else if (path.startsWith("/rest/user/icon/")) {
            return mUsers.get(Integer.parseInt(path.substring("/rest/user/icon/".length())) - 1).icon;
        }
        // Every other call needs a session.
        if (user == null) {
            return path.startsWith("/dak/") ? page("My account", "<p>Please log in.</p>") : fail("Please log in first");
        }
        if (path.equals("/rest/auth/logout")) {
            mSessions.remove(h.get("SESSION_ID"));
            return ok();
        } else if (path.equals("/rest/user/profile")) {
            return profile(user);
        } else if (path.equals("/rest/user/updateprofile")) {
            return updateProfile(user, new JSONObject(body), "http://" + h.get("HOST"));
        } else if (path.equals("/rest/mission/list")) {
            return missionList(Double.parseDouble(h.get("LAT")), Double.parseDouble(h.get("LNG")));
        } else if (path.equals("/rest/mission/mynew")) {
            return myMissions(user);
        } else if (path.equals("/dak/control/accountinfo")) {
            return page("My account", "<p>" + user.info.getString("firstName") + " " + user.info.getString("lastName")
                    + "</p><p>Balance: " + earned(user, "reward") + " HKD</p><p>DAK points: "
                    + earned(user, "loyaltyPoints") + "</p>");
        }
        if (mission == null) {
            return fail("No such mission");
        }
        Taken taken = user.missions.get(missionId);
        String status = statusOf(user, missionId);
        if (path.equals("/rest/mission/get")) {
            return ok().put("mission", new JSONObject().put("missionId", missionId).put("status", status));
        } else if (path.equals("/rest/mission/take")) {
            if (!status.equals(OPENED)) {
                return fail("This mission can't be taken: it is " + status);
            }
            taken = new Taken(STARTED);
            taken.takeTime = System.currentTimeMillis();
            user.missions.put(missionId, taken);
            return ok();
        } else if (!status.equals(STARTED)) {
            return fail("This mission is not in progress");
        } else if (path.equals("/rest/mission/drop")) {
            taken.status = DROPPED;
            return ok();
        } else if (path.equals("/rest/mission/submit")) {
            if (System.currentTimeMillis() - taken.takeTime > mission.getLong("timelimit") * 1000) {
                return fail("The time for this mission is over");
            }
            taken.status = VERIFYING;
            taken.submitted = new JSONObject(body);
            taken.lat = h.get("LAT");
            taken.lng = h.get("LNG");
            return ok();
        }
        return fail("Unknown call " + path);
    }

    private String statusOf(User user, String missionId) {
        Taken taken = user == null ? null : user.missions.get(missionId);
        // A dropped mission can be taken again: the app knows no other status for it.
        return taken == null || taken.status.equals(DROPPED) ? OPENED : taken.status;
    }

    private JSONObject register(Map<String, String> h) throws Exception {
        String email = h.get("EMAIL");
        if (email == null || userByEmail(email) != null) {
            return fail("This e-mail address is already registered");
        }
        JSONObject info = new JSONObject().put("firstName", h.get("FIRST_NAME")).put("lastName", h.get("LAST_NAME"))
                .put("emailAddress", email).put("gender", h.get("GENDER")).put("birthDate", h.get("BIRTH_DATE"))
                .put("profession", h.get("PROFESSION")).put("workDistrict", h.get("WORK_DISTRICT"))
                .put("homeDistrict", h.get("HOME_DISTRICT")).put("createdDate", java.time.LocalDate.now().toString());
        User user = addUser(info, h.get("PASSWORD"));
        return ok().put("sessionId", newSession(user));
    }

    private JSONObject profile(User user) throws Exception {
        JSONObject info = new JSONObject(user.info.toString()).put("amount", String.valueOf(earned(user, "reward")))
                .put("loyaltyPoints", String.valueOf(earned(user, "loyaltyPoints")));
        return ok().put("user", info).put("paymentMethods", user.paymentMethods)
                .put("notification", user.notification).put("geoLocalization", user.geoLocalization);
    }

    private int earned(User user, String field) {
        int sum = 0;
        for (Map.Entry<String, Taken> e : user.missions.entrySet()) {
            if (e.getValue().status.equals(FINISHED)) {
                sum += Integer.parseInt(mMissions.get(e.getKey()).optString(field));
            }
        }
        return sum;
    }

    private JSONObject updateProfile(User user, JSONObject body, String host) throws Exception {
        JSONArray methods = body.getJSONArray("paymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            if (findMethod(user, methods.getJSONObject(i).optString("paymentMethodId")) == null) {
                return fail("Unknown payment method");
            }
        }
        for (int i = 0; i < methods.length(); i++) {
            JSONObject sent = methods.getJSONObject(i);
            JSONObject kept = findMethod(user, sent.getString("paymentMethodId"));
            kept.put("account", sent.optString("account")).put("isDefault", sent.optString("isDefault"));
            if (sent.has("bankCode")) {
                kept.put("bankCode", sent.getString("bankCode"));
            }
        }
        JSONObject u = body.getJSONObject("user");
        user.info.put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"));
        if (u.has("icon")) {
            user.icon = Base64.getDecoder().decode(u.getString("icon"));
            user.info.put("iconUrl", host + "/rest/user/icon/" + user.id);
        }
        user.notification = body.optString("notification", user.notification);
        user.geoLocalization = body.optString("geoLocalization", user.geoLocalization);
        return ok().put("description", "Profile saved");
    }

    private static JSONObject findMethod(User user, String id) {
        for (int i = 0; i < user.paymentMethods.length(); i++) {
            if (user.paymentMethods.optJSONObject(i).optString("paymentMethodId").equals(id)) {
                return user.paymentMethods.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject missionList(final double lat, final double lng) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : mMissions.values()) {
            double dLat = m.getDouble("latitude") - lat;
            double dLng = (m.getDouble("longitude") - lng) * Math.cos(Math.toRadians(lat));
            JSONObject brief = new JSONObject(m.toString());
            brief.remove("questions");
            brief.remove("description");
            long distance = Math.round(Math.sqrt(dLat * dLat + dLng * dLng) * 111320);
            if (distance <= MAX_DISTANCE) {
                list.add(brief.put("distance", distance));
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("distance"), b.optLong("distance"));
            }
        });
        return ok().put("total", list.size()).put("missions", new JSONArray(list));
    }

    private JSONObject myMissions(User user) throws Exception {
        String[][] groups = { { STARTED, "ongoing_missions" }, { VERIFYING, "verifying_missions" },
                { DROPPED, "droped_missions" }, { FINISHED, "finished_missions" } };
        JSONObject answer = ok();
        for (String[] group : groups) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Taken> e : user.missions.entrySet()) {
                if (e.getValue().status.equals(group[0])) {
                    JSONObject m = mMissions.get(e.getKey());
                    list.put(new JSONObject().put("missionId", e.getKey()).put("statusId", statusOf(user, e.getKey()))
                            .put("missionName", m.getString("missionName")).put("reward", m.getString("reward"))
                            .put("uomId", m.getString("rewardUomId")).put("fromDate", m.getString("fromDate"))
                            .put("address", m.getString("address")).put("latitude", m.get("latitude"))
                            .put("longitude", m.get("longitude")).put("timelimit", m.getLong("timelimit"))
                            .put("loyaltyPoints", m.getString("loyaltyPoints")));
                }
            }
            answer.put(group[1], new JSONObject().put("missions", list));
        }
        return answer;
    }

    private String dakersPage() {
        List<User> ranked = new ArrayList<User>(mUsers);
        Collections.sort(ranked, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return earned(b, "loyaltyPoints") - earned(a, "loyaltyPoints");
            }
        });
        StringBuilder rows = new StringBuilder("<ol>");
        for (User u : ranked) {
            rows.append("<li>").append(u.info.optString("firstName")).append(" ")
                    .append(earned(u, "loyaltyPoints")).append(" DAK</li>");
        }
        return page("Dakers", rows.append("</ol>").toString());
    }

    private static String page(String title, String content) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
    }
}
