/*
 * Stand-in for the app's backend, which can't be had here: the HTTP server that answers
 * rest.ApiService and rest.TokenApi from its state, plus a control entry for what people do
 * elsewhere (see the class comment).
 */
package com.lorrirex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrirex.stub.State.Excursion;
import com.lorrirex.stub.State.FreeOrder;
import com.lorrirex.stub.State.Guide;
import com.lorrirex.stub.State.Invite;
import com.lorrirex.stub.State.Language;
import com.lorrirex.stub.State.Offer;
import com.lorrirex.stub.State.Order;
import com.lorrirex.stub.State.Question;
import com.lorrirex.stub.State.Rating;
import com.lorrirex.stub.State.Session;
import com.lorrirex.stub.State.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server (the JDK's
 * HttpServer and Gson) on 127.0.0.1 that answers every endpoint of rest.ApiService and
 * rest.TokenApi from its in-memory State, seeded from seed.json.
 *
 * <p>Old endpoints live under /api/ (form fields, query, multipart; the accessToken travels in
 * them: an unknown token gets {"successful":false} where the app reads a Result, else HTTP 403).
 * New endpoints live under /excursion-order-service/api/v2/ (JSON bodies; the token travels in the
 * Authorization header, "Bearer " optional, or the accessToken header: an unknown one gets HTTP
 * 401, so the app's TokenAuthenticator refreshes and retries).
 *
 * <p>Control entry (what people do elsewhere; GET or POST alike; parameters as query or form
 * fields; JSON answers; 404 for an unknown phone/order/question, 409 when the order is in the wrong
 * status):
 * <pre>
 * GET  /control/code?phone=P                 the last one-time code "sent" to P: {phone, code}
 * POST /control/sign-in?phone=P[&deviceId=D]  signs P in: {accessToken, refreshToken, expiresIn, tokenType, userID}
 * POST /control/expire?token=T | ?phone=P     expires that access token, or all of P's: {expired: n}
 * POST /control/order/offer?orderID=O[&guideID=G][&time=ms]  a guide offers a start time (order in 1): the offer
 * POST /control/order/accept?orderID=O[&guideID=G]  a guide takes the order (1 -> 2): the order
 * POST /control/order/start?orderID=O         the guide starts it (2 -> 3)
 * POST /control/order/end?orderID=O           the guide ends it (3 -> 4, or extra time 6 -> 7)
 * POST /control/order/extra-time?orderID=O&agree=true|false  the guide answers the extra time asked (5 -> 6 | 8)
 * POST /control/order/not-found?orderID=O     no guide found (1 -> 9)
 * POST /control/order/decline?orderID=O[&by=guide|tourist]  declined (-> 11 by guide, 10 by tourist)
 * POST /control/order/status?orderID=O&status=S  sets any status
 * POST /control/support/answer?questionID=Q&answer=A  support answers a question: the question
 * POST /control/invite?fromPhone=P&toPhone=R&(excursionID=E|orderID=O)  P invites R (a new order of P for E if no O): the invite
 * GET  /control/orders[?phone=P] | /control/users | /control/invites | /control/support | /control/free-excursions[?phone=P]   state
 * GET  /control/sessions[?phone=P]           the signed-in sessions: {accessToken, refreshToken, deviceId, fcmToken, userID, expires}
 * </pre>
 * The order actions answer with the whole order as it now stands.
 */
public final class StubServer {

    private static final String OLD = "/api/";
    private static final String NEW = "/excursion-order-service/api/v2/";
    /** The excursions list holds excursions within this many metres of the given point. */
    private static final double LIST_RADIUS_M = 100_000;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final State st = new State(GSON);
    private final Map<String, H> routes = new HashMap<>();
    private final byte[] placeholder;
    private final String base;

    private interface H { Object on(Req r) throws Exception; }

    /** Answer with HTTP 204 and no body. */
    private static final Object NO_CONTENT = new Object();

    /** An answer with its own HTTP code. */
    private static final class Fail extends RuntimeException {
        final int code; final Object body;
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    private static final class Raw { final String type; final byte[] data; Raw(String t, byte[] d) { type = t; data = d; } }

    /** The request: method, decoded path, query and form fields, JSON body and multipart parts. */
    private static final class Req {
        final HttpExchange ex; final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        JsonObject json = new JsonObject();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("application/json") && body.length > 0) {
                JsonElement e = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
                if (e != null && e.isJsonObject()) json = e.getAsJsonObject();
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String k) { return params.getOrDefault(k, new ArrayList<>()); }
        int i(String k) { String v = p(k); return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim()); }
        long l(String k) { String v = p(k); return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim()); }
        double d(String k) { String v = p(k); return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.trim()); }
        boolean b(String k) { return Boolean.parseBoolean(p(k)); }
        String js(String k) { JsonElement e = json.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
        List<String> headers(String k) { return ex.getRequestHeaders().getOrDefault(k, new ArrayList<>()); }

        /** Parts carry bytes; a part that Retrofit's Gson converter wrote as a JSON string is unquoted. */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd > 0 && headEnd < next) {
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    String name = find(head, "(?i)\\bname=\"([^\"]*)\"", "");
                    if (head.contains("filename=")) {
                        files.put(name, data);
                        fileTypes.put(name, find(head, "(?i)content-type:\\s*([^\\r\\n;]+)", "application/octet-stream").trim());
                    } else {
                        String v = new String(data, StandardCharsets.UTF_8);
                        if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = GSON.fromJson(v, String.class);
                        params.computeIfAbsent(name, x -> new ArrayList<>()).add(v);
                    }
                }
                pos = next;
            }
        }
    }

    private static String find(String text, String regex, String otherwise) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : otherwise;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("placeholder.png")) {
            placeholder = readAll(in);
        }
        oauth(); reference(); profile(); excursions(); orderFlow(); invites(); support(); control();
    }

    /** Starts on 127.0.0.1 at port (0: a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() { return base; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // region plumbing

    private void on(String method, String path, H h) { routes.put(method + " " + path, h); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200; Object out;
        try {
            Req r = new Req(ex);
            synchronized (st) { out = dispatch(r); }
        } catch (Fail f) {
            code = f.code; out = f.body;
        } catch (NumberFormatException | IllegalStateException | com.google.gson.JsonParseException e) {
            code = 400; out = err("bad request: " + e.getMessage());
        } catch (Exception e) {
            code = 500; out = err(String.valueOf(e));
        }
        try {
            if (out == NO_CONTENT) { ex.sendResponseHeaders(204, -1); return; }
            byte[] data; String type = "application/json; charset=utf-8";
            if (out instanceof Raw) { data = ((Raw) out).data; type = ((Raw) out).type; }
            else data = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length);
            ex.getResponseBody().write(data);
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        H h = routes.get(r.method + " " + r.path);
        if (h != null) return h.on(r);
        String[] seg = r.path.substring(1).split("/");
        if (r.method.equals("GET") && r.path.startsWith(NEW + "locales/") && r.path.endsWith("/languages") && seg.length == 6)
            return st.languages.stream().map(l -> languageExt(l, seg[4])).collect(Collectors.toList());
        if (r.method.equals("DELETE") && r.path.startsWith(NEW + "freeExcursions/") && seg.length == 5) {
            User u = headerUser(r);
            FreeOrder f = st.freeOrders.stream().filter(x -> x.id == Integer.parseInt(seg[4])).findFirst().orElse(null);
            if (f == null || f.userID != u.id) throw new Fail(404, err("no such free excursion order"));
            st.freeOrders.remove(f);
            return NO_CONTENT;
        }
        if (r.method.equals("GET") && r.path.startsWith("/images/")) return new Raw("image/png", placeholder);
        if (r.method.equals("GET") && r.path.startsWith("/avatars/") && seg.length == 2) {
            User u = st.user(Integer.parseInt(seg[1].replaceAll("\\..*", "")));
            if (u == null || u.avatar == null) throw new Fail(404, err("no avatar"));
            return new Raw(u.avatarType, u.avatar);
        }
        throw new Fail(404, err("no such endpoint: " + r.method + " " + r.path));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject err(String message) { return obj("error", message); }
    private static JsonObject result(boolean ok) { return obj("successful", ok); }
    private static JsonObject statusBean(boolean ok, int status) { return obj("successful", ok, "status", status); }

    /** The user of the accessToken field/query/part; else the failure the caller's answer type needs. */
    private User user(Req r, int code, Object failBody) {
        User u = st.userByToken(r.p("accessToken"));
        if (u == null) throw new Fail(code, failBody);
        return u;
    }
    private User resultUser(Req r) { return user(r, 200, result(false)); }
    private User dataUser(Req r) { return user(r, 403, err("unknown access token")); }

    /** The user of any Authorization ("Bearer " optional) or accessToken header value, else null. */
    private User tokenHeaderUser(Req r) {
        for (String t : headerTokens(r)) {
            User u = st.userByToken(t);
            if (u != null) return u;
        }
        return null;
    }

    /** Tokens of the Authorization ("Bearer " optional) and accessToken headers; of a repeated header only the first counts. */
    private static List<String> headerTokens(Req r) {
        List<String> values = new ArrayList<>();
        for (String name : new String[] {"Authorization", "accessToken"}) {
            if (!r.headers(name).isEmpty()) values.add(r.headers(name).get(0));
        }
        return values.stream().map(v -> v.replaceFirst("(?i)^Bearer\\s+", "").trim()).collect(Collectors.toList());
    }
    private User headerUser(Req r) {
        User u = tokenHeaderUser(r);
        if (u == null) throw new Fail(401, err("unauthorized"));
        return u;
    }

    /** A field that must be sent, empty or not. */
    private static String given(String v, String what) {
        if (v == null) throw new Fail(400, err(what + " is required"));
        return v;
    }

    private static String need(String v, String what) {
        if (v == null || v.isEmpty()) throw new Fail(400, err(what + " is required"));
        return v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Form/query decoding: '+' is a space, %XX a byte (UTF-8); a '%' without two hex digits stays. */
    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') out.write(' ');
            else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = end - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // endregion

    // region views (field names as the app's dto classes read them)

    private JsonObject languageExt(Language l, String locale) {
        String translated = l.names.getOrDefault(locale, l.names.getOrDefault("en", l.name));
        return obj("id", l.id, "code", l.code, "iconBaseUrl", base + "images/flags/" + l.code,
                "name", l.name, "nativeName", l.nativeName, "translatedName", translated);
    }

    private String avatarUrl(User u) {
        return u.avatar == null ? base + "images/avatars/" + u.id + ".png" : base + "avatars/" + u.id + ".jpg?v=" + u.avatarVersion;
    }

    private JsonObject userJson(User u) {
        return obj("id", u.id, "name", u.name, "login", u.login, "email", u.email, "whatsapp", u.whatsapp,
                "telegram", u.telegram, "avatarUrl", avatarUrl(u), "showAsPartner", u.showAsPartner,
                "nativeLanguage", u.nativeLanguage, "selectedExcursionLanguages", u.selectedExcursionLanguages,
                "tokenSet", u.tokenSet);
    }

    private JsonObject guideJson(Guide g) {
        return obj("id", g.id, "name", g.name, "login", g.login, "whatsapp", g.whatsapp, "telegram", g.telegram,
                "avatarUrl", base + "images/guides/" + g.id + ".png", "certified", g.certified, "man", g.man,
                "languages", g.languages);
    }

    private String imageUrl(Excursion e) {
        return base + "images/excursions/" + (e.images.isEmpty() ? 0 : e.images.get(0)) + ".png";
    }

    private JsonObject excursionJson(Excursion e, User u) {
        return obj("id", e.id, "name", e.name, "description", e.description, "location", e.location,
                "latitude", e.latitude, "longitude", e.longitude, "price", e.price, "salePrice", e.salePrice,
                "minutes", e.minutes, "imageUrl", imageUrl(e), "excursionImagesId", e.images,
                "favorite", u != null && u.likes.contains(e.id), "category", e.category, "topics", e.topics);
    }

    /** Excursions nearest to (lat, lon) first. */
    private List<JsonObject> near(List<Excursion> list, double lat, double lon, User u) {
        return list.stream()
                .sorted(Comparator.comparingDouble(e -> State.distance(lat, lon, e.latitude, e.longitude)))
                .map(e -> excursionJson(e, u)).collect(Collectors.toList());
    }

    private JsonObject whoWithMe(Invite i) {
        Order o = st.order(i.orderID);
        String location = o.locationName == null ? "" : o.locationName;
        // The invites list shows the description as plain text; the excursion's own is HTML.
        String description = o.description == null ? "" : o.description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return obj("id", i.id, "orderID", o.id, "excursionID", o.excursionID, "name", o.name, "location", location,
                "shortLocation", location.split(",")[0].trim(), "description", description, "price", o.price,
                "minutes", o.minutes, "whoInvite", st.user(i.fromUserID).name, "imageUrl", o.imageUrl);
    }

    private JsonObject orderStatus(Order o) {
        return obj("status", o.status, "guideID", o.guideID, "offersTime", o.offersTime);
    }

    // endregion

    // region sign-in (new API, JSON bodies)

    private void oauth() {
        on("POST", NEW + "oauth/authorize", r -> {
            String phone = need(r.js("phone"), "phone");
            if (st.userByPhone(phone) == null) throw new Fail(404, err("user not found"));
            st.sendCode(phone, 0);
            return obj("phone", State.phone(phone), "codeSent", true);
        });
        on("POST", NEW + "oauth/signup", r -> {
            String phone = State.phone(need(r.js("phone"), "phone"));
            if (phone.length() < 5) throw new Fail(400, err("invalid phone"));
            if (st.userByPhone(phone) != null) throw new Fail(409, err("phone already registered"));
            User u = new User();
            u.id = st.newId(); u.login = phone;
            st.users.add(u);
            st.sendCode(phone, 0);
            return obj("phone", phone, "codeSent", true, "userID", u.id);
        });
        on("POST", NEW + "oauth/token", r -> {
            String grant = String.valueOf(r.js("grantType"));
            if (grant.equals("password")) {
                String phone = State.phone(r.js("username"));
                State.Code c = st.codes.get(phone);
                User u = st.userByPhone(phone);
                if (u == null || c == null || c.userID != 0 || !c.code.equals(r.js("password")))
                    throw new Fail(400, err("invalid_grant"));
                st.codes.remove(phone);
                return tokens(st.signIn(u, r.js("deviceId"), r.js("fcmToken")));
            }
            if (grant.equals("refresh_token")) {
                String refresh = r.js("refreshToken");
                Session s = st.sessions.stream().filter(x -> x.refreshToken.equals(refresh)).findFirst().orElse(null);
                if (s == null) throw new Fail(400, err("invalid_grant"));
                s.accessToken = st.token(); s.refreshToken = st.token();
                s.expires = System.currentTimeMillis() + State.TOKEN_LIFE_MS;
                return tokens(s);
            }
            throw new Fail(400, err("unsupported_grant_type"));
        });
        on("POST", NEW + "oauth/logout", r -> {
            List<String> tokens = headerTokens(r);
            String device = r.js("deviceId");
            int before = st.sessions.size();
            st.sessions.removeIf(s -> (device != null && device.equals(s.deviceId)) || tokens.contains(s.accessToken));
            return obj("loggedOut", before - st.sessions.size());
        });
        on("POST", OLD + "user-check-auth", r -> result(st.userByToken(r.p("accessToken")) != null));
    }

    private static JsonObject tokens(Session s) {
        return obj("accessToken", s.accessToken, "expiresIn", (int) ((s.expires - System.currentTimeMillis()) / 1000),
                "refreshToken", s.refreshToken, "tokenType", "bearer");
    }

    // endregion

    // region languages, topics, locations, guides

    private void reference() {
        on("GET", NEW + "locations", r -> st.locations);
        on("GET", OLD + "topic/get-all", r -> st.topics);
        on("GET", OLD + "topic/get", r -> {
            State.Topic t = st.topic(r.i("topicID"));
            if (t == null) throw new Fail(404, err("no such topic"));
            return t;
        });
        on("POST", OLD + "guide-info", r -> {
            dataUser(r);
            Guide g = st.guide(r.i("guideID"));
            if (g == null) throw new Fail(404, err("no such guide"));
            return guideJson(g);
        });
        on("POST", NEW + "freeExcursions", r -> {
            User u = headerUser(r);
            if (r.json.get("startDate") == null) throw new Fail(400, err("startDate is required"));
            FreeOrder f = new FreeOrder();
            f.id = st.newId(); f.userID = u.id; f.created = System.currentTimeMillis(); f.request = r.json;
            st.freeOrders.add(f);
            return f.id;
        });
    }

    // endregion

    // region profile

    private interface Change { boolean apply(User u, Req r); }

    private void update(String path, Change c) {
        on("POST", OLD + path, r -> result(c.apply(resultUser(r), r)));
    }

    private void profile() {
        on("POST", OLD + "user-get-profile", r -> userJson(dataUser(r)));
        update("user-update-name", (u, r) -> { u.name = given(r.p("name"), "name"); return true; });
        update("user-update-email", (u, r) -> { u.email = given(r.p("email"), "email"); return true; });
        update("user-update-whatsapp", (u, r) -> { u.whatsapp = given(r.p("whatsapp"), "whatsapp"); return true; });
        update("user-update-telegram", (u, r) -> { u.telegram = given(r.p("telegram"), "telegram"); return true; });
        update("user-update-visibility", (u, r) -> { u.showAsPartner = r.b("visibility"); return true; });
        update("user-update-native-language", (u, r) -> {
            if (st.language(r.i("languageID")) == null) return false;
            u.nativeLanguage = r.i("languageID");
            return true;
        });
        update("user-update-excursion-languages", (u, r) -> {
            List<Integer> ids = r.all("excursionLanguages").stream().map(Integer::parseInt).distinct().collect(Collectors.toList());
            if (ids.stream().anyMatch(id -> st.language(id) == null)) return false;
            u.selectedExcursionLanguages = new ArrayList<>(ids);
            return true;
        });
        update("user-upload-avatar", (u, r) -> {
            byte[] data = r.files.get("avatar");
            if (data == null || data.length == 0) return false;
            u.avatar = data; u.avatarType = r.fileTypes.get("avatar"); u.avatarVersion++;
            return true;
        });
        update("user-update-login/send-code", (u, r) -> {
            String phone = State.phone(r.p("phone"));
            if (phone.length() < 5) return false;
            st.sendCode(phone, u.id);
            return true;
        });
        on("POST", OLD + "user-update-login", r -> {
            User u = user(r, 200, obj("successful", false, "status", "fail"));
            String phone = State.phone(r.p("login"));
            User holder = st.userByPhone(phone);
            State.Code c = st.codes.get(phone);
            String status;
            if (holder != null && holder != u) status = "busy";
            else if (c == null || c.userID != u.id || !c.code.equals(r.p("password"))) status = "fail";
            else { u.login = phone; st.codes.remove(phone); status = "ok"; }
            return obj("successful", true, "status", status);
        });
        update("user-remove-bank-card", (u, r) -> { boolean had = u.tokenSet; u.tokenSet = false; return had; });
        on("POST", OLD + "user-add-bank-card", r -> {
            User u = user(r, 200, obj("successful", false, "status", "fail"));
            need(r.p("cardToken"), "cardToken");
            u.tokenSet = true;
            return obj("successful", true, "status", "ok", "price", r.d("price"));
        });
    }

    // endregion

    // region excursions, likes, ratings, interested users

    private Excursion excursionOf(Req r) {
        Excursion e = st.excursion(r.i("excursionID"));
        if (e == null) throw new Fail(404, err("no such excursion"));
        return e;
    }

    private void excursions() {
        on("GET", OLD + "excursions-list", r -> {
            User u = dataUser(r);
            String key = r.p("searchKey") == null ? "" : r.p("searchKey").trim().toLowerCase();
            int category = r.i("category"), topic = r.i("topic");
            double lat = r.d("latitude"), lon = r.d("longitude");
            List<Excursion> found = st.excursions.stream()
                    .filter(e -> key.isEmpty() || (e.name + " " + e.location + " " + e.description).toLowerCase().contains(key))
                    .filter(e -> category <= 0 || e.category == category)
                    .filter(e -> topic <= 0 || e.topics.contains(topic))
                    .filter(e -> State.distance(lat, lon, e.latitude, e.longitude) <= LIST_RADIUS_M)
                    .collect(Collectors.toList());
            return near(found, lat, lon, u);
        });
        // Open to signed-out users too (the list's heart asks them to sign in); only sales near the point.
        on("GET", OLD + "excursions-list-sale", r -> {
            User u = st.userByToken(r.p("accessToken"));
            double lat = r.d("latitude"), lon = r.d("longitude");
            return near(st.excursions.stream().filter(e -> e.salePrice > 0 && State.distance(lat, lon, e.latitude, e.longitude) <= LIST_RADIUS_M)
                    .collect(Collectors.toList()), lat, lon, u);
        });
        on("GET", OLD + "favorites-excursions-list", r -> {
            User u = dataUser(r);
            return near(st.excursions.stream().filter(e -> u.likes.contains(e.id)).collect(Collectors.toList()), r.d("latitude"), r.d("longitude"), u);
        });
        // No token in the call: the liked flag follows the Authorization header when it holds a known token.
        on("GET", OLD + "excursion", r -> excursionJson(excursionOf(r), tokenHeaderUser(r)));
        on("POST", OLD + "set-like", r -> { resultUser(r).likes.add(excursionOf(r).id); return result(true); });
        on("POST", OLD + "remove-like", r -> { resultUser(r).likes.remove(excursionOf(r).id); return result(true); });
        on("POST", OLD + "get-excursion-likes/get-first-three", r -> interested(r, 3));
        on("POST", OLD + "get-excursion-likes/get-all", r -> interested(r, Integer.MAX_VALUE));
        on("GET", OLD + "rating/excursion-rating", r -> {
            int id = excursionOf(r).id;
            return st.ratings.stream().filter(x -> x.excursionID == id).sorted(Comparator.comparingLong((Rating x) -> -x.date))
                    .collect(Collectors.toList());
        });
        on("POST", OLD + "rating/set-excursion-rating", r -> {
            User u = resultUser(r);
            Excursion e = excursionOf(r);
            double value = r.d("excursionRating");
            if (value < 0 || value > 5) return result(false);
            addRating(e.id, u.name, value, r.p("comment"));
            return result(true);
        });
    }

    /** Other users who like the excursion, at most limit of them. */
    private List<JsonObject> interested(Req r, int limit) {
        User me = dataUser(r);
        int id = excursionOf(r).id;
        return st.users.stream().filter(u -> u != me && u.likes.contains(id)).limit(limit).map(this::userJson).collect(Collectors.toList());
    }

    private void addRating(int excursionID, String name, double value, String comment) {
        Rating x = new Rating();
        x.excursionID = excursionID; x.name = name; x.date = System.currentTimeMillis(); x.rating = value;
        x.comment = comment == null ? "" : comment;
        st.ratings.add(x);
    }

    // endregion

    // region orders

    /** The caller's order named by orderID, else the given failure. */
    private Order myOrder(Req r, User u, int code, Object failBody) {
        Order o = st.order(r.i("orderID"));
        if (o == null || o.userID != u.id) throw new Fail(code, failBody);
        return o;
    }

    private void orderFlow() {
        on("POST", OLD + "excursion-flow/prepare", r -> {
            User u = dataUser(r);
            Order o = st.prepare(u, excursionOf(r), r.b("publish"));
            o.imageUrl = imageUrl(st.excursion(o.excursionID));
            return obj("orderID", o.id);
        });
        on("POST", OLD + "excursion-flow/start-search", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            if (o.status != 0) return result(false);
            o.status = 1;
            o.startDate = r.l("startDate"); o.endDate = r.l("endDate");
            o.category = r.i("category"); o.categorySubtype = r.i("categorySubtype"); o.suggestion = r.p("suggestion");
            o.touristLatitude = r.d("touristLatitude"); o.touristLongitude = r.d("touristLongitude");
            return result(true);
        });
        on("POST", OLD + "excursion-flow/check-search-status", r -> {
            Order o = st.order(r.i("orderID"));
            return o == null ? obj("status", -1) : orderStatus(o);
        });
        on("POST", OLD + "excursion-flow/accept-offer-time", r -> {
            User u = user(r, 200, statusBean(false, 1));
            Order o = myOrder(r, u, 200, statusBean(false, 1));
            Offer offer = o.offersTime.stream().filter(x -> x.id == r.i("offerID")).findFirst().orElse(null);
            if (o.status != 1 || offer == null) return statusBean(false, 1);
            o.status = 2; o.guideID = offer.guideID;
            o.startDate = offer.time; o.endDate = offer.time + o.minutes * 60_000L;
            return statusBean(true, 0);
        });
        on("POST", OLD + "excursion-flow/refused-by-user", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            if (o.status != 0 && o.status != 1 && o.status != 2 && o.status != 9) return result(false);
            o.status = 10; o.reason = r.p("reason");
            return result(true);
        });
        on("GET", OLD + "my-excursions-list", r -> {
            User u = dataUser(r);
            return st.orders.stream().filter(o -> o.userID == u.id).sorted(Comparator.comparingInt((Order o) -> -o.id))
                    .collect(Collectors.toList());
        });
        on("POST", OLD + "order", r -> {
            User u = dataUser(r);
            Order o = st.order(r.i("orderID"));
            boolean invited = o != null && st.invites.stream().anyMatch(i -> i.orderID == o.id && i.toUserID == u.id && i.status == 1);
            if (o == null || (o.userID != u.id && !invited)) throw new Fail(404, err("no such order"));
            return o;
        });
        on("POST", OLD + "excursion-flow/order-additional-onboarding_second_page", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            int minutes = r.i("minutes");
            if ((o.status != 3 && o.status != 4 && o.status != 7) || minutes <= 0) return result(false);
            o.status = 5; o.requestedMinutes = minutes;
            return result(true);
        });
        on("POST", OLD + "excursion-flow/end-additional-onboarding_second_page", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            if (o.status != 6) return result(false);
            o.status = 7; o.endDateAdditional = System.currentTimeMillis();
            return result(true);
        });
        on("POST", OLD + "excursion-flow/rating-by-user", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            if ((o.status != 4 && o.status != 7 && o.status != 8) || o.ratedByUser) return result(false);
            o.ratedByUser = true; o.excursionRating = r.d("excursionRating"); o.guideRating = r.d("guideRating");
            o.ratingComment = r.p("comment");
            if (!o.custom) addRating(o.excursionID, u.name, o.excursionRating, o.ratingComment);
            return result(true);
        });
        on("POST", OLD + "custom-order/start-search", r -> {
            User u = resultUser(r);
            long start = r.l("startDate"), end = r.l("endDate");
            if (start <= System.currentTimeMillis() || end < start || r.all("selectedTopicsID").isEmpty()) return result(false);
            Order o = new Order();
            o.id = st.newId(); o.userID = u.id; o.custom = true; o.status = 1; o.created = System.currentTimeMillis();
            o.startDate = start; o.endDate = end; o.minutes = (int) ((end - start) / 60_000L);
            o.topics = r.all("selectedTopicsID").stream().map(Integer::parseInt).collect(Collectors.toList());
            o.locationName = r.p("locationName"); o.description = r.p("suggestion"); o.suggestion = o.description;
            o.price = (int) Math.round(r.d("price")); o.imageUrl = base + "images/custom.png";
            st.orders.add(o);
            return result(true);
        });
    }

    // endregion

    // region invites and friends

    private void invites() {
        on("POST", OLD + "invites-flow/sync-friends", r -> {
            User me = st.userByToken(r.js("accessToken"));
            if (me == null) throw new Fail(403, err("unknown access token"));
            List<String> phones = new ArrayList<>();
            if (r.json.get("phones") instanceof JsonArray)
                for (JsonElement e : r.json.getAsJsonArray("phones")) phones.add(State.phone(e.getAsString()));
            return st.users.stream().filter(u -> u != me && phones.contains(u.login)).map(this::userJson).collect(Collectors.toList());
        });
        on("POST", OLD + "invites-flow/send-invite", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            for (String id : r.all("usersID")) {
                User to = st.user(Integer.parseInt(id));
                if (to != null && to != u) st.addInvite(o, u.id, to.id);
            }
            return result(true);
        });
        on("POST", OLD + "invites-flow/update-invites", r -> {
            User u = resultUser(r);
            Order o = myOrder(r, u, 200, result(false));
            List<Integer> keep = r.all("usersID").stream().map(Integer::parseInt).collect(Collectors.toList());
            st.invites.removeIf(i -> i.orderID == o.id && i.status != 2 && !keep.contains(i.toUserID));
            for (int id : keep) if (st.user(id) != null && id != u.id) st.addInvite(o, u.id, id);
            return result(true);
        });
        // Invites of an order that are not declined: sent or accepted.
        on("POST", OLD + "who-with-me/accepted-invites", r -> {
            User u = dataUser(r);
            Order o = st.order(r.i("orderID"));
            if (o == null || (o.userID != u.id && st.invites.stream().noneMatch(i -> i.orderID == o.id && i.toUserID == u.id)))
                throw new Fail(404, err("no such order"));
            return st.invites.stream().filter(i -> i.orderID == o.id && i.status != 2)
                    .map(i -> obj("inviterName", st.user(i.fromUserID).name, "user", userJson(st.user(i.toUserID)), "id", i.id, "status", i.status))
                    .collect(Collectors.toList());
        });
        on("POST", OLD + "who-with-me/all-invites", r -> {
            User u = dataUser(r);
            return st.invites.stream().filter(i -> i.toUserID == u.id && i.status == 0).map(this::whoWithMe).collect(Collectors.toList());
        });
        on("POST", OLD + "invites-flow/apply-invite", r -> {
            User u = user(r, 200, statusBean(false, 1));
            int orderID = r.i("orderID");
            Invite i = st.invites.stream().filter(x -> x.orderID == orderID && x.toUserID == u.id && x.status == 0).findFirst().orElse(null);
            if (i == null) return statusBean(false, 1);
            if (st.invites.stream().filter(x -> x.orderID == orderID && x.status == 1).count() >= 3) return statusBean(false, 2);
            i.status = 1;
            return statusBean(true, 0);
        });
        on("POST", OLD + "invites-flow/decline-invite", r -> {
            User u = resultUser(r);
            Invite i = st.invite(r.i("inviteID"));
            if (i == null || i.toUserID != u.id || i.status != 0) return result(false);
            i.status = 2;
            return result(true);
        });
    }

    // endregion

    // region support

    private void support() {
        on("POST", OLD + "support-user/add-support-question", r -> {
            User u = resultUser(r);
            String title = r.p("title"), body = r.p("body");
            if (title == null || title.trim().isEmpty() || body == null || body.trim().isEmpty()) return result(false);
            Question q = new Question();
            q.id = st.newId(); q.userID = u.id; q.title = title; q.body = body; q.date = System.currentTimeMillis();
            st.questions.add(q);
            return result(true);
        });
        on("POST", OLD + "support-user/get-all-support-questions", r -> {
            User u = dataUser(r);
            return st.questions.stream().filter(q -> q.userID == u.id).sorted(Comparator.comparingInt((Question q) -> -q.id))
                    .collect(Collectors.toList());
        });
        on("POST", OLD + "support-user/get-support-question", r -> {
            User u = dataUser(r);
            Question q = st.question(r.i("questionID"));
            if (q == null || q.userID != u.id) throw new Fail(404, err("no such question"));
            return q;
        });
    }

    // endregion

    // region control entry

    private Order controlOrder(Req r, int... from) {
        Order o = st.order(r.i("orderID"));
        if (o == null) throw new Fail(404, err("no such order"));
        for (int s : from) if (o.status == s) return o;
        throw new Fail(409, err("order " + o.id + " has status " + o.status));
    }

    private Guide controlGuide(Req r) {
        Guide g = r.p("guideID") == null ? st.guides.get(0) : st.guide(r.i("guideID"));
        if (g == null) throw new Fail(404, err("no such guide"));
        return g;
    }

    private User controlUser(String phone) {
        User u = st.userByPhone(phone);
        if (u == null) throw new Fail(404, err("no user with phone " + phone));
        return u;
    }

    private void ctl(String path, H h) { on("GET", path, h); on("POST", path, h); }

    private void control() {
        ctl("/control/code", r -> {
            State.Code c = st.codes.get(State.phone(r.p("phone")));
            if (c == null) throw new Fail(404, err("no code sent to " + r.p("phone")));
            return obj("phone", c.phone, "code", c.code);
        });
        ctl("/control/sign-in", r -> {
            User u = controlUser(r.p("phone"));
            JsonObject t = tokens(st.signIn(u, r.p("deviceId"), null));
            t.addProperty("userID", u.id);
            return t;
        });
        ctl("/control/expire", r -> {
            User u = r.p("phone") == null ? null : controlUser(r.p("phone"));
            int n = 0;
            for (Session s : st.sessions)
                if (s.accessToken.equals(r.p("token")) || (u != null && s.userID == u.id)) { s.expires = 0; n++; }
            return obj("expired", n);
        });
        ctl("/control/order/offer", r -> {
            Order o = controlOrder(r, 1);
            Guide g = controlGuide(r);
            Offer x = new Offer();
            x.id = st.newId(); x.guideID = g.id; x.guideName = g.name;
            x.time = r.p("time") == null ? System.currentTimeMillis() + 30 * 60_000L : r.l("time");
            o.offersTime.add(x);
            return x;
        });
        ctl("/control/order/accept", r -> {
            Order o = controlOrder(r, 1);
            o.guideID = controlGuide(r).id; o.status = 2;
            return o;
        });
        ctl("/control/order/start", r -> {
            Order o = controlOrder(r, 2);
            o.status = 3; o.startDate = System.currentTimeMillis(); o.endDate = o.startDate + o.minutes * 60_000L;
            return o;
        });
        ctl("/control/order/end", r -> {
            Order o = controlOrder(r, 3, 6);
            long now = System.currentTimeMillis();
            if (o.status == 3) { o.status = 4; o.endDate = now; } else { o.status = 7; o.endDateAdditional = now; }
            return o;
        });
        ctl("/control/order/extra-time", r -> {
            Order o = controlOrder(r, 5);
            if (r.b("agree")) {
                o.status = 6; o.additionalMinutes += o.requestedMinutes;
                o.startDateAdditional = System.currentTimeMillis(); o.endDateAdditional = o.startDateAdditional + o.requestedMinutes * 60_000L;
            } else {
                o.status = 8;
            }
            return o;
        });
        ctl("/control/order/not-found", r -> { Order o = controlOrder(r, 1); o.status = 9; return o; });
        ctl("/control/order/decline", r -> {
            boolean tourist = "tourist".equals(r.p("by"));
            Order o = tourist ? controlOrder(r, 0, 1, 2, 9) : controlOrder(r, 1, 2);
            o.status = tourist ? 10 : 11;
            return o;
        });
        ctl("/control/order/status", r -> {
            Order o = st.order(r.i("orderID"));
            if (o == null) throw new Fail(404, err("no such order"));
            o.status = r.i("status");
            return o;
        });
        ctl("/control/support/answer", r -> {
            Question q = st.question(r.i("questionID"));
            if (q == null) throw new Fail(404, err("no such question"));
            q.answer = need(r.p("answer"), "answer");
            return q;
        });
        ctl("/control/invite", r -> {
            User from = controlUser(r.p("fromPhone")), to = controlUser(r.p("toPhone"));
            Order o;
            if (r.p("orderID") != null) {
                o = st.order(r.i("orderID"));
                if (o == null || o.userID != from.id) throw new Fail(404, err("no such order of " + from.login));
            } else {
                o = st.prepare(from, excursionOf(r), true);
                o.imageUrl = imageUrl(st.excursion(o.excursionID));
            }
            return st.addInvite(o, from.id, to.id);
        });
        ctl("/control/orders", r -> {
            User u = r.p("phone") == null ? null : controlUser(r.p("phone"));
            return st.orders.stream().filter(o -> u == null || o.userID == u.id).collect(Collectors.toList());
        });
        ctl("/control/users", r -> st.users.stream().map(u -> {
            JsonObject o = userJson(u);
            o.add("likes", GSON.toJsonTree(u.likes));
            o.addProperty("hasAvatar", u.avatar != null);
            return o;
        }).collect(Collectors.toList()));
        ctl("/control/invites", r -> st.invites);
        ctl("/control/support", r -> st.questions);
        ctl("/control/free-excursions", r -> {
            User u = r.p("phone") == null ? null : controlUser(r.p("phone"));
            return st.freeOrders.stream().filter(f -> u == null || f.userID == u.id).collect(Collectors.toList());
        });
        ctl("/control/sessions", r -> {
            User u = r.p("phone") == null ? null : controlUser(r.p("phone"));
            return st.sessions.stream().filter(s -> u == null || s.userID == u.id).collect(Collectors.toList());
        });
    }

    // endregion
}
