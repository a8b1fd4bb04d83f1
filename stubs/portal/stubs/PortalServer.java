package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the two servers the app talks to and these machines cannot have: an IPTV middleware
 * portal of the kind MAG set-top boxes use ({@code /stalker_portal/server/load.php}, its streams,
 * logos and posters) and the app maker's web service ({@code /service/...}, {@code /files/...}).
 * Every answer is computed from portal-data.json (read from the
 * classpath beside this class, else from stubs/portal/stubs/ under the working directory) and the
 * request; what the app changes (favourites, parental password, confirmed messages, MAC bindings,
 * usage reports) is kept in memory. Listens on the loopback address only; logs one line a request.
 *
 * Test data: MAC 00:1A:79:00:00:01 is active (parental PIN 1234, favourites 1 and 19, one portal
 * message); 00:1A:79:00:00:02 is expired; any other MAC is unknown (status 2) until it logs in
 * with demo / demo123. Device MAC 00:1A:79:00:00:99 has a forced update; the version check finds
 * one only above the data's latest "1.0" (see setLatestVersion). Genre "Entertainment" has 15
 * channels (2 pages of 14); "For Adults" is censored; channel 18 "Test Card" never streams.
 * Movies: "Action" has 15 (2 pages); 116 is in 3 parts, 117 has seasons (episode "Finale" has no
 * files), 119 has files only.
 * Catalogue apps: Kodi, VLC, VOD Studio. Weather key: "stalkeremu-weather"; loopback is Lisbon.
 */
public class PortalServer {
    static final int PAGE = 14, EPG_PAGE = 10, WEEK_BEFORE = 3, WEEK_AFTER = 3;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
    static final Pattern CHANNEL_CMD = Pattern.compile("/(?:ch|live)/(\\d+)"), MEDIA_CMD = Pattern.compile("/media/(\\w+)\\.mpg");

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> data;
    private final Map<String, Map<String, Object>> genres = new LinkedHashMap<>(), channels = new LinkedHashMap<>(),
            vodCats = new LinkedHashMap<>(), movies = new LinkedHashMap<>(), seriesCats = new LinkedHashMap<>(),
            series = new LinkedHashMap<>(), vodNodes = new HashMap<>(), byMac = new HashMap<>();
    private final Set<String> media = new HashSet<>(), issued = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile String latestVersion, contact;

