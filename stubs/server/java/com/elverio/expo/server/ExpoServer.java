// Stand-in for the app's backend server, which can't be had. Written from the app's callers
// (data/api/ExpoApi.java and the beans in data/bean); state lives in memory only.
package com.elverio.expo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server answering the 22 routes of ExpoApi with the JSON shapes of the app's beans,
 * and serving the images, article pages, uploads and the APK its replies point at.
 */
public class ExpoServer {

    static final int CODE_OK = 0, CODE_FAILED = 1, CODE_NOT_FOUND = 2, CODE_NO_AUTH = 3;
    static final int PAGE_SIZE = 10;

    /** What a reply must carry even when it fails: Data of the right type, or List and paging. */
    enum Shape { PLAIN, BOOL, INT, STRING, LIST }

    // ---- seed and state (field names match seed.json and the app's beans) ----

    static class Classify { int Id; String Name = ""; }

    static class Article {
        int Id, ClassifyId, Flags;
        String Title = "", PublicTime = "", Pic = "", DetailPic = "", Content = "";
    }

    static class Letter {
        int Id, ReadStatus, ReceiveUserId, SendUserId;
        String Title = "", LetterContent = "", PushTime = "";
    }

    static class Seed {
        List<Classify> HomeClassify = new ArrayList<>(), ActivityClassify = new ArrayList<>();
        List<Article> Articles = new ArrayList<>();
        List<Letter> Letters = new ArrayList<>();
        JsonObject Version = new JsonObject(), PushInfo = new JsonObject();
    }

    static class User {
        int id;
        String email, pwd, realName = "", headImg = "";
        final Set<Integer> collects = new LinkedHashSet<>();
        final List<Letter> letters = new ArrayList<>();
    }

    static class Upload { final byte[] bytes; final String type; Upload(byte[] b, String t) { bytes = b; type = t; } }

    /** One API request: merged query/form parameters (case-insensitive names), files, caller. */
    static class Req {
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, byte[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String token, newToken;
        User user;
        Shape shape;

        String get(String name) { String v = params.get(name); return v == null ? "" : v; }
    }

    interface Handler { JsonObject handle(Req r); }

    static class Route {
        final Shape shape; final boolean auth; final Handler handler;
        Route(Shape s, boolean a, Handler h) { shape = s; auth = a; handler = h; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Seed seed;
    private final Map<Integer, Article> articles = new LinkedHashMap<>();
    private final Map<String, Color> imageColors = new HashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final List<String> exceptions = new ArrayList<>();
    private int nextUserId = 1, nextLetterId = 1, nextUpload = 1;
    private long versionNum;
    private HttpServer http;
    private ExecutorService executor;

    ExpoServer() {
        try (InputStream in = ExpoServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found beside ExpoServer on the classpath");
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        int i = 0;
        for (Article a : seed.Articles) {
            articles.put(a.Id, a);
            float hue = (i++ * 0.618034f) % 1f;
            if (!nz(a.Pic).isEmpty()) imageColors.put(a.Pic, Color.getHSBColor(hue, 0.55f, 0.95f));
            if (!nz(a.DetailPic).isEmpty()) imageColors.putIfAbsent(a.DetailPic, Color.getHSBColor(hue, 0.7f, 0.6f));
        }
        versionNum = seed.Version.has("VersionNum") ? seed.Version.get("VersionNum").getAsLong() : 0;

        route("api/Account/Login", Shape.PLAIN, false, this::login);
        route("api/Account/Register", Shape.PLAIN, false, this::register);
        route("api/Account/RetrievePassword", Shape.PLAIN, false, this::retrievePassword);
        route("api/Account/CheckCode", Shape.PLAIN, false, this::checkCode);
        route("api/Account/ResetPwd", Shape.PLAIN, false, this::resetPwd);
        route("api/Member/Logout", Shape.PLAIN, true, this::logout);
        route("api/Member/GetUserInfo", Shape.PLAIN, true, this::getUserInfo);
        route("api/Member/UserInfoEdit", Shape.PLAIN, true, this::userInfoEdit);
        route("api/Member/ModifyPwd", Shape.PLAIN, true, this::modifyPwd);
        route("api/Member/UploadHeadImg", Shape.STRING, true, this::uploadHeadImg);
        route("api/Member/Collect", Shape.BOOL, true, this::collect);
        route("api/Member/GetCollectList", Shape.LIST, true, this::getCollectList);
        route("api/Member/GetMyLetters", Shape.LIST, true, this::getMyLetters);
        route("api/Member/ReadLetter", Shape.PLAIN, true, this::readLetter);
        route("api/Member/GetUnReadLetterCount", Shape.INT, true, this::getUnReadLetterCount);
        route("api/Member/GetPushInfo", Shape.PLAIN, true, this::getPushInfo);
        route("api/Article/GetHomeClassifyList", Shape.LIST, false, r -> classifyList(seed.HomeClassify));
        route("api/Article/GetActivityClassifyList", Shape.LIST, false, r -> classifyList(seed.ActivityClassify));
        route("api/Article/GetArticle", Shape.LIST, false, this::getArticle);
        route("api/Article/HasCollect", Shape.BOOL, true, this::hasCollect);
        route("api/Utility/GetVersionInfo", Shape.PLAIN, false, this::getVersionInfo);
        route("api/Utility/PostException", Shape.PLAIN, false, this::postException);
    }

    private void route(String path, Shape shape, boolean auth, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), new Route(shape, auth, h));
    }

