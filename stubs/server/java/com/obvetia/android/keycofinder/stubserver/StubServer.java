/*
 * Each request runs in handle on a pool of four daemon threads. The query string is
 * percent-decoded into a map, and a body starting with "{" is parsed and merged over it, so a body
 * key wins when both carry the same key. The path then picks mail, rest or a 404 NACK. rest and
 * mail are synchronized on the server, so the user, tracker, link and mail collections are read
 * and changed under its lock. rest finds the caller from userkey or user_key and the tracker from
 * deveui or device_eui before it checks share-link paths and switches on the endpoint name.
 * Firmware bytes come from a Random seeded with type plus version, so the md5 reported by firmware
 * info matches the bytes that download returns for the same version.
 */
package com.obvetia.android.keycofinder.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's REST server and mail server (JDK HttpServer on loopback, state in
 * memory while it runs). Every reply is HTTP 200 with Content-Type application/json; charset=UTF-8
 * (the firmware file: application/octet-stream); the outcome is in the body. Query parameters and
 * JSON body keys are read alike on every method. Refusals: {"status":"NACK","statuscode":N,"message":..}.
 * Success adds "status":"ACK","statuscode":200 to the fields below. Under {@link #REST_PATH}:
 * - register_keycofinderuser {user_uid,user_name,gcmid..} -> keycofinderuserinfo{user_key,email,user_name}; 400
 * - register_keycofinderuserlogin? email,password -> user_key,user_name; 406 e-mail exists
 * - validate_keycofinderuserlogin? email,password -> user_key,user_name; 406 wrong e-mail/password
 * - update_keycofinderpassword? email -> password (new one),user_name; 406 unknown (both fields "")
 * - register_keycofinderpassword? email -> sets a new password and mails it: errorCode "0" | 406
 * - reset_keycofinderpassword {email,old_password,new_password}; 406
 * - register_keycofinderdevice? userkey,deveui,devname,devtype,latitude,longitude -> device_key;
 *   406 tracker owned by another user; 401 unknown user
 * - delete_keycofinderdevice? userkey,deveui (owner: tracker gone; secondary: share gone); 406
 * - get_keycofinderuserdevicelist? userkey -> keycofinderdevicelist[{device_key,device_eui,device_name,
 *   register_date (UTC yyyy-MM-dd HH:mm:ss),valid_date,device_type,latitude,longitude,out_into_range,
 *   phone_alarm,device_alarm,melody_type,notification_state (boolean),base64,version,active_user (or null),
 *   linkloss_time (or null),battery,device_owner PRIMARY|SECONDARY}]
 * - update_keycofindersettings {user_key,deveui,device_alias,out_into_range,phone_alarm,device_alarm,
 *   melody_type,notification_state "1"/"0",battery,version,base64}: present keys stored; 406, 401
 * - update_keycofindernotification? userkey,deveui,state
 * - update_keycofinderlocationinfo? deveui,latitude,longitude,linkloss_time; _multiple {deveui[],..}
 *   (sets the location and last-seen time, clears active_user); 406 no known tracker
 * - update_keycofinderconnectionstate? userkey,deveui,connection_state (1: active_user = userkey)
 * - register_keycofinderlostlocationinfo? deveui,latitude,longitude; _multiple {deveui[],latitude,
 *   longitude}: crowd report kept per tracker, moves its location and linkloss_time -> reported
 * - getkeycofindernotification? userkey[,deveui] -> notificationlist[{device_eui,device_name,latitude,
 *   longitude,report_time}] (crowd reports of the user's trackers)
 * - get_keycofinderactiveuserlist {deveui[]} -> activeuserdevicelist[{device_eui,active_user}]
 * - get_keycofinderfirmwareinfo? devtype=CARD|MINI -> filename,md5,version,device_type; 406.
 *   Version: property keyco.firmware.version.TYPE, else keyco.firmware.version, else "1.0.9"
 * - download_keycofinderfirmware? devtype or filename -> the firmware bytes (octet-stream); 406
 * - generate_keycofindersharelink {user_key,device_eui,emailid} -> link = baseUrl()+"keycofindersharelink/"
 *   +token; 403 not the owner. A link is used once and lives keyco.share.ttl seconds (86400)
 * - register_keycofindersharedevice {user_key,link} -> device_eui; 406 unknown, 409 owner, 408 expired/used
 * - get_keycofindersecondaryuserlist? userkey,deveui -> secondaryuserlist[{user_key,email,active (boolean)}]
 * - delete_keycofindersharedevice? userkey (the secondary user),deveui; 406
 * - keycofindersharelink/TOKEN (the link itself) -> device_eui,device_name,emailid; 406, 408
 * Mail ({@link #MAIL_PATH}) {sendto,subject,message,..} -> {"errorCode":"0","errorMessage":..}, each mail
 * printed and written to keyco.mail.dir (default target/mails); no sendto -> errorCode "1".
 */
public class StubServer {

    public static final String REST_PATH = "/keyco-crowd/iotrestapi/";
    public static final String MAIL_PATH = "/iot/api/keyco/send/mail";
    private static final String LINK = "keycofindersharelink/";
    private static final String JSON = "application/json; charset=UTF-8";

    private final HttpServer http;
    private final ExecutorService pool;
    private final File mailDir;
    private final long started = System.currentTimeMillis();
    private final List<String> mails = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Tracker> trackers = new LinkedHashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    static class User {
        String key, email, password, uid, gcmid;
    }

    static class Tracker {
        final Map<String, Object> info = new LinkedHashMap<>();
        String owner;
        final Set<String> shared = new LinkedHashSet<>();
        final List<Object> crowd = new ArrayList<>();
    }

    static class Link {
        String eui, email;
        long created;
        boolean used;
    }

    private StubServer(int port) throws IOException {
        mailDir = new File(System.getProperty("keyco.mail.dir", "target/mails"));
        mailDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "keyco-stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the loopback port given (0: a free one). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + REST_PATH;
    }

    public String mailUrl() {
        return "http://127.0.0.1:" + port() + MAIL_PATH;
    }

    /** The folder the mails are written to. */
    public File mailDir() {
        return mailDir;
    }

    /** The mails recorded since start, oldest first. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8585);
        System.out.println("Keyco stub server\nREST base: " + s.baseUrl() + "\nMail:      " + s.mailUrl()
                + "\nMails in:  " + s.mailDir().getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, Object> p = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) p.putAll((Map<String, Object>) Json.parse(body));
            Object reply = path.equals(MAIL_PATH) ? mail(p)
                    : path.startsWith(REST_PATH) ? rest(path.substring(REST_PATH.length()), p)
                    : nack(404, "Not Found");
            if (reply instanceof byte[]) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + str(p, "filename") + "\"");
                send(ex, "application/octet-stream", (byte[]) reply);
            } else {
                send(ex, JSON, Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            // nothing may escape: the app's crash handler ends the JVM on an uncaught exception
            try {
                send(ex, JSON, Json.write(nack(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    @SuppressWarnings("fallthrough")
    private synchronized Object rest(String name, Map<String, Object> p) {
        User u = users.get(str(p, p.containsKey("userkey") ? "userkey" : "user_key"));
        String eui = str(p, p.containsKey("deveui") ? "deveui" : "device_eui");
        Tracker t = eui == null ? null : trackers.get(eui);
        if (name.startsWith(LINK)) {
            Link l = links.get(name.substring(LINK.length()));
            Tracker x = l == null ? null : trackers.get(l.eui);
            if (x == null) return nack(406, "Unknown link");
            if (expired(l)) return nack(408, "Link expired");
            return ok("device_eui", l.eui, "device_name", x.info.get("device_name"), "emailid", l.email);
        }
        switch (name) {
            case "register_keycofinderuser": {
                String uid = str(p, "user_uid"), userName = str(p, "user_name");
                if (uid == null) return nack(400, "user_uid missing");
                u = null;
                for (User x : users.values()) if (uid.equals(x.uid)) u = x;
                if (u == null && userName != null) u = byEmail(userName);
                if (u == null) u = newUser(userName, null);
                u.uid = uid;
                u.gcmid = str(p, "gcmid");
                return ok("keycofinderuserinfo", m("user_key", u.key, "email", u.email, "user_name", userName));
            }
            case "register_keycofinderuserlogin": {
                String email = str(p, "email"), pw = str(p, "password");
                if (email == null || email.isEmpty() || pw == null || pw.isEmpty()) return nack(400, "email and password required");
                if (byEmail(email) != null) return nack(406, "E-mail already registered");
                u = newUser(email, pw);
                u.gcmid = str(p, "gcmid");
                return ok("user_key", u.key, "user_name", u.email);
            }
            case "validate_keycofinderuserlogin":
                u = byEmail(str(p, "email"));
                if (u == null || u.password == null || !u.password.equals(str(p, "password")))
                    return nack(406, "Wrong e-mail or password");
                if (p.containsKey("gcmid")) u.gcmid = str(p, "gcmid");
                return ok("user_key", u.key, "user_name", u.email);
            case "update_keycofinderpassword": {
                u = byEmail(str(p, "email"));
                if (u == null) {
                    Map<String, Object> r = nack(406, "Unknown e-mail");
                    r.put("password", "");
                    r.put("user_name", "");
                    return r;
                }
                u.password = newPassword();
                return ok("password", u.password, "user_name", u.email);
            }
            case "register_keycofinderpassword": {
                u = byEmail(str(p, "email"));
                if (u == null) return m("status", "NACK", "statuscode", 406, "errorCode", "406", "errorMessage", "Unknown e-mail");
                u.password = newPassword();
                Map<String, Object> r = mail(m("apptype", "KEYCOFINDER", "user_name", u.email, "sendto", u.email,
                        "subject", "Keyco Finder password", "message", u.password));
                r.putAll(ok());
                return r;
            }
            case "reset_keycofinderpassword": {
                u = byEmail(str(p, "email"));
                String np = str(p, "new_password");
                if (u == null || u.password == null || !u.password.equals(str(p, "old_password")))
                    return nack(406, "Wrong e-mail or password");
                if (np == null || np.isEmpty()) return nack(400, "new_password missing");
                u.password = np;
                return ok();
            }
            case "register_keycofinderdevice":
                if (u == null) return nack(401, "Unknown user");
                if (eui == null) return nack(400, "deveui missing");
                if (t != null && !t.owner.equals(u.key)) return nack(406, "Tracker registered to another user");
                if (t == null) t = newTracker(eui, u.key);
                set(t, "device_name", str(p, "devname"));
                set(t, "device_type", str(p, "devtype"));
                set(t, "latitude", dbl(p, "latitude"));
                set(t, "longitude", dbl(p, "longitude"));
                return ok("device_key", t.info.get("device_key"));
            case "delete_keycofinderdevice":
                if (t == null) return nack(406, "Unknown tracker");
                if (u != null && u.key.equals(t.owner)) {
                    trackers.remove(eui);
                    links.values().removeIf(l -> l.eui.equals(eui));
                } else if (u == null || !unshare(t, u.key)) {
                    return nack(406, "Not the user's tracker");
                }
                return ok();
            case "get_keycofinderuserdevicelist": {
                if (u == null) return nack(401, "Unknown user");
                List<Object> list = new ArrayList<>();
                for (Tracker x : trackers.values()) {
                    if (!member(x, u)) continue;
                    Map<String, Object> e = new LinkedHashMap<>(x.info);
                    e.put("device_owner", x.owner.equals(u.key) ? "PRIMARY" : "SECONDARY");
                    list.add(e);
                }
                return ok("keycofinderdevicelist", list);
            }
            case "update_keycofindernotification":
                p.put("notification_state", p.get("state"));
                // fall through: the same update as a settings PUT holding only notification_state
            case "update_keycofindersettings": {
                if (t == null) return nack(406, "Unknown tracker");
                if (!member(t, u)) return nack(401, "Not the user's tracker");
                set(t, "device_name", str(p, "device_alias"));
                set(t, "out_into_range", str(p, "out_into_range"));
                for (String k : new String[]{"phone_alarm", "device_alarm", "melody_type", "battery"}) set(t, k, num(p, k));
                String ns = str(p, "notification_state");
                if (ns != null) t.info.put("notification_state", ns.equals("1") || ns.equalsIgnoreCase("true"));
                set(t, "version", str(p, "version"));
                set(t, "base64", str(p, "base64"));
                return ok();
            }
            case "update_keycofinderlocationinfo":
            case "update_keycofinderlocationinfo_multiple":
            case "register_keycofinderlostlocationinfo":
            case "register_keycofinderlostlocationinfo_multiple": {
                Double la = dbl(p, "latitude"), lo = dbl(p, "longitude");
                if (la == null || lo == null) return nack(400, "latitude and longitude required");
                boolean crowd = name.startsWith("register");
                String now = format(new Date(), TimeZone.getDefault());
                int n = 0;
                for (String e : euis(p)) {
                    Tracker x = trackers.get(e);
                    if (x == null) continue;
                    x.info.put("latitude", la);
                    x.info.put("longitude", lo);
                    String seen = crowd || str(p, "linkloss_time") == null ? now : str(p, "linkloss_time");
                    x.info.put("linkloss_time", seen);
                    if (crowd) {
                        x.crowd.add(m("device_eui", e, "device_name", x.info.get("device_name"), "latitude", la,
                                "longitude", lo, "report_time", now));
                    } else {
                        x.info.put("active_user", null);
                    }
                    n++;
                }
                return n == 0 ? nack(406, "Unknown tracker") : ok(crowd ? "reported" : "updated", n);
            }
            case "update_keycofinderconnectionstate":
                if (t == null) return nack(406, "Unknown tracker");
                if (!member(t, u)) return nack(401, "Not the user's tracker");
                if ("1".equals(str(p, "connection_state"))) t.info.put("active_user", u.key);
                else if (u.key.equals(t.info.get("active_user"))) t.info.put("active_user", null);
                return ok();
            case "getkeycofindernotification": {
                if (u == null) return nack(401, "Unknown user");
                List<Object> list = new ArrayList<>();
                for (Tracker x : trackers.values()) {
                    if (member(x, u) && (eui == null || x == t)) list.addAll(x.crowd);
                }
                return ok("notificationlist", list);
            }
            case "get_keycofinderactiveuserlist": {
                List<Object> list = new ArrayList<>();
                for (String e : euis(p)) {
                    Tracker x = trackers.get(e);
                    if (x != null) list.add(m("device_eui", e, "active_user", x.info.get("active_user")));
                }
                return ok("activeuserdevicelist", list);
            }
            case "get_keycofinderfirmwareinfo": {
                String type = str(p, "devtype") == null ? "" : str(p, "devtype").toUpperCase(Locale.ROOT);
                if (!type.equals("CARD") && !type.equals("MINI")) return nack(406, "Unknown device type");
                String v = firmwareVersion(type);
                return ok("filename", firmwareName(type, v), "md5", md5(firmware(type, v)), "version", v, "device_type", type);
            }
            case "download_keycofinderfirmware":
                for (String type : new String[]{"CARD", "MINI"}) {
                    String v = firmwareVersion(type);
                    if (type.equalsIgnoreCase(str(p, "devtype")) || firmwareName(type, v).equals(str(p, "filename"))) {
                        p.put("filename", firmwareName(type, v));
                        return firmware(type, v);
                    }
                }
                return nack(406, "Unknown firmware");
            case "generate_keycofindersharelink": {
                if (u == null) return nack(401, "Unknown user");
                if (t == null) return nack(406, "Unknown tracker");
                if (!t.owner.equals(u.key)) return nack(403, "Only the owner can share");
                String email = str(p, "emailid");
                if (email == null || email.isEmpty()) return nack(400, "emailid missing");
                Link l = new Link();
                l.eui = eui;
                l.email = email;
                l.created = System.currentTimeMillis();
                String token = hex(12);
                links.put(token, l);
                return ok("link", baseUrl() + LINK + token);
            }
            case "register_keycofindersharedevice": {
                if (u == null) return nack(401, "Unknown user");
                String link = str(p, "link");
                Link l = link == null ? null : links.get(link.substring(link.lastIndexOf('/') + 1));
                Tracker x = l == null ? null : trackers.get(l.eui);
                if (x == null) return nack(406, "Unknown link");
                if (x.owner.equals(u.key)) return nack(409, "The owner cannot use the own link");
                if (expired(l)) return nack(408, "Link expired");
                l.used = true;
                x.shared.add(u.key);
                return ok("device_eui", l.eui);
            }
            case "get_keycofindersecondaryuserlist": {
                if (t == null) return nack(406, "Unknown tracker");
                if (!member(t, u)) return nack(401, "Not the user's tracker");
                List<Object> list = new ArrayList<>();
                for (String k : t.shared) {
                    User s = users.get(k);
                    list.add(m("user_key", k, "email", s == null ? null : s.email, "active", k.equals(t.info.get("active_user"))));
                }
                return ok("secondaryuserlist", list);
            }
            case "delete_keycofindersharedevice":
                if (t == null) return nack(406, "Unknown tracker");
                if (!unshare(t, str(p, "userkey"))) return nack(406, "Not shared with this user");
                return ok();
            default:
                return nack(404, "Not Found");
        }
    }

    private synchronized Map<String, Object> mail(Map<String, Object> p) {
        String to = str(p, "sendto");
        if (to == null || to.trim().isEmpty()) return m("errorCode", "1", "errorMessage", "No recipient");
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (!e.getKey().equals("message")) b.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        String text = b.append('\n').append(str(p, "message")).append('\n').toString();
        mails.add(text);
        System.out.println("[keyco stub mail]\n" + text);
        File f = new File(mailDir, "mail-" + started + "-" + mails.size() + ".txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return m("errorCode", "2", "errorMessage", "Mail not stored: " + e.getMessage());
        }
        return m("errorCode", "0", "errorMessage", "Mail sent");
    }

    private User byEmail(String email) {
        for (User x : users.values()) if (x.email != null && x.email.equalsIgnoreCase(email)) return x;
        return null;
    }

    private User newUser(String email, String password) {
        User u = new User();
        u.key = hex(8);
        u.email = email;
        u.password = password;
        users.put(u.key, u);
        return u;
    }

    private Tracker newTracker(String eui, String owner) {
        Tracker t = new Tracker();
        t.owner = owner;
        Date now = new Date();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Object[] kv = {"device_key", "DK" + hex(6), "device_eui", eui, "device_name", eui,
                "register_date", format(now, utc), "valid_date", format(new Date(now.getTime() + 365L * 86400000L), utc),
                "device_type", "CARD", "latitude", 0.0, "longitude", 0.0, "out_into_range", "0000000000",
                "phone_alarm", 3, "device_alarm", 10, "melody_type", 1, "notification_state", false, "base64", "",
                "version", "1.0.0", "active_user", null, "linkloss_time", null, "battery", 100};
        t.info.putAll(m(kv));
        trackers.put(eui, t);
        return t;
    }

    private static boolean member(Tracker t, User u) {
        return u != null && (t.owner.equals(u.key) || t.shared.contains(u.key));
    }

    private static boolean unshare(Tracker t, String key) {
        if (!t.shared.remove(key)) return false;
        if (key.equals(t.info.get("active_user"))) t.info.put("active_user", null);
        return true;
    }

    private static boolean expired(Link l) {
        return l.used || System.currentTimeMillis() - l.created > Long.getLong("keyco.share.ttl", 86400L) * 1000L;
    }

    private static String firmwareVersion(String type) {
        return System.getProperty("keyco.firmware.version." + type, System.getProperty("keyco.firmware.version", "1.0.9"));
    }

    private static String firmwareName(String type, String version) {
        return "keyco_" + type.toLowerCase(Locale.ROOT) + "_" + version + ".zip";
    }

    private static byte[] firmware(String type, String version) {
        byte[] head = ("KEYCO " + type + " FIRMWARE " + version + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[head.length + 2048];
        new Random((type + version).hashCode()).nextBytes(b);
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) s.append(chars.charAt(rnd.nextInt(chars.length())));
        return s.toString();
    }

    private static String format(Date d, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(zone);
        return f.format(d);
    }

    private static void set(Tracker t, String key, Object value) {
        if (value != null) t.info.put(key, value);
    }

    /** A scalar parameter as text; null when absent, a JSON null, "null", or not a scalar. */
    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null || v instanceof Collection || v instanceof Map || v.equals("null") ? null : v.toString();
    }

    private static Double dbl(Map<String, Object> p, String key) {
        try {
            return Double.valueOf(str(p, key));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer num(Map<String, Object> p, String key) {
        Double d = dbl(p, key);
        return d == null ? null : d.intValue();
    }

    /** "deveui" as a list, whether it came as a JSON array or a single value. */
    private static List<String> euis(Map<String, Object> p) {
        Object v = p.get("deveui");
        if (!(v instanceof Collection)) return v == null ? Collections.<String>emptyList() : Collections.singletonList(v.toString());
        List<String> l = new ArrayList<>();
        for (Object o : (Collection<?>) v) l.add(String.valueOf(o));
        return l;
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = m("status", "ACK", "statuscode", 200);
        r.putAll(m(kv));
        return r;
    }

    private static Map<String, Object> nack(int code, String message) {
        return m("status", "NACK", "statuscode", code, "message", message);
    }

    private static Map<String, Object> query(String raw) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (raw == null) return r;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            r.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
        return r;
    }

    /** Percent-decoding as UTF-8; '+' stays '+' (the app's Uri.encode writes a space as %20). */
    private static String decode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