    public static PortalServer start(int port) {
        try {
            return new PortalServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        PortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("portal: http://localhost:" + s.port() + "/stalker_portal/c/ and service http://localhost:" + s.port() + "/");
    }

    private PortalServer(int port) throws IOException {
        InputStream in = PortalServer.class.getResourceAsStream("portal-data.json");
        data = m(new Json(new String(read(in != null ? in : new FileInputStream("stubs/portal/stubs/portal-data.json")), "UTF-8")).value());
        index();
        latestVersion = s(m(data.get("update")).get("latest"));
        contact = s(data.get("contact"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "portal"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Each request so far: "METHOD path?query mac=<cookie MAC>", plus " body=<form>" for a POST. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** The version the update check treats as the latest ("1.0" in the data, the app's own version). */
    public void setLatestVersion(String version) { latestVersion = version; }

    /** The dealer's message for the contact service (the data's); "" when there is none: an empty answer. */
    public void setContact(String message) { contact = message; }

    private void index() {
        for (Object o : l(data.get("accounts"))) if (!s(m(o).get("mac")).isEmpty()) byMac.put(s(m(o).get("mac")).toUpperCase(), m(o));
        put(genres, "genres"); put(channels, "channels"); put(vodCats, "vod_categories"); put(movies, "movies");
        put(seriesCats, "series_categories"); put(series, "series");
        for (Map<String, Object> mv : movies.values()) {
            String id = s(mv.get("id"));
            media.add(id);
            int sn = 0;
            for (Object so : l(mv.get("seasons"))) {
                String sid = id + (++sn);
                vodNodes.put(sid, m(so));
                int en = 0;
                for (Object eo : l(m(so).get("episodes"))) {
                    String eid = sid + (++en);
                    vodNodes.put(eid, m(eo));
                    for (int f = 1; f <= l(m(eo).get("files")).size(); f++) media.add("file_" + eid + f);
                }
            }
            for (int f = 1; f <= l(mv.get("files")).size(); f++) media.add("file_" + id + f);
        }
        for (Map<String, Object> se : series.values())
            for (int k = 1; k <= l(se.get("seasons")).size(); k++) media.add("season_" + s(se.get("id")) + k);
    }

    private void put(Map<String, Map<String, Object>> to, String key) {
        for (Object o : l(data.get(key))) to.put(s(m(o).get("id")), m(o));
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), raw = x.getRequestURI().getRawQuery();
        Map<String, String> q = form(raw);
        String body = "POST".equals(x.getRequestMethod()) ? new String(read(x.getRequestBody()), "UTF-8") : null;
        if (body != null) q.putAll(form(body));
        String mac = form(String.valueOf(x.getRequestHeaders().getFirst("Cookie")).replaceAll(";\\s*", "&")).get("mac");
        String line = x.getRequestMethod() + " " + path + (raw != null ? "?" + raw : "") + " mac=" + mac + (body != null ? " body=" + body : "");
        requests.add(line);
        Object r;
        synchronized (this) {
            try {
                r = route(x, path, q, mac == null ? "" : mac.toUpperCase());
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = 500;
            }
        }
        int status = r == null ? 404 : r instanceof Integer ? (Integer) r : 200;
        byte[] out;
        String type;
        if (r instanceof byte[]) {
            out = (byte[]) r;
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp2t";
        } else if (r instanceof String) {
            out = ((String) r).getBytes("UTF-8");
            type = "text/plain; charset=UTF-8";
        } else {
            out = json(status == 200 ? r : obj("error", status)).getBytes("UTF-8");
            type = "application/json; charset=UTF-8";
        }
        System.out.println("portal: " + line + " -> " + status + " " + out.length + "b");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        OutputStream os = x.getResponseBody();
        os.write(out);
        os.close();
    }

    /** JSON value (Map/List), String (text), byte[] (file), Integer (error status) or null (404). */
    private Object route(HttpExchange x, String path, Map<String, String> q, String mac) {
        Matcher logo = Pattern.compile(".*/misc/logos/(120|240)/([^/]+)").matcher(path);
        if (path.equals("/stalker_portal/server/load.php")) return portal(x, q, mac);
        if (logo.matches()) {
            for (Map<String, Object> c : channels.values())
                if (s(c.get("logo")).equals(logo.group(2))) return png(num(logo.group(1)) / 4, num(logo.group(1)) / 4, logo.group(2));
            return null;
        }
        if (path.startsWith("/stalker_portal/screenshots/")) {
            String id = path.substring(28).replace(".png", "");
            return movies.containsKey(id) || series.containsKey(id) ? png(40, 60, id) : null;
        }
        if (path.startsWith("/live/") || path.startsWith("/archive/") || path.startsWith("/vod/")) return issued.contains(path) ? stream() : null;
        if (path.startsWith("/service/") || path.startsWith("/files/")) return service(x, path, q);
        return null;
    }

    private Object service(HttpExchange x, String path, Map<String, String> q) {
        String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/files/";
        String rest = dec(path.substring(path.indexOf('/', 1) + 1));
        if (path.equals("/service/notice")) return obj("info", data.get("notice"));
        if (path.equals("/service/ip") || path.equals("/service/ip2")) return x.getRemoteAddress().getAddress().getHostAddress();
        if (path.equals("/service/contact")) return contact.isEmpty() ? "" : obj("msg", contact);
        if (path.equals("/service/userinfo")) return "OK";
        if (path.startsWith("/service/location/")) {
            Map<String, Object> place = place(rest.substring(9));
            return place == null ? null : obj("lat", place.get("lat"), "lon", place.get("lon"));
        }
        if (path.equals("/service/weather")) {
            if (!s(data.get("weather_key")).equals(q.get("APPID"))) return 401;
            double lat, lon;
            try {
                lat = Double.parseDouble(q.get("lat"));
                lon = Double.parseDouble(q.get("lon"));
            } catch (RuntimeException e) {
                return 400;
            }
            Map<String, Object> near = null;
            double best = Double.MAX_VALUE;
            for (Object o : l(data.get("places"))) {
                double d = Math.pow(Double.parseDouble(s(m(o).get("lat"))) - lat, 2) + Math.pow(Double.parseDouble(s(m(o).get("lon"))) - lon, 2);
                if (d < best) { best = d; near = m(o); }
            }
            return obj("weather", near.get("weather"), "location", near.get("city"), "current_temp", near.get("temp"),
                    "image_str", Base64.getEncoder().encodeToString(png(32, 32, s(near.get("icon")))), "image_code", near.get("icon"));
        }
        Map<String, Object> update = m(data.get("update"));
        Object file = obj("file", base + update.get("apk"));
        if (path.startsWith("/service/update/version/")) return older(rest.substring(15), latestVersion) ? file : new ArrayList<>();
        if (path.startsWith("/service/update/mac/")) {
            for (Object mac : l(update.get("macs"))) if (s(mac).equalsIgnoreCase(rest.substring(11))) return file;
            return new ArrayList<>();
        }
        if (path.equals("/service/apps")) {
            List<Object> apps = new ArrayList<>();
            for (Object o : l(data.get("apps"))) {
                String apk = s(m(o).get("apk"));
                apps.add(obj("name", m(o).get("name"), "dirFile", base + apk, "logo", base + apk.replace(".apk", ".png")));
            }
            return apps;
        }
        if (path.startsWith("/files/")) {
            for (Object o : l(data.get("apps"))) if (rest.equals(s(m(o).get("apk")).replace(".apk", ".png"))) return png(48, 48, rest);
            return l(data.get("apks")).contains(rest) ? apk(rest) : null;
        }
        return null;
    }

    private Map<String, Object> place(String ip) {
        String key = ip;
        try {
            InetAddress a = InetAddress.getByName(ip);
            key = a.isLoopbackAddress() ? "loopback" : a.isSiteLocalAddress() ? "site-local" : ip;
        } catch (IOException e) {
            // not an address: looked up as it is
        }
        Object city = m(data.get("ip_places")).get(key);
        for (Object o : l(data.get("places"))) if (s(m(o).get("city")).equals(city)) return m(o);
        return null;
    }

    private Object portal(HttpExchange x, Map<String, String> q, String mac) {
        String call = q.get("type") + "/" + q.get("action");
        if (call.equals("stb/handshake")) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder token = new StringBuilder();
            for (byte v : b) token.append(String.format("%02X", v));
            tokens.put(token.toString(), mac);
            return js(obj("token", token.toString()));
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !mac.equals(tokens.get(auth.substring(7)))) return 403;
        Map<String, Object> acc = byMac.get(mac);
        String now = LocalDateTime.now().format(TIME);
        switch (call) {
            case "stb/get_profile":
                int status = acc == null ? 2 : s(acc.get("end_date")).compareTo(now) < 0 ? 1 : 0;
                return js(obj("id", acc == null ? "" : acc.get("id"), "status", status, "parent_password", acc == null ? "" : acc.get("parent_password"),
                        "end_date", acc == null ? "" : acc.get("end_date"), "phone", acc == null ? "" : acc.get("phone")));
            case "stb/do_auth":
                for (Object o : l(data.get("accounts")))
                    if (!s(m(o).get("login")).isEmpty() && s(m(o).get("login")).equals(q.get("login")) && s(m(o).get("password")).equals(q.get("password"))) {
                        byMac.put(mac, m(o));
                        return js(true);
                    }
                return js(false);
            case "stb/set_parent_password":
                if (acc == null || !s(acc.get("parent_password")).equals(q.get("parent_password")) || !s(q.get("pass")).equals(q.get("repeat_pass"))) return js(false);
                acc.put("parent_password", q.get("pass"));
                return js(true);
            case "watchdog/get_events":
                for (Object o : acc == null ? new ArrayList<>() : l(acc.get("messages")))
                    if (!l(acc.get("confirmed")).contains(s(m(o).get("id"))))
                        return js(obj("data", obj("msgs", 1, "id", m(o).get("id"), "event", "send_msg", "need_confirm", 1, "msg", m(o).get("msg"))));
                return js(obj("data", obj("msgs", 0)));
            case "watchdog/confirm_event":
                if (acc != null) {
                    List<Object> done = new ArrayList<>(l(acc.get("confirmed")));
                    done.add(q.get("event_active_id"));
                    acc.put("confirmed", done);
                }
                return js(true);
            case "stb/log":
            case "itv/set_played":
                return js(true);
            case "itv/get_genres":
                return js(categories(genres));
            case "itv/get_ordered_list":
            case "itv/get_all_fav_channels":
                List<Object> list = new ArrayList<>();
                boolean fav = "1".equals(q.get("fav")), all = q.get("genre") == null || "*".equals(q.get("genre"));
                for (Map<String, Object> c : channels.values())
                    if ((all || s(c.get("genre")).equals(q.get("genre"))) && (!fav || (acc != null && l(acc.get("fav")).contains(c.get("id")))))
                        list.add(channel(c));
                if ("name".equals(q.get("sortby"))) sort(list, "name");
                return js(page(list, fav ? 1 : num(q.get("p")), fav ? Math.max(list.size(), 1) : PAGE, 0));
            case "itv/set_fav":
                if (acc != null) {
                    List<Object> ids = new ArrayList<>();
                    for (String id : s(q.get("fav_ch")).split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
                    acc.put("fav", ids);
                }
                return js(true);
            case "itv/create_link":
                Matcher ch = CHANNEL_CMD.matcher(s(q.get("cmd")));
                if (!ch.find() || !channels.containsKey(ch.group(1))) return js(obj("cmd", "", "error", "nothing_to_play"));
                return js(obj("id", 1000 + num(ch.group(1)), "cmd", "ffmpeg " + live(channels.get(ch.group(1))) + "?token=" + Long.toHexString(random.nextLong())));
            case "itv/get_short_epg":
                List<Object> next = new ArrayList<>();
                long t = System.currentTimeMillis() / 1000;
                int size = q.get("size") == null ? 4 : num(q.get("size"));
                for (Map<String, Object> p : programmes(channels.get(q.get("ch_id"))))
                    if (Long.parseLong(s(p.get("stop_timestamp"))) > t && next.size() < size) next.add(p);
                return js(next);
            case "epg/get_week":
                List<Object> days = new ArrayList<>();
                for (int d = -WEEK_BEFORE; d <= WEEK_AFTER; d++) {
                    LocalDate day = LocalDate.now().plusDays(d);
                    days.add(obj("f_human", day.format(HUMAN), "f_mysql", day.toString(), "today", d == 0 ? 1 : 0));
                }
                return js(days);
            case "epg/get_simple_data_table":
                List<Object> day = new ArrayList<>();
                int p = num(q.get("p")), sel = 0;
                for (Map<String, Object> pr : programmes(channels.get(q.get("ch_id")))) {
                    if (!s(pr.get("time")).startsWith(s(q.get("date")))) continue;
                    if (p == 0 && s(pr.get("time")).compareTo(now) <= 0 && s(pr.get("time_to")).compareTo(now) > 0) {
                        p = day.size() / EPG_PAGE + 1;
                        sel = day.size() % EPG_PAGE + 1;
                    }
                    day.add(pr);
                }
                return js(page(day, p, EPG_PAGE, sel));
            case "tv_archive/create_link":
                Matcher pm = MEDIA_CMD.matcher(s(q.get("cmd")));
                if (pm.find() && pm.group(1).matches("\\d+"))
                    for (Map<String, Object> pr : programmes(channels.get(String.valueOf(num(pm.group(1)) / 100 % 1000))))
                        if (s(pr.get("id")).equals(pm.group(1)) && pr.get("mark_archive").equals(1)) return js(obj("cmd", "ffmpeg " + issue("/archive/" + pm.group(1) + ".ts")));
                return js(obj("cmd", "", "error", "nothing_to_play"));
            case "vod/get_categories":
                return js(categories(vodCats));
            case "series/get_categories":
                return js(categories(seriesCats));
            case "vod/get_ordered_list":
                return js(q.containsKey("movie_id") ? movieFiles(q) : videos(movies, vodCats, q));
            case "series/get_ordered_list":
                if (!q.containsKey("movie_id")) return js(videos(series, seriesCats, q));
                List<Object> seasons = new ArrayList<>();
                Map<String, Object> se = series.get(q.get("movie_id"));
                for (int k = 1; se != null && k <= l(se.get("seasons")).size(); k++) {
                    List<Object> eps = new ArrayList<>();
                    for (int e = 1; e <= num(s(l(se.get("seasons")).get(k - 1))); e++) eps.add(e);
                    String sid = s(se.get("id")) + k;
                    seasons.add(obj("id", sid, "name", "Season " + k, "cmd", "/media/season_" + sid + ".mpg", "video_id", se.get("id"), "series", eps));
                }
                return js(page(seasons, 1, Math.max(seasons.size(), 1), 0));
            case "vod/create_link":
                Matcher mm = MEDIA_CMD.matcher(s(q.get("cmd")));
                if (!mm.find() || !media.contains(mm.group(1))) return js(obj("cmd", "", "error", "nothing_to_play"));
                String part = s(q.get("series")).trim();
                return js(obj("cmd", "ffmpeg " + issue("/vod/" + mm.group(1) + (part.isEmpty() ? "" : "_" + part) + ".mp4")));
            default:
                return null;
        }
    }

    private List<Object> categories(Map<String, Map<String, Object>> cats) {
        List<Object> out = new ArrayList<>();
        out.add(obj("id", "*", "title", "All", "alias", "*", "censored", 0));
        for (Map<String, Object> c : cats.values())
            out.add(obj("id", c.get("id"), "title", c.get("title"), "alias", s(c.get("title")).toLowerCase(), "censored", c.containsKey("censored") ? c.get("censored") : 0));
        return out;
    }

    private Map<String, Object> channel(Map<String, Object> c) {
        String id = s(c.get("id")), playing = "";
        boolean tmp = "1".equals(s(c.get("tmp")));
        long t = System.currentTimeMillis() / 1000;
        for (Map<String, Object> p : programmes(c))
            if (Long.parseLong(s(p.get("start_timestamp"))) <= t && Long.parseLong(s(p.get("stop_timestamp"))) > t) playing = s(p.get("name"));
        List<Object> cmds = new ArrayList<>();
        cmds.add(obj("id", 1000 + num(id)));
        return obj("id", id, "name", c.get("name"), "number", id, "cmd", "ffmpeg " + (tmp ? "http://localhost/ch/" + id + "_" : live(c)),
                "tv_genre_id", c.get("genre"), "use_http_tmp_link", tmp ? "1" : "0", "censored", genres.get(s(c.get("genre"))).containsKey("censored") ? "1" : "0",
                "logo", s(c.get("logo")), "archive", c.containsKey("archive") ? "1" : "0", "tv_archive_duration", c.containsKey("archive") ? s(c.get("archive")) : "0",
                "cur_playing", playing, "cmds", cmds);
    }

    /** The channel's stream URL; an "offline" channel's URL is handed out but never served. */
    private String live(Map<String, Object> c) {
        String path = "/live/" + c.get("id") + ".ts";
        return c.containsKey("offline") ? base() + path : issue(path);
    }

    private String issue(String path) {
        issued.add(path);
        return base() + path;
    }

    private String base() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port();
    }

    /** The channel's daily schedule laid over the days around today; ids are (day % 1000, channel, slot). */
    private List<Map<String, Object>> programmes(Map<String, Object> c) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (c == null) return out;
        List<Object> sched = l(m(data.get("schedules")).get(s(c.get("sched"))));
        ZoneId zone = ZoneId.systemDefault();
        long now = System.currentTimeMillis() / 1000, archive = num(s(c.get("archive"))) * 3600L;
        // Each date repeats the same schedule; a real portal serves the guide it holds for that
        // date.
        for (int d = -WEEK_BEFORE - 1; d <= WEEK_AFTER + 1; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            for (int i = 0; i < sched.size(); i++) {
                List<Object> e = l(sched.get(i));
                LocalDateTime from = day.atTime(LocalTime.parse(s(e.get(0))));
                LocalDateTime to = i + 1 < sched.size() ? day.atTime(LocalTime.parse(s(l(sched.get(i + 1)).get(0))))
                        : day.plusDays(1).atTime(LocalTime.parse(s(l(sched.get(0)).get(0))));
                long start = from.atZone(zone).toEpochSecond(), stop = to.atZone(zone).toEpochSecond();
                String id = String.valueOf(((day.toEpochDay() % 1000) * 1000 + num(s(c.get("id")))) * 100 + i);
                out.add(obj("id", id, "ch_id", c.get("id"), "time", from.format(TIME), "time_to", to.format(TIME), "duration", String.valueOf(stop - start),
                        "name", e.get(1), "descr", e.get(2), "real_id", c.get("id") + "_" + start, "category", genres.get(s(c.get("genre"))).get("title"),
                        "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop), "t_time", from.format(HM), "t_time_to", to.format(HM),
                        "mark_archive", archive > 0 && stop <= now && stop > now - archive ? 1 : 0));
            }
        }
        return out;
    }

    private Map<String, Object> videos(Map<String, Map<String, Object>> items, Map<String, Map<String, Object>> cats, Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        String cat = q.get("category"), search = s(q.get("search")).toLowerCase(), abc = s(q.get("abc")).toLowerCase();
        for (Map<String, Object> v : items.values()) {
            String id = s(v.get("id")), name = s(v.get("name"));
            if (cat != null && !cat.equals("*") && !cat.equals(v.get("cat")) || !name.toLowerCase().contains(search)
                    || !abc.isEmpty() && !abc.equals("*") && !name.toLowerCase().startsWith(abc)) continue;
            Map<String, Object> o = obj("id", id, "name", name, "description", s(v.get("descr")), "cmd", "/media/" + id + ".mpg", "category_id", v.get("cat"),
                    "screenshot_uri", "/stalker_portal/screenshots/" + id + ".png", "censored", cats.get(s(v.get("cat"))).containsKey("censored") ? "1" : "0",
                    "protocol", "", "director", s(v.get("director")), "actors", s(v.get("actors")), "year", s(v.get("year")), "time", s(v.get("time")),
                    "age", s(v.get("age")), "rating_imdb", s(v.get("imdb")), "rating_mpaa", s(v.get("mpaa")), "added", s(v.get("added")),
                    "has_files", v.containsKey("seasons") || v.containsKey("files") ? 1 : 0);
            if (v.containsKey("series")) o.put("series", v.get("series"));
            list.add(o);
        }
        if ("name".equals(q.get("sortby"))) sort(list, "name");
        if ("added".equals(q.get("sortby"))) { sort(list, "added"); Collections.reverse(list); }
        return page(list, num(q.get("p")), PAGE, 0);
    }

    /** A movie's seasons, a season's episodes or an episode's (or season-less movie's) files. */
    private Map<String, Object> movieFiles(Map<String, String> q) {
        String mid = q.get("movie_id"), sid = s(q.get("season_id")), eid = s(q.get("episode_id"));
        Map<String, Object> mv = movies.get(mid);
        List<Object> out = new ArrayList<>();
        if (mv == null) return page(out, 1, 1, 0);
        boolean season = !sid.isEmpty() && !sid.equals("0"), episode = !eid.isEmpty() && !eid.equals("0");
        String owner = episode ? eid : mid;
        if (episode || (!season && !mv.containsKey("seasons"))) {
            List<Object> files = l((episode ? vodNodes.get(eid) : mv).get("files"));
            for (int f = 1; f <= files.size(); f++)
                out.add(obj("id", owner + f, "name", files.get(f - 1), "video_id", mid, "cmd", "/media/file_" + owner + f + ".mpg", "protocol", "custom", "url", "", "is_file", true));
        } else if (season) {
            List<Object> eps = l(vodNodes.get(sid).get("episodes"));
            for (int e = 1; e <= eps.size(); e++)
                out.add(obj("id", sid + e, "name", m(eps.get(e - 1)).get("name"), "video_id", mid, "season_id", sid, "series_number", String.valueOf(e), "is_episode", true));
        } else {
            List<Object> seasons = l(mv.get("seasons"));
            for (int k = 1; k <= seasons.size(); k++) out.add(obj("id", mid + k, "name", m(seasons.get(k - 1)).get("name"), "video_id", mid, "is_season", true));
        }
        return page(out, 1, Math.max(out.size(), 1), 0);
    }

    private static Map<String, Object> page(List<?> items, int p, int size, int selected) {
        p = Math.max(p, 1);
        int from = Math.min((p - 1) * size, items.size()), to = Math.min(from + size, items.size());
        return obj("total_items", items.size(), "max_page_items", size, "selected_item", selected, "cur_page", p, "data", new ArrayList<Object>(items.subList(from, to)));
    }

    private static void sort(List<Object> list, final String key) {
        Collections.sort(list, (a, b) -> s(m(a).get(key)).compareToIgnoreCase(s(m(b).get(key))));
    }

    private static boolean older(String version, String latest) {
        String[] a = version.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    // --- generated bodies ---

    /** A few kilobytes of MPEG-TS sync bytes: the stand-in streams decode to nothing. */
    private static byte[] stream() {
        byte[] b = new byte[188 * 24];
        for (int i = 0; i < b.length; i += 188) b[i] = 0x47;
        return b;
    }

    /** A solid w x h PNG whose colour comes from the seed. */
    static byte[] png(int w, int h, String seed) {
        try {
            int rgb = seed.hashCode() | 0x404040;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int i = 0; i < w; i++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        d.writeInt(body.length);
        d.writeBytes(type);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** A small zip named like the APK; it installs nothing. */
    private static byte[] apk(String name) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(b);
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in package " + name + "\n").getBytes("UTF-8"));
            zip.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // --- small helpers and a minimal JSON reader/writer ---

    private static Map<String, Object> js(Object v) { return obj("js", v); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String s(Object o) { return o == null ? "" : String.valueOf(o); }

    private static int num(String v) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static List<Object> l(Object o) { return o == null ? new ArrayList<Object>() : (List<Object>) o; }

    private static Map<String, String> form(String s) {
        Map<String, String> q = new HashMap<>();
        if (s == null) return q;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<String, Object> e : m(o).entrySet()) {
                b.append(sep);
                write(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            b.append('[');
            for (int i = 0; i < l(o).size(); i++) {
                if (i > 0) b.append(',');
                write(b, l(o).get(i));
            }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }

    /** Reads the data file: objects, arrays, strings, integers, decimals, true/false/null. */
    private static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> o = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return o; }
                do {
                    ws();
                    String k = string();
                    ws();
                    i++; // ':'
                    o.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return o;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return a; }
                do {
                    a.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return a;
            }
            if (c == '"') return string();
            int from = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(from, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                    : t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
            }
            return b.toString();
        }

        void ws() { while (Character.isWhitespace(s.charAt(i))) i++; }
    }
}