    // ---- public API ----

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ExpoServer start(int port) throws IOException {
        ExpoServer s = new ExpoServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::serve);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The stand-in's mailbox: the last password-reset code "mailed" to this address, or null. */
    public synchronized String mailedCode(String email) { return mailbox.get(key(email)); }

    /** Sets the VersionNum GetVersionInfo offers, so a test can announce a newer version. */
    public synchronized void setVersionNum(int versionNum) { this.versionNum = versionNum; }

    /** Mails the account one more unread letter, so a test can fill a second page of letters. */
    public synchronized void sendLetter(String email, String title) {
        User u = usersByEmail.get(key(email));
        Letter l = new Letter();
        l.Id = nextLetterId++;
        l.Title = title;
        l.ReceiveUserId = u.id;
        u.letters.add(l);
    }

    /** Messages received through PostException, oldest first. */
    public synchronized List<String> exceptions() { return new ArrayList<>(exceptions); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].isBlank() ? Integer.parseInt(args[0].trim()) : 8080;
        ExpoServer s = start(port);
        System.out.println("Expo stand-in server at " + s.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Route route = routes.get(path.toLowerCase(Locale.ROOT));
            if (route != null) {
                api(ex, route);
            } else if (!path.toLowerCase(Locale.ROOT).startsWith("api/")
                    && ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
                file(ex, path);
            } else {
                send(ex, 404, "application/json; charset=utf-8", json(reply(Shape.PLAIN, CODE_NOT_FOUND, "No such route: /" + path)), null);
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Route route) throws IOException {
        Req r = new Req();
        r.shape = route.shape;
        r.token = nz(ex.getRequestHeaders().getFirst("ck_m")).trim();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = nz(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, type, r);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.params);
        }
        JsonObject out;
        synchronized (this) {
            r.user = r.token.isEmpty() ? null : sessions.get(r.token);
            try {
                if (route.auth && r.user == null) {
                    out = reply(route.shape, CODE_NO_AUTH, "Please log in first");
                } else {
                    out = route.handler.handle(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = reply(route.shape, CODE_FAILED, "Server error: " + e);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", json(out), r.newToken);
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Matcher page = Pattern.compile("page/article/(\\d+)\\.html").matcher(path);
        Color color;
        synchronized (this) { color = imageColors.get(path); }
        if (color != null) {
            send(ex, 200, "image/png", imageCache.computeIfAbsent(path, p -> png(p, color)), null);
        } else if (uploads.containsKey(path)) {
            Upload u = uploads.get(path);
            send(ex, 200, u.type, u.bytes, null);
        } else if (page.matches() && articles.containsKey(Integer.parseInt(page.group(1)))) {
            send(ex, 200, "text/html; charset=utf-8", articlePage(articles.get(Integer.parseInt(page.group(1)))), null);
        } else if (path.equals(seed.Version.get("DownUrl").getAsString())) {
            byte[] apk = new byte[1024];
            byte[] text = "Stand-in APK file; not installable.\n".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < apk.length; i++) apk[i] = text[i % text.length];
            send(ex, 200, "application/vnd.android.package-archive", apk, null);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("Not found: /" + path).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String token) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (token != null) ex.getResponseHeaders().set("ck_m", token);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private byte[] json(JsonObject o) { return gson.toJson(o).getBytes(StandardCharsets.UTF_8); }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body; parts with a filename go to files, others to params. */
    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd + 4 <= end) {
                String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
                Matcher name = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.MULTILINE).matcher(headers);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) r.files.put(name.group(1), content);
                    else r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- reply builders ----

    static JsonObject reply(Shape shape, int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("CacheTimeOut", 0);
        o.addProperty("Msg", msg);
        switch (shape) {
            case BOOL: o.addProperty("Data", false); break;
            case INT: o.addProperty("Data", 0); break;
            case STRING: o.addProperty("Data", ""); break;
            case LIST: page(o, new ArrayList<>(), 1); break;
            default: break;
        }
        return o;
    }

    static JsonObject ok(String msg) { return reply(Shape.PLAIN, CODE_OK, msg); }

    static JsonObject fail(Req r, String msg) { return reply(r.shape, CODE_FAILED, msg); }

    /** Fills the paging ints and the List with page pageIndex (1-based) of all. */
    static JsonObject page(JsonObject o, List<JsonObject> all, int pageIndex) {
        int from = (pageIndex - 1) * PAGE_SIZE;
        JsonArray list = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, all.size()); i++) list.add(all.get(i));
        o.addProperty("CurrentPageIndex", pageIndex);
        o.addProperty("PageSize", PAGE_SIZE);
        o.addProperty("TotalItemCount", all.size());
        o.addProperty("TotalPageCount", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        o.add("List", list);
        return o;
    }

