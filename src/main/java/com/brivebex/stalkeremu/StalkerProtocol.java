package com.brivebex.stalkeremu;

import android.content.Context;
import android.util.Log;

import com.brivebex.stalkeremu.Config.Constants;
import com.brivebex.stalkeremu.Models.Category;
import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.Models.ChannelEPG;
import com.brivebex.stalkeremu.Models.DayOfWeek;
import com.brivebex.stalkeremu.Models.SeriesCateogory;
import com.brivebex.stalkeremu.Models.SeriesChannel;
import com.brivebex.stalkeremu.Models.SeriesFile;
import com.brivebex.stalkeremu.Models.VodCategory;
import com.brivebex.stalkeremu.Models.VodChannel;
import com.brivebex.stalkeremu.Models.VodFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal (middleware) protocol: every request is a GET of the loader URL found by
 * WebViewActivity, sent as a MAG set-top box, answered with {"js": ...}.
 */
public class StalkerProtocol {
    static final String TAG = "StalkerProtocol";
    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    static final String X_USER_AGENT = "Model: MAG250; Link: WiFi";
    static final String VERSION = "ImageDescription: 0.2.18-r14-pub-250; PORTAL version: 5.6.1; API Version: JS API version: 328";

    // last error codes besides the HTTP status
    static final int ERROR_ACCOUNT = 1;   // profile status 1: blocked or expired
    static final int ERROR_NETWORK = -1;  // no answer
    static final int ERROR_DATA = -2;     // an answer without the expected data

    /**
     * This stays "" until setAjaxLoader is called. Until then request cannot form a URL and fails
     * with ERROR_NETWORK.
     */
    static String ajaxLoader = "";
    static String parentPassword = "";
    /**
     * It is volatile because requests run on background threads. It holds 0 after a good answer,
     * otherwise an HTTP status or one of the codes above.
     */
    static volatile int lastError;

    public static String getAjaxLoader() {
        return ajaxLoader;
    }

    public static void setAjaxLoader(String loader) {
        // null is stored as "", so startsWith and concatenation never see null.
        ajaxLoader = loader == null ? "" : loader;
    }

    public static String getPortalScheme() {
        return ajaxLoader.startsWith("https://") ? "https" : "http";
    }

    public static int getLastError() {
        return lastError;
    }

    /**
     * The portal's path on its host, e.g. "/stalker_portal" for .../stalker_portal/server/load.php.
     */
    static String getPortalPath() {
        try {
            // For example ".../stalker_portal/server/load.php" gives "/stalker_portal" and
            // "/c/portal.php" gives "/c". An empty path makes substring throw, which gives "".
            String path = new URL(ajaxLoader).getPath();
            if (path.endsWith("/server/load.php"))
                return path.substring(0, path.length() - "/server/load.php".length());
            return path.substring(0, path.lastIndexOf('/'));
        } catch (Exception e) {
            return "";
        }
    }

