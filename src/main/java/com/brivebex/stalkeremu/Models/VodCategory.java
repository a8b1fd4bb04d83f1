/*
 * Parses VOD categories from JSON, reading the same fields as Category including censored. Each
 * category is registered in its own static title and id maps, separate from Category's. Each
 * instance holds a list of VodChannel objects that callers fill and clear. A search flag marks a
 * category used for search results.
 */
package com.brivebex.stalkeremu.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class VodCategory extends Category {

    boolean searchMovie;

    Vector<VodChannel> vodChannels = new Vector<VodChannel>();
    /**
     * Static and shared. A duplicate uppercased title or id replaces the earlier entry.
     */
    static Map<String, VodCategory> vodCategoryMap = new HashMap<String, VodCategory>();
    static Map<String, VodCategory> vodNumberMap = new HashMap<String, VodCategory>();

    public VodCategory() {
    }

    /**
     * Hides Category.clear and empties only the VOD maps. Instances keep their movie lists.
     */
    public static void clear() {
        vodCategoryMap.clear();
        vodNumberMap.clear();
    }

    /**
     * censored is required here, so an entry without it fails, and null is returned with nothing
     * registered.
     */
    public static VodCategory fromJSON(final JSONObject jcat) {
        VodCategory cat = null;
        try {
            cat = new VodCategory();
            cat.id = jcat.getString("id");
            cat.title = jcat.getString("title");
            cat.title = cat.title.toUpperCase();

            if (jcat.has("alias")) {
                cat.alias = jcat.getString("alias");
            } else {
                cat.alias = cat.title;
            }
            cat.censored = jcat.getInt("censored");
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
     * Leaves the title as given, not uppercased, and registers nothing, so lookupCategory cannot
     * find this category.
     */
    public void setIds(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public Vector<VodChannel> getVodChannels() {
        return vodChannels;
    }

    public void addVodChannel(final VodChannel c) {
        vodChannels.add(c);
    }

    public void addVodChannels(final Vector<VodChannel> cv) {
        vodChannels.addAll(cv);
    }

    /**
     * Empties only this category's list. The movies stay wherever else they are referenced.
     */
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

    public static VodCategory lookupCategory(final String title) {
        return vodCategoryMap.get(title);
    }

    public static VodCategory lookupCategoryByNumber(final String number) {
        return vodNumberMap.get(number);
    }

}
