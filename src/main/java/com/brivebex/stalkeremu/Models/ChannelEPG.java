/*
 * Parses a channel's program guide from portal JSON into a list of Program records. fromJSON reads
 * a plain array under "js". fromJSON2 reads a paged object under "js" that carries page counters
 * and the records in "data". Both feed each record through addProgramFromJSON and skip any record
 * that fails. Creation time is stamped when the guide object is built.
 */
package com.brivebex.stalkeremu.Models;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEPG implements java.io.Serializable {
    public int selectedItem;
    public int totalItems;
    public int maxPageItems;
    public int currentPage;
    Vector<Program> programs = new Vector<Program>();
    public Date date = new Date();
    /**
     * fromJSON2 starts this at the current page it received; fromJSON leaves it at 0.
     */
    public int epgPageInc;

    public Vector<Program> getPrograms() {
        return programs;
    }
    public Date getCreated() {
        return date;
    }
    /**
     * An inner, non-static class, so each Program needs an enclosing ChannelEPG instance. Only
     * addProgramFromJSON creates one.
     */
    public class Program implements Serializable {
        public int id;
        public String time;
        public String time_to;
        public String name;
        public String descr;
        public int duration;
        public String real_id;
        public String category;
        public int ch_id;
        public int start_ts;
        public int stop_ts;
        public int mark_archive;
        public String t_time;
        public String t_time_to;
        public String cmd;

        protected Program() {
        }
    }
    /**
     * Every field except cmd and mark_archive is required, and the numeric fields arrive as
     * strings that are parsed. A missing key or non-numeric value throws before the program is
     * added.
     */
    protected void addProgramFromJSON(final JSONObject jprog) throws JSONException {
        Program prog = new Program();
        prog.name = jprog.getString("name");
        prog.descr = jprog.getString("descr");
        prog.id = Integer.parseInt(jprog.getString("id"));
        prog.ch_id = Integer.parseInt(jprog.getString("ch_id"));
        prog.time = jprog.getString("time");
        prog.time_to = jprog.getString("time_to");
        prog.duration = Integer.parseInt(jprog.getString("duration"));
        prog.real_id = jprog.getString("real_id");
        prog.category = jprog.getString("category");
        prog.start_ts = Integer.parseInt(jprog.getString("start_timestamp"));
        prog.stop_ts = Integer.parseInt(jprog.getString("stop_timestamp"));
        prog.t_time = jprog.getString("t_time");
        prog.t_time_to = jprog.getString("t_time_to");
        if (jprog.has("cmd")) {
            prog.cmd = jprog.getString("cmd");
        }
        if (jprog.has("mark_archive")) {
            prog.mark_archive = jprog.getInt("mark_archive");
        }
        // An archived program without its own command gets one built from its id, so id 42 gives
        // "auto /media/42.mpg".
        if (prog.mark_archive == 1 && prog.cmd == null) {
            prog.cmd = "auto /media/" + prog.id + ".mpg";
        }
        programs.add(prog);
    }
    /**
     * A missing "js" array throws to the caller. Bad records inside the array are dropped
     * silently.
     */
    public static ChannelEPG fromJSON(final JSONObject jepgs) throws JSONException {
        ChannelEPG epg = new ChannelEPG();
        JSONArray jprogs = jepgs.getJSONArray("js");
        for (int i=0; i<jprogs.length(); i++) {
            try {
                epg.addProgramFromJSON(jprogs.getJSONObject(i));
            } catch (Exception e) {
                // skip record
            }
        }
        return epg;
    }
    /**
     * The page counters are required and throw if absent; only individual records in "data" are
     * skipped on error.
     */
    public static ChannelEPG fromJSON2(final JSONObject jepgs) throws JSONException {
        ChannelEPG epg = new ChannelEPG();
        JSONObject jrec = jepgs.getJSONObject("js");
        epg.currentPage = jrec.getInt("cur_page");
        epg.selectedItem = jrec.getInt("selected_item");
        epg.totalItems = jrec.getInt("total_items");
        epg.maxPageItems = jrec.getInt("max_page_items");
        JSONArray jprogs = jrec.getJSONArray("data");
        for (int i=0; i<jprogs.length(); i++) {
            try {
                epg.addProgramFromJSON(jprogs.getJSONObject(i));
            } catch (Exception e) {
                // skip record
            }
        }
        epg.epgPageInc = epg.currentPage;
        return epg;
    }
}
