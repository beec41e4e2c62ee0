/*
 * Stand-in for the app's backend, which can't be had here: the server's in-memory state, seeded from seed.json.
 */
package com.lorrirex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend, which can't be had here: the stand-in server's state, kept in
 * memory and seeded at start from seed.json on the class path (stubs/server-data). Users, sessions,
 * one-time codes, excursions, orders, likes, ratings, invites, support questions and free-excursion
 * orders. Callers hold the lock (the State object) while they read or change it.
 */
final class State {

    static final class Language { int id; String code, name, nativeName; Map<String, String> names = new HashMap<>(); }
    static final class Topic { int id; String name; }
    static final class Place { long id; double latitude, longitude; String address, altName; }
    static final class Guide {
        int id; String name, login, whatsapp = "", telegram = ""; boolean certified, man;
        List<Integer> languages = new ArrayList<>(); double latitude, longitude;
    }
    static final class User {
        int id; String name = "", login, email = "", whatsapp = "", telegram = "";
        boolean showAsPartner, tokenSet; int nativeLanguage;
        List<Integer> selectedExcursionLanguages = new ArrayList<>();
        Set<Integer> likes = new LinkedHashSet<>();
        byte[] avatar; String avatarType; int avatarVersion;
    }
    static final class Excursion {
        int id; String name, description, location; double latitude, longitude;
        int price, salePrice, minutes, category; List<Integer> topics = new ArrayList<>(), images = new ArrayList<>();
    }
    static final class Rating { int excursionID; String name; long date; double rating; String comment; }
    static final class Session { String accessToken, refreshToken, deviceId, fcmToken; int userID; long expires; }
    /** A one-time code "sent" to a phone: userID 0 signs in, another id confirms that user's phone change. */
    static final class Code { String phone, code; int userID; }
    static final class Offer { int id, guideID; String guideName; long time; }
    static final class Order {
        int id, userID, excursionID, guideID, status, price, minutes, additionalMinutes, requestedMinutes;
        int category, categorySubtype; double touristLatitude, touristLongitude;
        String name, description, locationName, imageUrl, suggestion, reason, ratingComment;
        long created, startDate, endDate, startDateAdditional, endDateAdditional;
        boolean custom, published, ratedByUser; double excursionRating, guideRating;
        List<Integer> topics = new ArrayList<>(); List<Offer> offersTime = new ArrayList<>();
    }
    /** status: 0 sent, 1 accepted, 2 declined. */
    static final class Invite { int id, orderID, fromUserID, toUserID, status; }
    static final class Question { int id, userID; String title, body, answer; long date; }
    static final class FreeOrder { int id, userID; long created; JsonObject request; }

    /** Shape of seed.json. */
    static final class Seed {
        List<Language> languages; List<Topic> topics; List<Place> locations; List<Guide> guides;
        List<User> users; List<Excursion> excursions; List<Rating> ratings;
    }

    static final long TOKEN_LIFE_MS = 3600_000L;

    final List<Language> languages; final List<Topic> topics; final List<Place> locations;
    final List<Guide> guides; final List<User> users; final List<Excursion> excursions;
    final List<Rating> ratings;
    final List<Session> sessions = new ArrayList<>();
    final Map<String, Code> codes = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Invite> invites = new ArrayList<>();
    final List<Question> questions = new ArrayList<>();
    final List<FreeOrder> freeOrders = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    State(Gson gson) {
        InputStream in = State.class.getClassLoader().getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json is not on the class path");
        Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        languages = seed.languages; topics = seed.topics; locations = seed.locations; guides = seed.guides;
        users = seed.users; excursions = seed.excursions; ratings = seed.ratings;
        for (User u : users) u.login = phone(u.login);
        for (Excursion e : excursions) if (e.description == null) e.description = "";
    }

    int newId() { return nextId++; }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Digits only; an 11-digit number starting with 7 gets the leading 8 the app's formatPhone gives. */
    static String phone(String raw) {
        if (raw == null) return "";
        String d = raw.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("7") ? "8" + d.substring(1) : d;
    }

    String sendCode(String phone, int userID) {
        Code c = new Code();
        c.phone = phone(phone); c.userID = userID; c.code = String.format("%04d", random.nextInt(10000));
        codes.put(c.phone, c);
        return c.code;
    }

    Session signIn(User u, String deviceId, String fcmToken) {
        Session s = new Session();
        s.userID = u.id; s.deviceId = deviceId; s.fcmToken = fcmToken;
        s.accessToken = token(); s.refreshToken = token(); s.expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        sessions.add(s);
        return s;
    }

    /** The user of an access token that is known and not expired, else null. */
    User userByToken(String token) {
        if (token == null) return null;
        for (Session s : sessions)
            if (s.accessToken.equals(token) && s.expires > System.currentTimeMillis()) return user(s.userID);
        return null;
    }

    User user(int id) { for (User u : users) if (u.id == id) return u; return null; }
    User userByPhone(String p) { String n = phone(p); for (User u : users) if (u.login.equals(n)) return u; return null; }
    Guide guide(int id) { for (Guide g : guides) if (g.id == id) return g; return null; }
    Excursion excursion(int id) { for (Excursion e : excursions) if (e.id == id) return e; return null; }
    Topic topic(int id) { for (Topic t : topics) if (t.id == id) return t; return null; }
    Language language(int id) { for (Language l : languages) if (l.id == id) return l; return null; }
    Order order(int id) { for (Order o : orders) if (o.id == id) return o; return null; }
    Invite invite(int id) { for (Invite i : invites) if (i.id == id) return i; return null; }
    Question question(int id) { for (Question q : questions) if (q.id == id) return q; return null; }

    /** A new order of status 0 (prepare) for an excursion. */
    Order prepare(User u, Excursion e, boolean publish) {
        Order o = new Order();
        o.id = newId(); o.userID = u.id; o.excursionID = e.id; o.created = System.currentTimeMillis();
        o.name = e.name; o.description = e.description; o.locationName = e.location;
        o.price = e.price; o.minutes = e.minutes; o.published = publish;
        orders.add(o);
        return o;
    }

    Invite addInvite(Order o, int fromUserID, int toUserID) {
        for (Invite i : invites)
            if (i.orderID == o.id && i.toUserID == toUserID && i.status != 2) return i;
        Invite i = new Invite();
        i.id = newId(); i.orderID = o.id; i.fromUserID = fromUserID; i.toUserID = toUserID;
        invites.add(i);
        return i;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