    static String encode(String value) {
        try {
            // Spaces become %20 instead of '+', so "a b" becomes "a%20b". null encodes as "".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds "k1=v1&k2=v2..." with the values URL-encoded.
     */
    static String query(String... kv) {
        StringBuilder sb = new StringBuilder();
        // A trailing key without a value is dropped, so ("a","1","b") gives "a=1". Keys are not
        // encoded.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(kv[i]).append('=').append(encode(kv[i + 1]));
        }
        return sb.toString();
    }

    /**
     * One portal request; returns the answer object, or null with the last error set.
     */
    static JSONObject request(String mac, String auth, String query) {
        HttpURLConnection con = null;
        try {
            // The loader must carry no query string of its own, because '?' is appended here.
            URL url = new URL(ajaxLoader + "?" + query + "&JsHttpRequest=1-xml");
            con = (HttpURLConnection) url.openConnection();
            // The connect waits at most 10 s and each read at most 15 s. A timeout ends in the
            // catch as ERROR_NETWORK.
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("X-User-Agent", X_USER_AGENT);
            // The MAC travels encoded, so "00:1A:79:01:02:03" is sent as
            // "00%3A1A%3A79%3A01%3A02%3A03".
            con.setRequestProperty("Cookie", "mac=" + encode(mac) + "; stb_lang=en; timezone="
                    + encode(TimeZone.getDefault().getID()));
            if (auth != null && !auth.isEmpty())
                con.setRequestProperty("Authorization", "Bearer " + auth);
            int code = con.getResponseCode();
            // Any status other than 200 becomes the last error and yields null.
            if (code != HttpURLConnection.HTTP_OK) {
                lastError = code;
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null)
                sb.append(line).append('\n');
            in.close();
            // A body that is not a JSON object throws and is reported as ERROR_NETWORK, not
            // ERROR_DATA.
            JSONObject j = new JSONObject(sb.toString());
            lastError = 0;
            return j;
        } catch (Exception e) {
            Log.d(TAG, "request: " + query + " " + e);
            lastError = ERROR_NETWORK;
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    static JSONArray jsArray(JSONObject j) {
        // A null j means request already set the error. Only an answer without a "js" array sets
        // ERROR_DATA. The caller always gets an array, never null.
        JSONArray a = j == null ? null : j.optJSONArray("js");
        if (a == null) {
            if (j != null)
                lastError = ERROR_DATA;
            return new JSONArray();
        }
        return a;
    }

    /**
     * The "data" of a paged answer; the category (if any) takes its total and page size.
     */
    static JSONArray pageData(JSONObject j, Category cat) {
        JSONObject js = j == null ? null : j.optJSONObject("js");
        if (js == null) {
            if (j != null)
                lastError = ERROR_DATA;
            return new JSONArray();
        }
        // A missing total_items sets the total to 0. The page size changes only when it is
        // positive.
        if (cat != null) {
            cat.setTotalItems(js.optInt("total_items"));
            int max = js.optInt("max_page_items");
            if (max > 0)
                cat.setMaxPageItems(max);
        }
        // A "js" object without "data" gives an empty list and leaves lastError at 0.
        JSONArray a = js.optJSONArray("data");
        return a == null ? new JSONArray() : a;
    }

    /**
     * The playable URL of a portal command: the part after "ffmpeg ", "auto " and the like.
     */
    static String bareUrl(String cmd) {
        int i = cmd.indexOf(' ');
        return i > 0 ? cmd.substring(i + 1) : cmd;
    }

    static String hex(String algorithm, String text) {
        try {
            // The digest is written as upper-case hex, two digits per byte: 32 characters for MD5,
            // 64 for SHA-256. An unknown algorithm gives "".
            byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- device and account

    /**
     * The STB serial number: the first 13 upper-case hex digits of the MAC's MD5.
     */
    public static String generateSerial(String urlEncodedMac) {
        String mac = urlEncodedMac;
        try {
            mac = URLDecoder.decode(urlEncodedMac, "UTF-8");
        } catch (Exception e) {
            // keep it as given
        }
        return hex("MD5", mac).substring(0, 13);
    }

    public static String getBearer(String mac, String host) {
        // The handshake is sent without a token, so there is no Authorization header.
        JSONObject j = request(mac, null, query("type", "stb", "action", "handshake", "token", "", "prehash", "0"));
        if (j == null)
            return "";
        JSONObject js = j.optJSONObject("js");
        String token = js == null ? "" : js.optString("token", "");
        // A missing token counts as a data error, and "" is returned.
        if (token.isEmpty())
            lastError = ERROR_DATA;
        return token;
    }

    static JSONObject getProfile(String mac, String auth) {
        // generateSerial decodes what encode produced, so the serial is the MD5 of the plain MAC.
        String sn = generateSerial(encode(mac));
        String deviceId = hex("SHA-256", mac);
        JSONObject j = request(mac, auth, query("type", "stb", "action", "get_profile", "hd", "1",
                "ver", VERSION, "num_banks", "2", "sn", sn, "stb_type", "MAG250", "image_version", "218",
                "video_out", "hdmi", "device_id", deviceId, "device_id2", deviceId,
                "signature", hex("SHA-256", sn + mac), "auth_second_step", "1", "hw_version", "1.7-BD-00",
                "not_valid_token", "0", "api_signature", "262"));
        JSONObject js = j == null ? null : j.optJSONObject("js");
        if (js == null) {
            if (j != null)
                lastError = ERROR_DATA;
            return null;
        }
        // The parental password is replaced only when the profile carries one. Otherwise the
        // previous value stays.
        if (js.has("parent_password")) {
            parentPassword = js.optString("parent_password");
            Constants.parentPassword = parentPassword;
        }
        return js;
    }

    /**
     * Returns the profile status: 0 active, 1 blocked or expired (also an error), 2 login needed,
     * -1 when the portal did not answer.
     */
    public static int getProfiles(String mac, String host, String auth, Context ctx) {
        JSONObject js = getProfile(mac, auth);
        // No answer and a missing status both give -1.
        int status = js == null ? -1 : js.optInt("status", -1);
        Constants.stalkerProtocolStatus = status;
        // Only status 1 sets ERROR_ACCOUNT. For other statuses lastError stays as request left it.
        if (status == 1)
            lastError = ERROR_ACCOUNT;
        return status;
    }

    public static boolean doAuth(String mac, String host, String auth, String user, String pass) {
        JSONObject j = request(mac, auth, query("type", "stb", "action", "do_auth", "login", user,
                "password", pass, "device_id", hex("SHA-256", mac)));
        // Success requires "js" to be true. optBoolean also accepts the string "true".
        return j != null && j.optBoolean("js", false);
    }

    public static String getParentPassword() {
        return parentPassword;
    }

    public static void setParentPassword(String password) {
        parentPassword = password;
    }

    public static void getSettingsInfo(String mac, String host, String auth) {
        // This is called for its side effect: the profile refreshes the stored parental password.
        getProfile(mac, auth);
    }

    /**
     * Returns "true" when the portal changed the password, "error" when it refused, "" on failure.
     */
    public static String sendParentPassInfo(String mac, String host, String auth, String oldPass, String newPass, String repeatPass) {
        JSONObject j = request(mac, auth, query("type", "stb", "action", "set_parent_password",
                "parent_password", oldPass, "pass", newPass, "repeat_pass", repeatPass));
        if (j == null)
            return "";
        // Any answer other than js true, including one without "js", gives "error".
        return j.optBoolean("js", false) ? "true" : "error";
    }

    public static void getWatchDogInfo(String mac, String host, String auth) {
        JSONObject j = request(mac, auth, query("type", "watchdog", "action", "get_events", "init", "0",
                "cur_play_type", "1", "event_active_id", "0"));
        JSONObject js = j == null ? null : j.optJSONObject("js");
        JSONObject data = js == null ? null : js.optJSONObject("data");
        // A message is stored only when msgs > 0 and the text is non-empty. Any other answer,
        // including no answer, clears the stored message.
        if (data != null && data.optInt("msgs") > 0 && !data.optString("msg").isEmpty()) {
            Constants.deviceMessage = data.optString("msg");
            Constants.deviceEventId = data.optString("id");
            Constants.deviceMessageStatus = "1";
        } else {
            Constants.deviceMessage = "";
            Constants.deviceEventId = "";
            Constants.deviceMessageStatus = "0";
        }
    }

    public static void sendWatchDogInfo(String mac, String host, String auth, String eventId) {
        // The answer is ignored, and the stored message is not cleared here.
        request(mac, auth, query("type", "watchdog", "action", "confirm_event", "event_active_id", eventId));
    }

    // ---- live TV

    public static Vector<Category> getGenres(String mac, String host, String auth) {
        Vector<Category> cats = new Vector<Category>();
        JSONArray a = jsArray(request(mac, auth, query("type", "itv", "action", "get_genres")));
        for (int i = 0; i < a.length(); i++) {
            Category c = Category.fromJSON(a.optJSONObject(i));
            // Entries for which fromJSON returns null are skipped.
            if (c != null)
                cats.add(c);
        }
        return cats;
    }

    public static Vector<String> getGenresString(String mac, String host, String auth) {
        Vector<String> titles = new Vector<String>();
        for (Category c : getGenres(mac, host, auth))
            titles.add(c.getTitle());
        return titles;
    }

    static Vector<Channel> parseChannels(JSONArray a, String host, String genre) {
        Vector<Channel> channels = new Vector<Channel>();
        // The path is read once per list, from the current loader.
        String portalPath = getPortalPath();
        for (int i = 0; i < a.length(); i++) {
            Channel ch = Channel.fromJSON(a.optJSONObject(i), host, portalPath, genre);
            // Channel.fromJSON registers a channel by number only once it parsed whole.
            if (ch.channelNumber() != null && Channel.lookupChannelByNumber(ch.channelNumber()) == ch)
                channels.add(ch);
        }
        return channels;
    }

    /**
     * The channels of the portal page "end" (1-based); "start" is the same page counted from 0.
     */
    public static Vector<Channel> getChannelsOfCat(String mac, String host, String auth, Category cat, int start, int end) {
        // The page number sent to the portal is "end".
        JSONObject j = request(mac, auth, query("type", "itv", "action", "get_ordered_list", "genre", cat.getId(),
                "force_ch_link_check", "", "fav", "0", "sortby", "number", "hd", "0", "p", "" + end));
        return parseChannels(pageData(j, cat), host, cat.getTitle());
    }

    public static Vector<Channel> getAllFavChannels(String mac, String host, String auth) {
        JSONObject j = request(mac, auth, query("type", "itv", "action", "get_all_fav_channels", "fav", "1"));
        // These channels get the genre "FAV". No category is passed, so no totals are recorded.
        return parseChannels(pageData(j, null), host, "FAV");
    }

    public static void sendFavChannels(String mac, String host, String auth, String csvIds) {
        // The ids go as one value, such as "3,15,27", which is encoded to "3%2C15%2C27". The
        // answer is ignored.
        request(mac, auth, query("type", "itv", "action", "set_fav", "fav_ch", csvIds));
    }

    public static String createTmpUrl(String mac, String host, String auth, String cmd) {
        return createTmpUrl(mac, host, auth, "itv", cmd, "", "", "0", "0");
    }

    /**
     * A temporary link for the command; the bare URL, or "" with the last error set.
     */
    public static String createTmpUrl(String mac, String host, String auth, String type, String cmd, String series,
                                      String forcedStorage, String disableAd, String download) {
        JSONObject j = request(mac, auth, query("type", type, "action", "create_link", "cmd", cmd, "series", series,
                "forced_storage", forcedStorage, "disable_ad", disableAd, "download", download));
        JSONObject js = j == null ? null : j.optJSONObject("js");
        if (j == null)
            return "";
        // With no answer, "" comes back with request's error. An answer without "cmd" sets
        // ERROR_DATA.
        String link = js == null ? "" : js.optString("cmd", "").trim();
        if (link.isEmpty()) {
            lastError = ERROR_DATA;
            return "";
        }
        return bareUrl(link);
    }

    public static ChannelEPG getShortEpg(String mac, String host, String auth, String chId) {
        JSONObject j = request(mac, auth, query("type", "itv", "action", "get_short_epg", "ch_id", chId, "size", "10"));
        // A parse failure counts as a data error. No answer returns null with request's error.
        try {
            return j == null ? null : ChannelEPG.fromJSON(j);
        } catch (Exception e) {
            lastError = ERROR_DATA;
            return null;
        }
    }

    public static Vector<DayOfWeek> getEpgOfWeek(String mac, String host, String auth, Object ctx) {
        JSONObject j = request(mac, auth, query("type", "epg", "action", "get_week"));
        try {
            return j == null ? null : EPGOfWeekActivity.DayOfWeekFromJSON(j, ctx);
        } catch (Exception e) {
            lastError = ERROR_DATA;
            return null;
        }
    }

    public static ChannelEPG getEpgTable(String mac, String host, String auth, String chId, String date, String page) {
        JSONObject j = request(mac, auth, query("type", "epg", "action", "get_simple_data_table",
                "ch_id", chId, "date", date, "p", page));
        try {
            return j == null ? null : ChannelEPG.fromJSON2(j);
        } catch (Exception e) {
            lastError = ERROR_DATA;
            return null;
        }
    }

    public static void setTvPlayLog(String mac, String host, String auth, Integer chId, Integer linkId) {
        // Two requests are sent: a play log entry, then marking the channel as played. Both
        // answers are ignored, and a null id is sent as the text "null".
        request(mac, auth, query("type", "stb", "action", "log", "real_action", "play", "param", "" + linkId,
                "content_id", "" + chId, "tmp_type", "1"));
        request(mac, auth, query("type", "itv", "action", "set_played", "itv_id", "" + chId));
    }

    public static void setTvStopLog(String mac, String host, String auth) {
        request(mac, auth, query("type", "stb", "action", "log", "real_action", "stop", "param", "",
                "content_id", "0", "tmp_type", "1"));
    }

    // ---- movies

    public static Vector<VodCategory> getVodCategory(String mac, String host, String auth) {
        Vector<VodCategory> cats = new Vector<VodCategory>();
        JSONArray a = jsArray(request(mac, auth, query("type", "vod", "action", "get_categories")));
        for (int i = 0; i < a.length(); i++) {
            VodCategory c = VodCategory.fromJSON(a.optJSONObject(i));
            if (c != null)
                cats.add(c);
        }
        return cats;
    }

    public static Vector<String> getVodCategoryString(String mac, String host, String auth) {
        Vector<String> titles = new Vector<String>();
        for (VodCategory c : getVodCategory(mac, host, auth))
            titles.add(c.getTitle());
        return titles;
    }

    /**
     * One page of movies; "extra" is a search or first-letter filter ("" for none).
     */
    static Vector<VodChannel> getMovies(String mac, String host, String auth, VodCategory cat, int page, String extra) {
        // extra arrives already encoded and starting with '&', for example "&search=a%20b".
        JSONObject j = request(mac, auth, query("type", "vod", "action", "get_ordered_list", "category", cat.getId(),
                "fav", "0", "sortby", "added", "hd", "0", "p", "" + page) + extra);
        JSONArray a = pageData(j, cat);
        Vector<VodChannel> movies = new Vector<VodChannel>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            VodChannel v = VodChannel.fromJSON(o, host);
            // A movie already parsed (e.g. listed in another category) comes back null.
            if (v == null)
                v = VodChannel.lookupChannel(o.optString("name"));
            if (v != null)
                movies.add(v);
        }
        return movies;
    }

    public static Vector<VodChannel> getMoviesOfCat(String mac, String host, String auth, VodCategory cat, int start, int end) {
        // The page number sent to the portal is "end".
        return getMovies(mac, host, auth, cat, end, "");
    }

    /**
     * The text may come with its spaces already written as %20.
     */
    public static Vector<VodChannel> searchVod(String mac, String host, String auth, VodCategory cat, int page, String text) {
        // "star%20wars" becomes "star wars" and is sent as "search=star%20wars", so a space is
        // never encoded twice.
        return getMovies(mac, host, auth, cat, page, "&" + query("search", text.replace("%20", " ")));
    }

    public static Vector<VodChannel> pickVod(String mac, String host, String auth, VodCategory cat, int page, String letter) {
        return getMovies(mac, host, auth, cat, page, "&" + query("abc", letter));
    }

    /**
     * The seasons, episodes or files of a movie with files. The portal lists a node's children in
     * order; the caller appends them to the node from last to first, so they come back reversed.
     */
    public static Vector<VodFile> getVodFiles(String mac, String host, String auth, VodCategory cat, VodChannel ch,
                                              VodFile parent, int page, String seasonId, String episodeId, String separator) {
        JSONObject j = request(mac, auth, query("type", "vod", "action", "get_ordered_list",
                "movie_id", ch.channelNumber(), "season_id", seasonId, "episode_id", episodeId,
                "category", cat == null ? "" : cat.getId(), "fav", "0", "sortby", "added", "hd", "0", "p", "" + page));
        // No category is passed, so file pages update no category's totals.
        JSONArray a = pageData(j, null);
        Vector<VodFile> files = new Vector<VodFile>();
        for (int i = 0; i < a.length(); i++) {
            VodFile f = VodFile.fromJSON(separator, a.optJSONObject(i), parent);
            if (f != null) {
                // Children are inserted at the front, which reverses the portal's order. Top-level
                // entries keep the portal's order.
                if (parent != null)
                    files.add(0, f);
                else
                    files.add(f);
            }
        }
        return files;
    }

    public static String createVodTmpUrl(String mac, String host, String auth, String cmd, String series, String forcedStorage) {
        return createTmpUrl(mac, host, auth, "vod", cmd, series, forcedStorage, "0", "0");
    }

    // ---- series

    public static Vector<SeriesCateogory> getTvSeriesCategory(String mac, String host, String auth) {
        Vector<SeriesCateogory> cats = new Vector<SeriesCateogory>();
        JSONArray a = jsArray(request(mac, auth, query("type", "series", "action", "get_categories")));
        for (int i = 0; i < a.length(); i++) {
            SeriesCateogory c = SeriesCateogory.fromJSON(a.optJSONObject(i));
            if (c != null)
                cats.add(c);
        }
        return cats;
    }

    /**
     * The portal has series when it lists a category besides "All" ("*").
     */
    public static void testTvSeriesCategory(String mac, String host, String auth) {
        boolean has = false;
        // No answer, or only "*", leaves the flag false.
        for (SeriesCateogory c : getTvSeriesCategory(mac, host, auth))
            if (!c.getId().equals("*"))
                has = true;
        // The flag is overwritten on every call, so a failed request clears an earlier true.
        Constants.hasTvSeries = has;
    }

    static Vector<SeriesChannel> getSeries(String mac, String host, String auth, SeriesCateogory cat, int page, String extra) {
        JSONObject j = request(mac, auth, query("type", "series", "action", "get_ordered_list", "category", cat.getId(),
                "fav", "0", "sortby", "added", "hd", "0", "p", "" + page) + extra);
        JSONArray a = pageData(j, cat);
        Vector<SeriesChannel> series = new Vector<SeriesChannel>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            SeriesChannel s = SeriesChannel.fromJSON(o, host);
            if (s == null)
                s = SeriesChannel.lookupChannel(o.optString("name"));
            if (s != null)
                series.add(s);
        }
        return series;
    }

    public static Vector<SeriesChannel> getSeriesOfCat(String mac, String host, String auth, SeriesCateogory cat, int start, int end) {
        return getSeries(mac, host, auth, cat, end, "");
    }

    public static Vector<SeriesChannel> searchTvSeries(String mac, String host, String auth, SeriesCateogory cat, int page, String text) {
        return getSeries(mac, host, auth, cat, page, "&" + query("search", text.replace("%20", " ")));
    }

    /**
     * The seasons of a series, each with its episode numbers.
     */
    public static Vector<SeriesFile> getSeriesFiles(String mac, String host, String auth, SeriesChannel ch) {
        // Only page 1 is requested, so seasons beyond it are not listed.
        JSONObject j = request(mac, auth, query("type", "series", "action", "get_ordered_list",
                "movie_id", ch.getSeries_id(), "season_id", "0", "episode_id", "0", "p", "1"));
        JSONArray a = pageData(j, null);
        Vector<SeriesFile> seasons = new Vector<SeriesFile>();
        for (int i = 0; i < a.length(); i++) {
            SeriesFile f = SeriesFile.fromJSON(a.optJSONObject(i));
            if (f != null)
                seasons.add(f);
        }
        return seasons;
    }
}