    private String abs(String path) {
        path = nz(path);
        return path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl() + path;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", u.id);
        o.addProperty("RealName", u.realName);
        o.addProperty("Email", u.email);
        o.addProperty("HeadImg", abs(u.headImg));
        return o;
    }

    private JsonObject userReply(User u, String msg) {
        JsonObject o = ok(msg);
        userJson(u).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.add("Data", userJson(u));
        return o;
    }

    private JsonObject articleJson(Article a, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", a.Id);
        o.addProperty("Title", a.Title);
        o.addProperty("ClassifyName", classifyName(a.ClassifyId));
        o.addProperty("PublicTime", a.PublicTime);
        o.addProperty("Pic", abs(a.Pic));
        o.addProperty("DetailPic", abs(a.DetailPic));
        o.addProperty("Url", "article/" + a.Id + ".html");
        o.addProperty("ShareUrl", "share/" + a.Id + ".html");
        o.addProperty("SourceLink", baseUrl() + "page/article/" + a.Id + ".html");
        o.addProperty("Target", 1);
        o.addProperty("Flags", a.Flags);
        o.addProperty("HasCollect", u != null && u.collects.contains(a.Id));
        return o;
    }

    private String classifyName(int id) {
        for (Classify c : seed.HomeClassify) if (c.Id == id) return c.Name;
        for (Classify c : seed.ActivityClassify) if (c.Id == id) return c.Name;
        return "";
    }

    // ---- Account ----

    private JsonObject register(Req r) {
        String email = r.get("Email").trim(), pwd = r.get("Pwd");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return fail(r, "Please enter a valid e-mail address");
        if (pwd.isEmpty()) return fail(r, "Please enter a password");
        if (usersByEmail.containsKey(key(email))) return fail(r, "This e-mail address is already registered");
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.pwd = pwd;
        for (Letter s : seed.Letters) {
            Letter l = new Letter();
            l.Id = nextLetterId++;
            l.Title = s.Title;
            l.LetterContent = s.LetterContent;
            l.PushTime = s.PushTime;
            l.SendUserId = s.SendUserId;
            l.ReceiveUserId = u.id;
            l.ReadStatus = 0;
            u.letters.add(l);
        }
        usersByEmail.put(key(email), u);
        r.newToken = newSession(u);
        return userReply(u, "Registration successful");
    }

