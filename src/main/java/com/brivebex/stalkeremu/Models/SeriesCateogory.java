/*
 * Parses series categories from JSON and registers each in two static maps, by uppercased title
 * and by id. These maps are separate from Category's, so series categories are not found by
 * Category's lookups. Each instance keeps its own list of series, which SeriesChannel.fromJSON
 * appends to. Unlike the live-TV and VOD parsers it does not read a censored field.
 */
package com.brivebex.stalkeremu.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class SeriesCateogory extends Category {

    boolean searchMovie;

    Vector<SeriesChannel> vodChannels = new Vector<SeriesChannel>();
    /**
     * Static and shared. A duplicate title or id replaces the earlier entry.
     */
    static Map<String, SeriesCateogory> vodCategoryMap = new HashMap<String, SeriesCateogory>();
    static Map<String, SeriesCateogory> vodNumberMap = new HashMap<String, SeriesCateogory>();

    public SeriesCateogory() {
    }

    /**
     * Hides Category.clear and empties only the series maps, not Category's or the series lists
     * held by instances.
     */
    public static void clear() {
        vodCategoryMap.clear();
        vodNumberMap.clear();
    }

    /**
     * A missing alias falls back to the uppercased title. Any failure before registration returns
     * null and leaves the maps untouched.
     */
    public static SeriesCateogory fromJSON(final JSONObject jcat) {
        SeriesCateogory cat = null;
        try {
            cat = new SeriesCateogory();
            cat.id = jcat.getString("id");
            cat.title = jcat.getString("title");
            cat.title = cat.title.toUpperCase();

            if (jcat.has("alias")) {
                cat.alias = jcat.getString("alias");
            } else {
                cat.alias = cat.title;
            }
            vodCategoryMap.put(cat.title, cat);
            vodNumberMap.put(cat.id, cat);
        } catch (Exception e) {
            e.printStackTrace();
            if (cat != null) {
                cat = null;
            }
        }
        return cat;
    }

    /**
     * Stores the title as given, without the uppercasing fromJSON applies. A category set up here
     * is not registered in either map.
     */
    public void setIds(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public Vector<SeriesChannel> getVodChannels() {
        return vodChannels;
    }

    public void addVodChannel(final SeriesChannel c) {
        vodChannels.add(c);
    }

    public void addVodChannels(final Vector<SeriesChannel> cv) {
        vodChannels.addAll(cv);
    }

    public void clearVodChannels() {
        if (vodChannels != null) {
            vodChannels.clear();
        }
    }

    public boolean isSearch() {
        return searchMovie;
    }

    public void setSearch(final boolean searchMovie) {
        this.searchMovie = searchMovie;
    }

    /**
     * Keys are the uppercased titles stored by fromJSON.
     */
    public static SeriesCateogory lookupCategory(final String title) {
        return vodCategoryMap.get(title);
    }

    public static SeriesCateogory lookupCategoryByNumber(final String number) {
        return vodNumberMap.get(number);
    }

}
