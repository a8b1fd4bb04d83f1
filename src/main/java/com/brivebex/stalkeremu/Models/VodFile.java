/*
 * Holds one node of a VOD file, season or episode tree read from portal JSON. fromJSON copies only
 * keys that are present, so absent strings stay null and flags stay false. It links the node to
 * the given parent but neither adds it to the parent's vodFileList nor fills its own; callers
 * build the tree themselves.
 */
package com.brivebex.stalkeremu.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VodFile {

	public String name;
	public String url;
	public String video_id;
	public String cmd;
	public String id;
	
	public String series_id;
	public String series_name;
	public String series_number;
	
	public String season_id;
	public String season_name;
	
	public boolean is_season;
	public boolean is_file;
	public boolean is_episode;
	public VodFile parent;
	
	public String tmp_link_type;
	public String protocol;
	public List<VodFile> vodFileList = new ArrayList<VodFile>();
	public static VodFile fromJSON(String separator,JSONObject c, VodFile parent) {
	
		try{
			VodFile vf = new VodFile();
			vf.parent = parent;
			if (c.has("name")){
				// The separator is prepended, so separator "  " and name "Ep 1" give "  Ep 1".
				vf.name = separator+c.getString("name");
			}
			
			if (c.has("video_id"))
				vf.video_id = c.getString("video_id");
			if (c.has("id"))
				vf.id = c.getString("id");
			if (c.has("series_id"))
				vf.series_id = c.getString("series_id");
			if (c.has("series_name"))
				vf.series_name = c.getString("series_name");
			if (c.has("series_number"))
				vf.series_number = c.getString("series_number");
			if (c.has("season_id"))
				vf.season_id = c.getString("season_id");
			if (c.has("season_name"))
				vf.season_name = c.getString("season_name");
			if (c.has("protocol"))
				vf.protocol = c.getString("protocol");
			if (c.has("url"))
				vf.url = c.getString("url");
			if (c.has("cmd"))
				vf.cmd = c.getString("cmd");
			if (c.has("tmp_link_type"))
				vf.tmp_link_type = c.getString("tmp_link_type");
			// org.json's getBoolean accepts true/false or the strings "true"/"false"; any other
			// value throws and makes fromJSON return null.
			if (c.has("is_season"))
				vf.is_season = c.getBoolean("is_season");
			if (c.has("is_episode"))
				vf.is_episode = c.getBoolean("is_episode");
			if (c.has("is_file"))
				vf.is_file = c.getBoolean("is_file");
		
			
			return vf;
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
	}
}