    private JsonObject login(Req r) {
        User u = usersByEmail.get(key(r.get("Email")));
        if (u == null) return fail(r, "No account is registered with this e-mail address");
        if (!u.pwd.equals(r.get("Pwd"))) return fail(r, "Wrong password");
        r.newToken = newSession(u);
        return userReply(u, "Login successful");
    }

    private String newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        return token;
    }

    private JsonObject retrievePassword(Req r) {
        String email = r.get("Email").trim();
        if (!usersByEmail.containsKey(key(email))) return fail(r, "No account is registered with this e-mail address");
        String code = String.format("%06d", random.nextInt(1_000_000));
        resetCodes.put(key(email), code);
        mailbox.put(key(email), code);
        System.out.println("[expo-stub mail] To: " + email + " - your password reset code is " + code);
        return ok("A verification code has been sent to " + email);
    }

    private boolean validCode(Req r) {
        String code = resetCodes.get(key(r.get("Email")));
        return code != null && code.equals(r.get("Code").trim());
    }

    private JsonObject checkCode(Req r) {
        return validCode(r) ? ok("The code is correct") : fail(r, "The verification code is wrong or has expired");
    }

    private JsonObject resetPwd(Req r) {
        if (!validCode(r)) return fail(r, "The verification code is wrong or has expired");
        if (r.get("NewPwd").isEmpty()) return fail(r, "Please enter a new password");
        if (!r.get("NewPwd").equals(r.get("ConfirmPwd"))) return fail(r, "The two passwords do not match");
        usersByEmail.get(key(r.get("Email"))).pwd = r.get("NewPwd");
        resetCodes.remove(key(r.get("Email")));
        return ok("Your password has been reset");
    }

    // ---- Member ----

    private JsonObject logout(Req r) {
        sessions.remove(r.token);
        return ok("You have logged out");
    }

    private JsonObject getUserInfo(Req r) {
        JsonObject o = ok("");
        userJson(r.user).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private JsonObject userInfoEdit(Req r) {
        String name = r.get("RealName").trim();
        if (name.isEmpty()) return fail(r, "The name must not be empty");
        r.user.realName = name;
        return ok("Saved");
    }

    private JsonObject modifyPwd(Req r) {
        if (!r.user.pwd.equals(r.get("OldPwd"))) return fail(r, "The current password is wrong");
        if (r.get("NewPwd").isEmpty()) return fail(r, "Please enter a new password");
        if (!r.get("NewPwd").equals(r.get("ConfirmPwd"))) return fail(r, "The two new passwords do not match");
        r.user.pwd = r.get("NewPwd");
        return ok("Your password has been changed");
    }

    private JsonObject uploadHeadImg(Req r) {
        byte[] b = r.files.get("picture");
        if (b == null || b.length == 0) return fail(r, "No picture was uploaded");
        String ext, type;
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) { ext = "jpg"; type = "image/jpeg"; }
        else if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') { ext = "png"; type = "image/png"; }
        else if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') { ext = "gif"; type = "image/gif"; }
        else { ext = "bin"; type = "application/octet-stream"; }
        String path = "upload/head/" + r.user.id + "-" + nextUpload++ + "." + ext;
        uploads.put(path, new Upload(b, type));
        r.user.headImg = path;
        JsonObject o = ok("Your head image has been updated");
        o.addProperty("Data", abs(path));
        return o;
    }

    private JsonObject collect(Req r) {
        Article a = findArticle(r);
        if (a == null) return reply(r.shape, CODE_NOT_FOUND, "No such article");
        boolean now = !r.user.collects.remove(a.Id);
        if (now) r.user.collects.add(a.Id);
        JsonObject o = ok(now ? "Added to your collection" : "Removed from your collection");
        o.addProperty("Data", now);
        return o;
    }

    private JsonObject hasCollect(Req r) {
        Article a = findArticle(r);
        if (a == null) return reply(r.shape, CODE_NOT_FOUND, "No such article");
        JsonObject o = ok("");
        o.addProperty("Data", r.user.collects.contains(a.Id));
        return o;
    }

