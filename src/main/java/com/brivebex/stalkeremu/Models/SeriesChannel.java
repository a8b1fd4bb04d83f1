/*
 * Parses series entries from portal JSON into channel objects with extra descriptive fields. By
 * default a name already registered is rejected. A new entry is attached to the series category
 * with the matching id and registered in two static maps, by name and by id. With addAlways the
 * parser returns before any category or map registration, so such entries stay unlisted.
 * useCustomProtocol decides from the protocol field and the stream URL's scheme whether the stream
 * needs special handling.
 */
package com.brivebex.stalkeremu.Models;

import com.brivebex.stalkeremu.StalkerProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesChannel extends Channel {

    String protocol;
    protected String series_id;

    String pubDate = "";

    String director = "";
    String actors = "";
    String elapsed = "";
    String year = "";
    String age = "";
    String rating_mpaa = "";
    String rating_imdb = "";
    /**
     * Starts empty, and stays empty when the JSON has no usable series array.
     */
    List<String> series = new ArrayList<>() ;

    int hasFiles;


    String selectedSerie = "";
    SeriesCateogory cat;

    /**
     * Static and shared by every parse. They are checked for duplicate names and emptied by clear.
     */
    static Map<String, SeriesChannel> vodChannelMap = new HashMap<String, SeriesChannel>();
    static Map<String, SeriesChannel> vodNumberMap = new HashMap<String, SeriesChannel>();

    private static final long serialVersionUID = 2541859336925977873L;

    protected SeriesChannel() {
    }

    public static SeriesChannel fromJSON(final JSONObject jchannel, String host) {
        return fromJSON(jchannel, host, false);
    }

    /**
     * A failure after creation is printed, and the partly filled channel is returned unregistered.
     */
    public static SeriesChannel fromJSON(final JSONObject jchannel, String host, boolean addAlways) {
        SeriesChannel channel = null;
        try {
            channel = new SeriesChannel();

            channel.series_id = jchannel.getString("id");
            final String rawCmd = jchannel.getString("cmd");
            final int spaceIndex = rawCmd.indexOf(" ");
            channel.streamUrl = spaceIndex > 0 ? rawCmd.substring(spaceIndex + 1) : rawCmd;

            channel.categoryNum = jchannel.getString("category_id");
            channel.name = jchannel.getString("name");
            // Without addAlways, a second entry with an already seen name returns null.
            if (!addAlways && SeriesChannel.vodChannelMap.containsKey(channel.name))
                return null;
            channel.description = jchannel.getString("description");
            final String poster = jchannel.getString("screenshot_uri");
            // A relative screenshot path is appended to the scheme and host with no separator, so
            // it must start with "/".
            if (!poster.startsWith("http://") && !poster.startsWith("https://"))
                channel.logoUrl = StalkerProtocol.getPortalScheme() + "://" + host +poster;
            else
                channel.logoUrl = poster;
            // The number repeats the id, so the number map is keyed by series id.
            channel.number = jchannel.getString("id");

            if(jchannel.has("director"))
                channel.director = jchannel.getString("director");
            if(jchannel.has("actors"))
                channel.actors = jchannel.getString("actors");
            if(jchannel.has("age"))
                channel.age = jchannel.getString("age");
            if(jchannel.has("year"))
                channel.year = jchannel.getString("year");
            if(jchannel.has("time"))
                channel.elapsed = jchannel.getString("time");
            if(jchannel.has("rating_imdb"))
                channel.rating_imdb = jchannel.getString("rating_imdb");
            if(jchannel.has("rating_mpaa"))
                channel.rating_mpaa = jchannel.getString("rating_mpaa");

            if(jchannel.has("added"))
                channel.pubDate = jchannel.getString("added");
            if(jchannel.has("has_files"))
                channel.hasFiles = jchannel.getInt("has_files");

            if(jchannel.has("series")) {
                try {
                    List<String > seriesList = new ArrayList<>();
                    JSONArray jsonArray = jchannel.getJSONArray("series");
                    // Reverses the array, so ["1","2","3"] is stored as ["3","2","1"]. A malformed
                    // array leaves the default empty list.
                    for (int i = jsonArray.length()-1; i >= 0; i--) {
                        seriesList.add(jsonArray.getString(i));
                    }
                    channel.series = seriesList;

                } catch (JSONException ignored) {
                }
            }

            final String censored = jchannel.getString("censored");
            if (Integer.parseInt(censored)  == 1) {
                channel.censored = true;
            } else {
                channel.censored = false;
            }
            channel.protocol = jchannel.getString("protocol").trim();

            // Returns before category attachment and map registration, so callers get a channel
            // nothing else can look up.
            if (addAlways)
                return channel;

            // SeriesCateogory.fromJSON must run first. Otherwise the category and its title stay
            // null and the channel joins no list.
            SeriesCateogory category = SeriesCateogory.lookupCategoryByNumber(channel.categoryNum);
            if (category != null) {
                channel.category = category.getTitle();
                channel.cat = category;
                category.addVodChannel(channel);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return channel;
        }
        try {
            SeriesChannel.vodChannelMap.put(channel.name, channel);
        } catch (Exception e) {
            return null;
        }
        try {
            vodNumberMap.put(channel.number, channel);
        } catch (Exception e) {
            // nop
        }
        return channel;
    }

    public boolean useCustomProtocol() {
        if (protocol != null && protocol.equalsIgnoreCase("custom"))
            return true;
        return !(streamUrl.startsWith("http://") || streamUrl.startsWith("https://")) && !streamUrl.startsWith("rtmp://") && !streamUrl.startsWith("rtsp://");
    }

    public String getProtocol() {
        return protocol;
    }

    public static SeriesChannel lookupChannel(final String name) {
        return SeriesChannel.vodChannelMap.get(name);
    }
    public static SeriesChannel lookupChannelByNumber(final String number) {
        return vodNumberMap.get(number);
    }
    public static void clear() {
        SeriesChannel.vodChannelMap.clear();
        vodNumberMap.clear();
    }

    public String getSeries_id() {
        return series_id;
    }

    public String getDirector() {
        return director;
    }

    public String getActors() {
        return actors;
    }

    public String getTime() {
        return elapsed;
    }

    public String getYear() {
        return year;
    }

    public String getAge() {
        return age;
    }

    public String getRatingMpaa() {
        return rating_mpaa;
    }

    public String getRatingImdb() {
        return rating_imdb;
    }

    public List<String> getSeries() {
        return series;
    }

    public void setSelectedSerie(String selectedSerie) {
        this.selectedSerie = selectedSerie;
    }

    public String getSelectedSerie() {
        return selectedSerie;
    }

    public int getHasFiles() {
        return hasFiles;
    }

    public SeriesCateogory getCat() {
        return cat;
    }

    public String getPubDate() {
        return pubDate;
    }
}
