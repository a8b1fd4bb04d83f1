/*
 * Turns portal VOD item JSON into VodChannel objects and registers each one in two static maps,
 * one keyed by name and one by id string. Each parsed channel is also attached to the VodCategory
 * found through its category_id. fromJSON fills the maps, lookupChannel and lookupChannelByNumber
 * read them, and clear empties both. A name already in the map is rejected unless ch2vod is true.
 * A parse failure returns the partly filled object without putting it in either map.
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

public class VodChannel extends Channel {

	private static final long serialVersionUID = 2541859336925977873L;
	
	/**
	 * Shared by every instance: both maps are filled only by fromJSON and emptied only by clear().
	 */
	static Map<String,VodChannel> vodChannelMap = new HashMap<String,VodChannel>();
	static Map<String,VodChannel> vodNumberMap = new HashMap<String,VodChannel>();
	int hasFiles;
	List<String> series;
	String protocol;
    String pubDate= "";
	String selectedSerie;
	VodCategory cat;
	String director="";
	String actors="";
	String elapsed="";
	String year="";
	String rating_mpaa="";
	String rating_imdb="";
	String age="";
	
	public VodChannel(){
		series=new ArrayList<String>();
		selectedSerie = "";
		director = "";
		actors = ""; 
		elapsed = "";
		year = "";
		age = "";
		rating_mpaa = "";
		rating_imdb = "";
	    pubDate= "";


	}

	public static VodChannel fromJSON(JSONObject c, String host) {
		return fromJSON(c,host,false);
		
	}
	/**
	 * With ch2vod false, a name already registered makes this return null; with ch2vod true, the
	 * new object replaces the earlier map entries.
	 */
	public static VodChannel fromJSON(JSONObject c,String host, boolean ch2vod) {
		VodChannel vod = null;

		try {
			vod = new VodChannel();
		
			vod.id = Integer.parseInt(c.getString("id"));
			String link = c.getString("cmd");
			int pos = link.indexOf(" ");
			vod.streamUrl = (pos > 0)?link.substring(pos+1):link;
			vod.categoryNum =  c.getString("category_id");
			vod.name = c.getString("name");
			if (!ch2vod)
			{
				if (vodChannelMap.containsKey(vod.name))
					return null;
			}
			vod.description = c.getString("description");
			String logoUrl = c.getString("screenshot_uri");
			// Relative screenshot paths get the portal scheme and host prepended: host "h" and
			// "/img/1.jpg" give "<scheme>://h/img/1.jpg".
			if ( !(logoUrl.startsWith("http://") || logoUrl.startsWith("https://") ) ) 
				vod.logoUrl = StalkerProtocol.getPortalScheme() + "://" + host + logoUrl;
			else
				vod.logoUrl = logoUrl;
			
			// The id text doubles as the key for vodNumberMap.
			vod.number = c.getString("id");
			// Optional keys; absent ones keep the empty-string defaults, and hasFiles stays 0.
			if (c.has("director"))
				vod.director = c.getString("director");
			if (c.has("actors"))
				vod.actors = c.getString("actors");
			if (c.has("age"))
				vod.age = c.getString("age");
			if (c.has("year"))
				vod.year = c.getString("year");
			if (c.has("time"))
				vod.elapsed = c.getString("time");
			if (c.has("rating_imdb"))
				vod.rating_imdb = c.getString("rating_imdb");
			if (c.has("rating_mpaa"))
				vod.rating_mpaa = c.getString("rating_mpaa");
			if (c.has("added"))
				vod.pubDate = c.getString("added");
			
			if (c.has("has_files"))
				vod.hasFiles = c.getInt("has_files");
	
			
			if (c.has("series")){

				try {
					// stored in reverse order of the JSON array
					List<String> versions = new ArrayList<String>();
					JSONArray slist = c.getJSONArray("series");
					// For example, ["1","2","3"] becomes ["3","2","1"].
					for (int k = slist.length() - 1; k >= 0; k--) {
						String ver = slist.getString(k);
						versions.add(ver);
					}
					// A malformed series array is ignored and leaves the empty list from the
					// constructor.
					vod.series = versions;
				} catch (JSONException e) {

				}
			}
			
			// censored and protocol are required: a missing key or a non-numeric censored throws
			// and lands in the catch below. Only "1" sets censored.
			int cencensored = Integer.parseInt(c.getString("censored")) ;
			if (cencensored == 1)
				vod.censored = true;
			else
				vod.censored = false;
			
			vod.protocol = c.getString("protocol").trim();
			VodCategory cat = VodCategory.lookupCategoryByNumber(vod.categoryNum);
			
			// An unknown category leaves category and cat unset, but the channel is still
			// registered in both maps.
			if (cat != null) {
				vod.category = cat.getTitle();
				vod.cat = cat;
				cat.addVodChannel(vod);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			// Returns the partially filled object (null only if construction failed), skipping map
			// registration.
			return vod;
		}
		
		try{
			vodChannelMap.put(vod.name, vod);
		}catch(Exception e){
			return null;
		}
		try{
			vodNumberMap.put(vod.number, vod);

		}catch(Exception e){
			return vod;
		}
		return vod;
	}
	
	public boolean useCustomProtocol() {
		if (protocol != null && protocol.equalsIgnoreCase("custom"))
			return true;
		if(streamUrl.startsWith("http://") || streamUrl.startsWith("https://") || streamUrl.startsWith("rtmp://") || streamUrl.startsWith("rtsp://"))
			return false;
		else
			return true;
	}

	

	public String getProtocol() {
		return protocol;
	}
	

	public static VodChannel lookupChannel(String name)
	{
		return vodChannelMap.get(name);
	}
	public static VodChannel lookupChannelByNumber(String number)
	{
		return vodNumberMap.get(number);
	}

	

	/**
	 * Emptying vodChannelMap lets later fromJSON calls accept names seen before.
	 */
	public static void clear()
	{
		vodChannelMap.clear();
		vodNumberMap.clear();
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

	/**
	 * Returns the stored list itself, so changes by callers affect this channel.
	 */
	public List<String> getSeries() {
		return series;
	}

	public void setSelectedSerie(String selected) {
		this.selectedSerie = selected;
	}
	
	public  String getSelectedSerie() {
		return selectedSerie;
	}

	public int getHasFiles() {
		return hasFiles;
	}
	public VodCategory getCat() {
		return cat;
	}

	public String getPubDate(){
		return pubDate;
	}
}