    private Article findArticle(Req r) {
        try {
            return articles.get(Integer.parseInt(r.get("id").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject getCollectList(Req r) {
        List<Integer> ids = new ArrayList<>(r.user.collects);
        List<JsonObject> all = new ArrayList<>();
        for (int i = ids.size() - 1; i >= 0; i--) all.add(articleJson(articles.get(ids.get(i)), r.user));
        return page(ok(""), all, pageIndex(r));
    }

    private JsonObject getMyLetters(Req r) {
        List<JsonObject> all = new ArrayList<>();
        for (Letter l : r.user.letters) all.add(gson.toJsonTree(l).getAsJsonObject());
        return page(ok(""), all, pageIndex(r));
    }

    private JsonObject readLetter(Req r) {
        for (Letter l : r.user.letters) {
            if (String.valueOf(l.Id).equals(r.get("Id").trim())) {
                boolean was = l.ReadStatus == 1;
                l.ReadStatus = 1;
                return ok(was ? "The letter was already read" : "The letter is marked as read");
            }
        }
        return reply(r.shape, CODE_NOT_FOUND, "No such letter");
    }

    private JsonObject getUnReadLetterCount(Req r) {
        JsonObject o = ok("");
        o.addProperty("Data", (int) r.user.letters.stream().filter(l -> l.ReadStatus == 0).count());
        return o;
    }

    private JsonObject getPushInfo(Req r) {
        JsonObject o = ok("");
        seed.PushInfo.entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
        return o;
    }

    // ---- Article ----

    private JsonObject classifyList(List<Classify> list) {
        JsonObject o = ok("");
        o.add("List", gson.toJsonTree(list));
        return o;
    }

    private JsonObject getArticle(Req r) {
        long classifyId;
        try {
            classifyId = Long.parseLong(r.get("classifyId").trim());
        } catch (NumberFormatException e) {
            return fail(r, "classifyId is missing or not a number");
        }
        List<Classify> known = new ArrayList<>(seed.HomeClassify);
        known.addAll(seed.ActivityClassify);
        if (known.stream().noneMatch(c -> c.Id == classifyId)) {
            return page(reply(Shape.PLAIN, CODE_NOT_FOUND, "No such classify"), new ArrayList<>(), pageIndex(r));
        }
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) if (a.ClassifyId == classifyId) list.add(a);
        // "Top" articles first, then newest first.
        list.sort(Comparator.comparing((Article a) -> a.Flags != 2)
                .thenComparing((Article a) -> a.PublicTime, Comparator.reverseOrder()));
        List<JsonObject> all = new ArrayList<>();
        for (Article a : list) all.add(articleJson(a, r.user));
        return page(ok(""), all, pageIndex(r));
    }

    private static int pageIndex(Req r) {
        try {
            return Math.max(1, Integer.parseInt(r.get("pageIndex").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ---- Utility ----

    private JsonObject getVersionInfo(Req r) {
        JsonObject o = ok("");
        seed.Version.entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
        o.addProperty("DownUrl", abs(seed.Version.get("DownUrl").getAsString()));
        o.addProperty("VersionNum", versionNum);
        return o;
    }

    private JsonObject postException(Req r) {
        String msg = r.get("Msg");
        exceptions.add(msg);
        System.out.println("[expo-stub exception] " + msg);
        return ok("The report has been received");
    }

    // ---- served content ----

    private static byte[] png(String path, Color color) {
        boolean detail = path.contains("detail");
        BufferedImage img = new BufferedImage(detail ? 480 : 240, detail ? 270 : 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private byte[] articlePage(Article a) {
        String img = nz(a.DetailPic).isEmpty() ? nz(a.Pic) : a.DetailPic;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(a.Title) + "</title></head><body>"
                + "<h1>" + esc(a.Title) + "</h1><p>" + esc(classifyName(a.ClassifyId)) + " &middot; " + esc(a.PublicTime) + "</p>"
                + (img.isEmpty() ? "" : "<img src=\"" + esc(abs(img)) + "\" alt=\"\">")
                + "<p>" + esc(a.Content) + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String key(String email) { return nz(email).trim().toLowerCase(Locale.ROOT); }
}
