/*
 * Parses one episode or file entry of a series from JSON. Every field is optional: a missing key
 * leaves the field at its default. The series list is stored in reverse of its JSON order. An
 * unexpected error yields null.
 */
package com.brivebex.stalkeremu.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesFile {

    public String name;
    public String series_id;
    public String cmd;
    public String id;

    /**
     * Starts empty and is replaced only when a series array parses fully.
     */
    public List<String> series = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns an object even for empty JSON, with every string field null.
     */
    public static SeriesFile fromJSON(final JSONObject jchannel) {
        try {
            SeriesFile serie = new SeriesFile();
            if(jchannel.has("name"))
                serie.name = jchannel.getString("name");
            if(jchannel.has("id"))
                serie.id = jchannel.getString("id");
            if(jchannel.has("cmd"))
                serie.cmd = jchannel.getString("cmd");

            if(jchannel.has("series")) {
                try {
                    List<String > seriesList = new ArrayList<>();
                    JSONArray jsonArray = jchannel.getJSONArray("series");
                    // Stored last to first, so ["1","2"] becomes ["2","1"]. A bad element keeps
                    // the empty default.
                    for (int i = jsonArray.length()-1; i >= 0; i--) {
                        seriesList.add(jsonArray.getString(i));
                    }
                    serie.series = seriesList;

                } catch (JSONException ignored) {
                }
            }
            return serie;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



}
