/*
 * Parses live-TV categories from JSON into objects and keeps every parsed category in two static
 * lookup maps, one keyed by uppercased title and one by id. The maps are shared by all callers:
 * fromJSON fills them, the lookup methods read them and clear empties both. Channel parsing relies
 * on lookupCategoryByNumber, so categories must be parsed before their channels. Each category
 * also holds the channels attached to it and paging counters.
 */
package com.brivebex.stalkeremu.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class Category {
    private static final String TAG = "Category";
    public String id;
    public String title;
    public String alias;
    protected int censored;

    protected int totalItems;
    /**
     * Defaults to 14 until setMaxPageItems replaces it.
     */
    protected int maxPageItems = 14;

    protected Vector<Channel> channels = new Vector<Channel>();
    /**
     * Static, so every caller sees the same entries. A later category with the same title or id
     * replaces the earlier one.
     */
    public static Map<String, Category> categoryMap = new HashMap<String, Category>();
    public static Map<String, Category> numberMap = new HashMap<String, Category>();
    public String getTitle() {
        return title;
    }
    public String getAlias() {
        return alias;
    }
    public void setTitle(final String title) {
        this.title = title;
    }
    public void setAlias(final String alias) {
        this.alias = alias;
    }
    public void setId(final String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public Vector<Channel> getChannels() {
        return channels;
    }
    public void addChannel(final Channel c) {
        channels.add(c);
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(final int totalItems) {
        this.totalItems = totalItems;
    }

    public int getMaxPageItems() {
        return maxPageItems;
    }

    public void setMaxPageItems(final int maxPageItems) {
        this.maxPageItems = maxPageItems;
    }
    /**
     * Clears only the two maps. Category objects other code still holds keep their channel lists.
     */
    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }
    /**
     * Reads id, title and censored as required fields. The title is uppercased, and a missing
     * alias falls back to that uppercased title. Both map entries are written only after every
     * field has parsed, so a failure registers nothing and returns null.
     */
    public static Category fromJSON(final JSONObject jcat) {
        Category cat = null;
        try {
            cat = new Category();
            cat.id = jcat.getString("id");
            cat.title = jcat.getString("title");
            cat.title = cat.title.toUpperCase();
            if (jcat.has("alias")) {
                cat.alias = jcat.getString("alias");
            } else {
                cat.alias = cat.title;
            }
            cat.censored = jcat.getInt("censored");
            categoryMap.put(cat.title, cat);
            numberMap.put(cat.id, cat);
        } catch (Exception e) {
            e.printStackTrace();
            if (cat != null) {
                cat = null;
            }
        }
        return cat;
    }
    /**
     * Keys are uppercased titles, so "Sports" finds nothing when the category was stored as
     * "SPORTS".
     */
    public static Category lookupCategory(final String title) {
        return categoryMap.get(title);
    }
    public static Category lookupCategoryByNumber(final String number) {
        return numberMap.get(number);
    }
    public int getCensored() {
        return censored;
    }
    public void setCensored(final int censored) {
        this.censored = censored;
    }

}
