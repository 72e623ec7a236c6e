// Stand-in for the social SDK's web server (and the Amazon FPS billing endpoint): host-side test double, not part of the game.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class SocialServer {
  public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private static final String JSON = "application/json; charset=utf-8";
  private static final String[] TITLES = {"First Socket", "Full Necklace", "Gem Hoarder", "Speed Runner", "Perfect Score"};
  private static HttpServer server;
  private static String baseUrl;

  // ---- state (guarded by SocialServer.class) ----
  private static class User {
    int uid; String cred, nick;
    final Map<String, Integer> scores = new HashMap<>();
    final Set<Integer> unlocked = new HashSet<>();
  }
  private static class Challenge { int from, cid, rid, status; String msg, payload, type; }
  private static final Map<Integer, User> users = new LinkedHashMap<>();
  private static final Map<String, long[]> sessions = new HashMap<>(); // key -> {uid, expiryMillis}
  private static final List<JSONObject> newsfeed = new ArrayList<>();
  private static final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
  private static int nextUid = 1001, nextChallenge = 1;

  private static class Resp {
    final int status; final String type; final byte[] body;
    Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    Resp(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
  }

  public static synchronized String start() {
    if (baseUrl != null) return baseUrl;
    try {
      final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "social-server"); t.setDaemon(true); return t; }));
      s.createContext("/", SocialServer::handle);
      // Start from a daemon thread so the HTTP dispatcher thread inherits daemon status.
      Thread starter = new Thread(s::start, "social-server-start");
      starter.setDaemon(true);
      starter.start();
      starter.join();
      server = s;
      baseUrl = "http://localhost:" + s.getAddress().getPort() + "/";
      System.setProperty("social.baseUrl", baseUrl);
      return baseUrl;
    } catch (Exception e) {
      throw new RuntimeException("SocialServer failed to start", e);
    }
  }

  public static HttpServer server() { return server; }

  public static boolean served(String prefix) {
    synchronized (requests) {
      for (String r : requests) if (r.startsWith(prefix)) return true;
    }
    return false;
  }

  private static void handle(HttpExchange ex) {
    try {
      try (InputStream in = ex.getRequestBody()) { in.readAllBytes(); }
      String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
      String raw = ex.getRequestURI().getRawQuery();
      Map<String, String> q = new HashMap<>();
      StringBuilder decoded = new StringBuilder();
      if (raw != null && !raw.isEmpty()) {
        for (String pair : raw.split("&")) {
          if (pair.isEmpty()) continue;
          int eq = pair.indexOf('=');
          String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
          q.put(k, v);
          decoded.append(decoded.length() == 0 ? "" : "&").append(k).append('=').append(v);
        }
      }
      requests.add(decoded.length() == 0 ? path : path + "?" + decoded);
      Resp r;
      try { r = dispatch(path, q); } catch (Exception e) { r = new Resp(500, "text/plain", String.valueOf(e)); }
      boolean text = r.type.startsWith("text") || r.type.startsWith("application");
      String shown = text ? new String(r.body, StandardCharsets.UTF_8) : "<" + r.body.length + " bytes " + r.type + ">";
      System.out.println("[server] " + ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw) + " -> " + r.status + " "
          + (shown.length() > 200 ? shown.substring(0, 200) : shown));
      ex.getResponseHeaders().set("Content-Type", r.type);
      ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
      if (r.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    } catch (Exception e) {
      System.out.println("[server] error: " + e);
    } finally {
      ex.close();
    }
  }

  private static String decode(String s) {
    try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
  }

  private static synchronized Resp dispatch(String path, Map<String, String> q) throws Exception {
    // Every fps call answers with an InsufficientBalance error, whatever its parameters, so no
    // payment through it ever succeeds here.
    if (path.equals("fps"))
      return new Resp(400, "text/xml", "<Response><Errors><Error><Code>InsufficientBalance</Code></Error></Errors></Response>");
    if (path.equals("fps_saveid") || path.equals("fps_success")) return new Resp(200, "text/plain", "1");
    // Any path ending in .png gets the same generated 16 by 16 single-colour image, and the file
    // name asked for is ignored.
    if (path.endsWith(".png")) return new Resp(200, "image/png", png());
    // Any all-digit record name gets the same quarter-second tone. Any other name gets a 404 with
    // an empty body.
    if (path.startsWith("records/")) {
      String name = path.substring("records/".length());
      return name.matches("\\d+") ? new Resp(200, "audio/wav", wav()) : new Resp(404, "text/plain", new byte[0]);
    }
    String apiKey = q.get("api_key");
    boolean noKey = apiKey == null || apiKey.isEmpty();
    User u = sessionUser(q.get("session_key"));
    switch (path) {
      case "json_login": case "json_updatescore": case "json_postnewsfeed": case "json_award":
        if (noKey || (u == null && !path.equals("json_login"))) return json(arr(arr(-2)));
        return json(sdk(path, q, u));
      case "send_notification": case "achievement_list": case "achievement_load": case "achievement_unlock":
      case "w_send_challenge": case "w_update_challenge_status": case "pay":
        if (noKey) return json(err("missing api_key"));
        if (u == null) return json(err("invalid session"));
        return json(query(path, q, u));
      default:
        // Any other path answers 200 with a page that holds only its escaped path, so an unknown
        // page never fails here.
        String p = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new Resp(200, "text/html", "<html><body><h1>" + p + "</h1></body></html>");
    }
  }

  private static JSONArray sdk(String path, Map<String, String> q, User u) throws Exception {
    switch (path) {
      case "json_login": {
        String cred = q.get("casual");
        User found = null;
        for (User x : users.values()) if (cred != null && x.cred.equals(cred)) found = x;
        if (found == null) {
          found = new User();
          found.uid = nextUid++;
          found.cred = UUID.randomUUID().toString();
          found.nick = "Guest" + found.uid;
          users.put(found.uid, found);
        }
        String key = hex();
        // Each session lasts a fixed hour, and every login issues a new key, even for a credential
        // the server already knows.
        sessions.put(key, new long[] {found.uid, System.currentTimeMillis() + 3600_000L});
        return arr(arr(0, found.uid, key, 3600, found.nick, "", 1, 0, hex(), hex(), hex()), arr(-3, found.cred, 1));
      }
      case "json_updatescore": {
        String name = q.getOrDefault("name", ""), value = q.getOrDefault("value", "");
        if (!md5("SCORE_SIGNATURE_SALT_" + name + "_" + value).equals(q.get("sig"))) return arr();
        int v;
        try { v = Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return arr(); }
        int total = "1".equals(q.get("update")) ? v : u.scores.getOrDefault(name, 0) + v;
        u.scores.put(name, total);
        return arr(arr(4, arr(name, total)));
      }
      case "json_postnewsfeed": {
        String msg = q.getOrDefault("message", "");
        if (msg.isEmpty()) return arr();
        newsfeed.add(new JSONObject().put("uid", u.uid).put("message", msg)
            .put("type", q.getOrDefault("type", "")).put("uri", q.getOrDefault("uri", "")));
        return arr();
      }
      default: // json_award
        return arr(arr(6, "", q.getOrDefault("name", "") + " x" + q.getOrDefault("amount", ""), "", 3000, "bottom", 100));
    }
  }

  private static JSONObject query(String path, Map<String, String> q, User u) throws Exception {
    switch (path) {
      case "send_notification":
        if (!String.valueOf(u.uid).equals(q.get("uid"))) return err("not your uid");
        if (q.getOrDefault("message", "").isEmpty()) return err("empty message");
        return new JSONObject().put("sent", true);
      case "achievement_list": {
        JSONArray list = new JSONArray();
        for (int i = 0; i < TITLES.length; i++) list.put(achievement(101 + i, u));
        return new JSONObject().put("achievements", list);
      }
      case "achievement_load": case "achievement_unlock": {
        // The achievement ids are fixed at 101 to 105, one for each of the five titles. Any other
        // id, or a missing id read as -1, is unknown.
        int id = toInt(q.get("id"));
        if (id < 101 || id >= 101 + TITLES.length) return err("unknown achievement");
        if (path.equals("achievement_load")) return new JSONObject().put("achievement", achievement(id, u));
        return new JSONObject().put("resync", u.unlocked.add(id));
      }
      case "w_send_challenge": {
        int cid = toInt(q.get("cid")), rid = toInt(q.get("rid"));
        if (cid <= 0 || rid <= 0) return err("bad challenge");
        Challenge c = new Challenge();
        c.from = u.uid; c.cid = cid; c.rid = rid;
        c.msg = q.getOrDefault("msg", ""); c.payload = q.getOrDefault("payload", ""); c.type = q.getOrDefault("type", "");
        int id = nextChallenge++;
        challenges.put(id, c);
        return new JSONObject().put("id", id);
      }
      case "w_update_challenge_status": {
        int rid = toInt(q.get("rid"));
        Challenge c = challenges.get(rid);
        if (c == null) return err("unknown challenge");
        c.status = toInt(q.get("status"));
        return new JSONObject().put("id", rid).put("status", c.status);
      }
      default: // pay: billing always answers unpaid
        return err("not enough papayas");
    }
  }

  private static User sessionUser(String key) {
    long[] s = key == null ? null : sessions.get(key);
    if (s == null) return null;
    if (System.currentTimeMillis() >= s[1]) { sessions.remove(key); return null; }
    return users.get((int) s[0]);
  }

  private static JSONObject achievement(int id, User u) throws Exception {
    return new JSONObject().put("id", id).put("title", TITLES[id - 101]).put("unlocked", u.unlocked.contains(id));
  }

  private static int toInt(String s) {
    try { return s == null ? -1 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
  }

  private static JSONArray arr(Object... xs) {
    JSONArray a = new JSONArray();
    for (Object x : xs) a.put(x);
    return a;
  }

  private static JSONObject err(String msg) throws Exception { return new JSONObject().put("error", msg); }

  private static Resp json(Object o) { return new Resp(200, JSON, o.toString()); }

  private static String hex() { return UUID.randomUUID().toString().replace("-", ""); }

  private static String md5(String s) throws Exception {
    byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    return String.format("%032x", new BigInteger(1, d));
  }

  private static byte[] png() throws Exception {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, 0x3366CC);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static byte[] wav() {
    int rate = 8000, samples = rate / 4, data = samples * 2;
    ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
    return b.array();
  }
}
