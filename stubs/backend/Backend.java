/*
 * Backend stand-in: answers every call the app makes to its servers (api, splash, update, image
 * and trailer hosts) from data.xml and from state kept in memory. Plain HTTP on 127.0.0.1:80 and
 * HTTPS on 127.0.0.1:443 with the key made at build time; stubs/hosts points the hosts here.
 * Billing (package purchase, TrueMoney, coupon) always refuses.
 *
 * java stubs/backend/Backend.java stubs/backend/data.xml target/backend.jks
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Backend {

    static final String MEDIA = "https://media.service.example/";
    static final String REFUSAL = "Payments are not available";
    static final Set<String> SECRETS = Set.of("password", "oldpassword", "newpassword");

    /** The six settings calls: the setting each one changes and the parameter that carries it. */
    static final Map<String, String[]> SETTING_CALLS = Map.of(
            "settings/tvres/set", new String[]{"tv_default_res", "res"},
            "settings/vodres/set", new String[]{"vod_default_res", "res"},
            "settings/tvserver/set", new String[]{"tv_server", "server"},
            "settings/vodserver/set", new String[]{"vod_server", "server"},
            "settings/preflang/set", new String[]{"vod_default_audio", "lang"},
            "settings/prefsub/set", new String[]{"vod_default_subs", "lang"});

    final Element data;
    final Map<String, Element> users = new HashMap<>();
    final Map<String, String> sessionUser = new HashMap<>();
    final Map<String, String> currentSession = new HashMap<>();
    final Map<String, Map<String, String>> settings = new HashMap<>();
    final Map<String, String> positions = new HashMap<>();
    final Map<String, Boolean> favourites = new HashMap<>();
    final List<String> feedback = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    Backend(String dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        for (Element u : elements(data, "user")) users.put(u.getAttribute("userid"), u);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(args[1]), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", backend::handle);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
    }

    static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    static Element find(Element parent, String tag, String attr, String value) {
        for (Element e : elements(parent, tag)) if (e.getAttribute(attr).equals(value)) return e;
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One reply element with the given children. */
    static String el(String tag, String... kv) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (int i = 0; i < kv.length; i += 2) sb.append("<").append(kv[i]).append(">").append(esc(kv[i + 1])).append("</").append(kv[i]).append(">");
        return sb.append("</").append(tag).append(">").toString();
    }

    /** A data item as a reply element: every attribute becomes a child element. */
    static String item(String tag, Element e, String... extra) {
        List<String> kv = new ArrayList<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            kv.add(attrs.item(i).getNodeName());
            kv.add(attrs.item(i).getNodeValue());
        }
        kv.addAll(List.of(extra));
        return el(tag, kv.toArray(new String[0]));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    void handle(HttpExchange ex) {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "")
                    .replaceAll("(^|/)index\\.php$", "").replaceAll("^api-[ms]/", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Passwords count only from a POSTed form, never from the address
            q.keySet().removeAll(SECRETS);
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] body;
            String type = "text/xml; charset=utf-8";
            synchronized (this) {
                if (host.equals("img.service.example")) {
                    body = image(path);
                    type = "image/png";
                } else if (host.equals("update.service.example") && path.equals("apks/last/app-release.apk")) {
                    body = ("apk of version " + data.getElementsByTagName("app").item(0).getAttributes().getNamedItem("last_version").getNodeValue()).getBytes();
                    type = "application/vnd.android.package-archive";
                } else {
                    String xml = reply(host, path, q);
                    body = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply>" + xml + "</reply>").getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A plain placeholder for each known image: one solid shape, its colour from the path. */
    byte[] image(String path) throws Exception {
        String code = path.replaceAll("^(tv/png|tv/channels_icons|vod/thumbs|vod/bgs|xxx/thumbs|series/thumbs)/", "").replaceAll("(/.*)?\\.(png|jpg)$", "");
        boolean known = path.equals("splash.png") || path.equals("xxx/bgs/default.jpg")
                || find(data, path.startsWith("tv/") ? "channel" : path.startsWith("vod/") ? "movie" : path.startsWith("xxx/") ? "private" : "serie",
                path.startsWith("tv/") ? "channel_code" : path.startsWith("series/") ? "serie_code" : "movie_code", code) != null;
        if (!known) return null;
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    String reply(String host, String path, Map<String, String> q) {
        switch (host) {
            case "splash.service.example": {
                Element s = (Element) data.getElementsByTagName("splash").item(0);
                return el("splashscreen", "splashscreenimg", s.getAttribute("img"), "splashscreenmsg", s.getAttribute("msg"), "splashscreenlevel", s.getAttribute("level"));
            }
            case "update.service.example": {
                Element a = (Element) data.getElementsByTagName("app").item(0);
                return path.equals("versionpub") ? el("app", "last_version", a.getAttribute("last_version"), "changelog", a.getAttribute("changelog")) : null;
            }
            case "backend.example": {
                String id = q.getOrDefault("videoid", "");
                boolean known = find(data, "movie", "movie_youtubeid", id) != null || find(data, "serie", "serie_youtubeid", id) != null;
                return known && !id.equals("na") ? el("result", "url", MEDIA + "trailers/" + id + ".mp4") : el("result");
            }
            case "api.service.example":
                return api(path, q);
            default:
                return null;
        }
    }

    String newSession(String userid) {
        String s = String.format("%032x", new java.math.BigInteger(128, random));
        sessionUser.put(s, userid);
        currentSession.put(userid, s);
        return s;
    }

    Map<String, String> settingsOf(String userid) {
        return settings.computeIfAbsent(userid, k -> new LinkedHashMap<>(Map.of(
                "tv_server", "1", "tv_default_res", "720", "vod_server", "1", "vod_default_res", "720",
                "vod_default_audio", "English", "vod_default_subs", "English")));
    }

    /** The stream of a movie or an episode: the asked resolution, else the user's, else the best. */
    String stream(String kind, String code, String availableRes, String res, String hasMkv, String userid) {
        if (res == null || res.equals("auto") || !availableRes.contains(res)) {
            res = settingsOf(userid).get("vod_default_res");
            if (!availableRes.contains(res)) {
                String[] all = availableRes.split(",");
                res = all[all.length - 1];
            }
        }
        return MEDIA + kind + "/" + code + "_" + res + "p." + ("1".equals(hasMkv) ? "mkv" : "mp4");
    }

    String api(String path, Map<String, String> q) {
        switch (path) {
            case "new/user/login": {
                Element u = users.get(q.getOrDefault("userid", ""));
                if (u == null || !u.getAttribute("password").equals(q.get("password"))) return el("login", "result", "Wrong user id or password");
                return el("login", "result", "ok", "session", newSession(u.getAttribute("userid")));
            }
            case "new/user/resetpass": {
                Element u = users.get(q.getOrDefault("userid", ""));
                boolean ok = u != null && u.getAttribute("contact").equalsIgnoreCase(q.getOrDefault("contact", ""));
                return el("resetpass", "result", ok ? "ok" : "User id and contact do not match");
            }
        }
        String session = q.getOrDefault("user_loggedsession", "");
        String userid = sessionUser.get(session);
        Element user = userid == null ? null : users.get(userid);
        if (path.equals("user/check")) {
            boolean replaced = userid != null && !session.equals(currentSession.get(userid));
            return el("check", "msg", replaced ? "logged|Your account has been signed in on another device" : "");
        }
        // Calls that need no user: the catalogue checks
        if (path.equals("series/get/episodes/check")) {
            Element serie = find(data, "serie", "serie_code", q.getOrDefault("serie_code", ""));
            Element season = serie == null ? null : find(serie, "season", "number", q.getOrDefault("season", ""));
            return el("ep_valid", "ep_result", season != null && find(season, "episode", "ep_number", q.getOrDefault("episode", "")) != null ? "yes" : "no");
        }
        if (path.equals("user/packages/listing")) {
            StringBuilder sb = new StringBuilder();
            for (Element p : elements(data, "package")) sb.append(item("package", p));
            return sb.toString();
        }
        // user/fav/get|set/vod|serie; no user has no favourites
        if (path.startsWith("user/fav/get/") || user != null && path.startsWith("user/fav/set/")) {
            String tag = path.endsWith("/vod") ? "movie" : "serie";
            String key = userid + "/" + path.substring(13) + "/" + q.get(tag.equals("movie") ? "movie_code" : "serie_code");
            if (path.startsWith("user/fav/set/")) favourites.put(key, "add".equals(q.get("mode")));
            return el(tag, "isfav", favourites.getOrDefault(key, false) ? "1" : "0");
        }
        if (user == null) {
            return el("error", "result", "Session not valid");
        }
        Map<String, String> set = settingsOf(userid);
        if (SETTING_CALLS.containsKey(path)) {
            set.put(SETTING_CALLS.get(path)[0], q.get(SETTING_CALLS.get(path)[1]));
            return el("result", "result", "ok");
        }
        switch (path) {
            case "user/clearsession":
            case "user/logout":
                sessionUser.remove(session);
                return el("logout", "result", "ok");
            case "users/points/get":
                return el("user", "money", user.getAttribute("money"));
            case "user/summary":
                return el("packages", "pack_recap", user.getAttribute("pack_recap"));
            case "new/user/history/get": {
                StringBuilder sb = new StringBuilder();
                for (Element h : elements(user, "history")) sb.append(item("item", h));
                return sb.toString();
            }
            case "new/user/changepass":
                if (!user.getAttribute("password").equals(q.get("oldpassword"))) return el("changepass", "result", "wrong old password");
                user.setAttribute("password", q.getOrDefault("newpassword", ""));
                return el("changepass", "result", "ok");
            case "new/user/vipcode/update":
                if (!user.getAttribute("vipcode").equals(q.get("oldcode"))) return el("changevipcode", "result", "wrong old code");
                user.setAttribute("vipcode", q.getOrDefault("newcode", ""));
                return el("changevipcode", "result", "ok");
            case "new/buy/package":
                return el("buypack", "result", REFUSAL);
            case "user/payment/truemoney/submit":
            case "user/payment/coupon/submit":
                return el("udata", "result", REFUSAL);
            case "user/payment/methods": {
                StringBuilder sb = new StringBuilder();
                for (Element p : elements(data, "payment")) sb.append(item("payment", p));
                return sb.toString();
            }
            case "settings":
                return el("result", set.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray(String[]::new));
            case "user/pin":
                return el("userpin", "pinresult", user.getAttribute("vipcode").equals(q.get("pin")) ? "1" : "0");
            case "vod/get/cat":
            case "xxx/get/cat": {
                String kind = path.substring(0, 3);
                StringBuilder sb = new StringBuilder();
                for (Element m : elements(data, kind.equals("vod") ? "movie" : "private"))
                    sb.append(item("movie", m, "lastpos", positions.getOrDefault(userid + "/" + kind + "/" + m.getAttribute("movie_code"), "0")));
                return sb.toString();
            }
            case "vod/play":
            case "vod/playmx":
            case "xxx/play":
            case "xxx/playmx": {
                String kind = path.substring(0, 3);
                Element m = find(data, kind.equals("vod") ? "movie" : "private", "movie_code", q.getOrDefault("movie_code", ""));
                if (m == null) return el("error", "result", "Unknown movie");
                return el("movie", "url", stream(kind, m.getAttribute("movie_code"), m.getAttribute("available_res"), q.get("res"), m.getAttribute("has_mkv"), userid),
                        "lastpos", positions.getOrDefault(userid + "/" + kind + "/" + m.getAttribute("movie_code"), "0"));
            }
            case "vod/listener":
            case "xxx/listener":
                positions.put(userid + "/" + path.substring(0, 3) + "/" + q.get("movie_code"), q.getOrDefault("movie_lastposition", "0"));
                return el("listener", "result", "ok");
            case "series/listener":
                positions.put(userid + "/series/" + q.get("serie_code") + "/" + q.get("serie_season") + "/" + q.get("serie_episode"), q.getOrDefault("episode_lastposition", "0"));
                return el("listener", "result", "ok");
            case "series/get/cat": {
                StringBuilder sb = new StringBuilder();
                for (Element s : elements(data, "serie"))
                    sb.append(item("serie", s, "serie_seasons", String.valueOf(elements(s, "season").size())));
                return sb.toString();
            }
            case "series/get/episodes": {
                Element serie = find(data, "serie", "serie_code", q.getOrDefault("serie_code", ""));
                Element season = serie == null ? null : find(serie, "season", "number", q.getOrDefault("season", ""));
                StringBuilder sb = new StringBuilder();
                if (season != null) for (Element e : elements(season, "episode"))
                    sb.append(item("episode", e, "available_res", serie.getAttribute("available_res")));
                return sb.toString();
            }
            case "series/play":
            case "series/playmx": {
                Element serie = find(data, "serie", "serie_code", q.getOrDefault("serie_code", ""));
                Element season = serie == null ? null : find(serie, "season", "number", q.getOrDefault("serie_season", ""));
                Element ep = season == null ? null : find(season, "episode", "ep_number", q.getOrDefault("serie_episode", ""));
                if (ep == null) return el("error", "result", "Unknown episode");
                String code = serie.getAttribute("serie_code") + "-s" + season.getAttribute("number") + "e" + ep.getAttribute("ep_number");
                return el("movie", "url", stream("series", code, serie.getAttribute("available_res"), q.get("res"), serie.getAttribute("has_mkv"), userid),
                        "lastpos", positions.getOrDefault(userid + "/series/" + q.get("serie_code") + "/" + q.get("serie_season") + "/" + q.get("serie_episode"), "0"));
            }
            case "tv/channels": {
                StringBuilder sb = new StringBuilder();
                for (Element c : elements(data, "channel")) sb.append(item("channel", c));
                return sb.toString();
            }
            case "tv/ch/play": {
                Element c = find(data, "channel", "channel_code", q.getOrDefault("c", ""));
                if (c == null) return el("error", "result", "Unknown channel");
                String code = c.getAttribute("channel_code");
                String url = "1".equals(q.get("rtmp")) ? "rtmp://media.service.example/live/" + code
                        : "1".equals(q.get("rerun")) ? MEDIA + "archive/" + code + "/" + q.get("start_time") + ".m3u8"
                        : MEDIA + "live/" + code + "_" + set.get("tv_default_res") + "p.m3u8";
                return el("channel", "clear_url", url);
            }
            case "tv/epg": {
                Element c = find(data, "channel", "channel_code", q.getOrDefault("c", ""));
                StringBuilder sb = new StringBuilder();
                LocalDate day = LocalDate.now().plusDays(Integer.parseInt(q.getOrDefault("day", "0")));
                if (c != null) for (Element show : elements(c, "show")) {
                    String[] s = show.getTextContent().split(" ", 2);
                    long start = day.atTime(LocalTime.parse(s[0])).atZone(ZoneId.systemDefault()).toEpochSecond();
                    sb.append(el("program", "start_time", String.valueOf(start), "start_time_human", s[0], "title_name_tha", s[1]));
                }
                return sb.length() > 0 ? sb.toString() : el("program", "start_time", "0", "start_time_human", "na", "title_name_tha", "");
            }
            case "sport/matches": {
                StringBuilder sb = new StringBuilder();
                for (Element m : elements(data, "match")) sb.append(item("match", m));
                return sb.toString();
            }
            case "user/feedback": {
                String msg = q.getOrDefault("msg", "").trim();
                if (msg.isEmpty()) return el("feedback", "result", "The message is empty");
                feedback.add(userid + ": " + msg);
                System.out.println("feedback from " + userid + ": " + msg);
                return el("feedback", "result", "ok");
            }
            default:
                return null;
        }
    }
}
