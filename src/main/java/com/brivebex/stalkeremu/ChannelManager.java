/*
 * Holds the app's live-channel, VOD, series, favorite and catch-up catalogues in static fields, so
 * a loader can store lists and any screen can read them without passing them around. The update
 * methods append what they receive, except the EPG update, which replaces its list. The three
 * category updates first drop titles that CatDatabase lists for their table. Writes and the
 * string-list getters lock padLock, while several getters return the shared vectors themselves.
 * clearAll empties categories, channels, movies and VOD categories and resets the selected
 * category; every other collection keeps its contents.
 */
package com.brivebex.stalkeremu;

import android.content.Context;

import com.brivebex.stalkeremu.Database.CatDatabase;
import com.brivebex.stalkeremu.Models.CatchUpChannel;
import com.brivebex.stalkeremu.Models.Category;
import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.Models.SeriesCateogory;
import com.brivebex.stalkeremu.Models.SeriesChannel;
import com.brivebex.stalkeremu.Models.VodCategory;
import com.brivebex.stalkeremu.Models.VodChannel;

import java.util.HashMap;
import java.util.Vector;

public class ChannelManager {
	private static final String TAG = "ChannelManager";
	
	/**
	 * Next position given out in categoryIndexByName; reset to 0 at the start of each
	 * updateCategories call.
	 */
	static int countIndex;

	static Category allCat;


	/**
	 * Maps a title to its position among the categories kept in one updateCategories call: for
	 * input A, B, C with B listed in cattable, A maps to 0 and C to 1.
	 */
	static HashMap<String, Integer> categoryIndexByName = new HashMap<String, Integer>();

	static Vector<Category> categories = new Vector<Category>();
	/**
	 * Selected category name, "All" at start and after clearAll; setCategory writes it without the
	 * lock.
	 */
	static String category = "All";

	/**
	 * Censored flag for every title passed to updateCategories, whether kept or filtered; a
	 * repeated title takes the later value.
	 */
	public static HashMap<String, Integer> censoredMap = new HashMap<String, Integer>();

	static Vector<Channel> channelList = new Vector<Channel>();
	/**
	 * Single monitor for all these collections, so an update of any section makes readers of every
	 * section wait.
	 */
	static Object padLock = new Object();
	/**
	 * Replaced as a whole by updateChannelEpgList.
	 */
	static Vector<ChannelEpgListings> epgListings = new Vector<ChannelEpgListings>();

	/**
	 * Current selections such as this one and vodChannel, seriesCat and seriesChannel are set and
	 * read with no locking.
	 */
	static VodCategory vodCat;
	static Vector<VodCategory> vodCategories = new Vector<VodCategory>();
	static Vector<VodChannel> movieList = new Vector<VodChannel>();
	static VodChannel vodChannel;
	
    static SeriesCateogory seriesCat;
    static Vector<SeriesCateogory> seriesCategories = new Vector<SeriesCateogory>();
    static Vector<SeriesChannel> seriesList = new Vector<SeriesChannel>();
    static SeriesChannel seriesChannel;
    
    public static Vector<Channel> favoriteChannels = new Vector<Channel>();
    
    /**
     * Distinct titles in order of first arrival, filled by addCatchUpCategory.
     */
    public static Vector<String> catchUpCategories = new Vector<String>();
    public static Vector<CatchUpChannel> catchUpChannels = new Vector<CatchUpChannel>();

	static public void clearAll() {
		synchronized (padLock) {

			categories.clear();
			channelList.clear();
			category = "All";
			movieList.clear();
			vodCategories.clear();
		}
	}

	static public void updateCategories(Vector<Category> catList, Context context) {

		if (catList == null) {
			return;
		}

		// The database query runs before padLock is taken, so the lock is not held during it.
		Vector<String> dbCategoryData = new CatDatabase(context).getCategoryData("cattable");

		countIndex = 0;

		synchronized (padLock) {

			for (Category cat : catList) {
				// contains compares with equals, so filtering is exact and case-sensitive.
				if (!dbCategoryData.contains(cat.getTitle())) {
					categories.add(cat);
					categoryIndexByName.put(cat.getTitle(), countIndex);
					countIndex++;
				}
				// Recorded outside the if, so filtered titles still get an entry.
				censoredMap.put(cat.getTitle(), cat.getCensored());
			}

		}

	}

	static public Category getAllCategory() {
		return allCat;
	}

	static public Vector<Category> getCategories() {
		synchronized (padLock) {

			// A copy built under the lock lets callers iterate without holding padLock; later
			// updates do not change it.
			Vector<Category> tempCat = new Vector<Category>();
			for (Category temp : categories) {
				tempCat.add(temp);
			}

			return tempCat;
		}
	}

	/**
	 * Linear search by exact title; returns null when nothing matches, including a null argument
	 * or an empty list.
	 */
	static public Category getNamedCategory(String cat) {
		synchronized (padLock) {
			for (Category temp : categories) {
				if (temp.getTitle().equals(cat)) {
					return temp;
				}
			}
		}

		return null;
	}

	static public Vector<String> getCategoriesString() {
		synchronized (padLock) {
			Vector<String> cat = new Vector<String>();
			// With stored categories X, Y, Z the result is ALL, FAVORITE, Y, Z: the loop starts at
			// 1, so index 0 is left out.
			cat.add("ALL"); //For all channels tab
            cat.add("FAVORITE"); //For favorite channels tab
            for (int i = 1; i < categories.size(); i++) {
                cat.add(categories.get(i).getTitle());
            }
			return cat;
		}
	}

	// ...CHANNEL

	static public void updateChannelList(Vector<Channel> chnList) {
		// A null list is ignored; entries are appended with no duplicate check, so passing the
		// same list twice stores each channel twice.
		if (chnList == null) {
			return;
		}
		
		synchronized (padLock) {

			for (Channel temp : chnList) {
				channelList.add(temp);
			}

		}
	}

	static public Vector<Channel> getChannelList() {
		// Returns the shared vector, not a copy, so callers see later appends and clearAll.
		return channelList;
	}

	static public void updateChannelEpgList(Vector<ChannelEpgListings> epgList) {
		if (epgList == null) {
			return;
		}

		synchronized (padLock) {
			// Clear and refill under one lock, so no other padLock holder sees an empty or
			// half-filled list.
			epgListings.clear();
			epgListings.addAll(epgList);
		}
	}

	static public void setCategory(String nCategory) {
		category = nCategory;
	}

	// VOD ...
	
	static public void updateVodCategories(Vector<VodCategory> vodCatList, Context context) {

		// Same filtering as updateCategories, against movietable, but no index or censored map is
		// kept.
		if (vodCatList == null) {
			return;
		}

		Vector<String> dbCat = new CatDatabase(context).getCategoryData("movietable");
		
		synchronized (padLock) {
			for (VodCategory cat : vodCatList) {
				if (!dbCat.contains(cat.getTitle())) {
					vodCategories.add(cat);
				}
			}

		}
	}

	static public Vector<VodCategory> getVodCategories() {
		synchronized (padLock) {
			// The lock only covers the return; the caller then uses the live vector.
			return vodCategories;
		}
	}

	static public Vector<String> getVodCategoriesString() {
		synchronized (padLock) {
			// Titles only, in stored order, with no fixed leading entries.
			Vector<String> names = new Vector<String>();
			for (VodCategory cat : vodCategories) {
				names.add(cat.getTitle());
			}
			return names;
		}
	}

	static public void updateMovieList(Vector<VodChannel> movies) {

		if (movies == null) {
			return;
		}

		synchronized (padLock) {
			for (VodChannel vodChannel : movies) {
				movieList.add(vodChannel);
			}
		}

	}

	static public Vector<VodChannel> getMovieList() {
		return movieList;
	}

	static public void setVodChannel(VodChannel vodChannel) {
		ChannelManager.vodChannel = vodChannel;
	}

	static public VodChannel getVodChannel() {
		return vodChannel;
	}

	static public void setVodCat(VodCategory vodCat) {
		ChannelManager.vodCat = vodCat;
	}

	static public VodCategory getVodCat() {
		return vodCat;
	}

	// Series

	static public void updateSeriesCategories(Vector<SeriesCateogory> list,
			Context context) {

		// Filters against seriestable, just as the VOD update filters against movietable.
		if (list == null) {
			return;
		}
		Vector<String> dbSeriesCat = new CatDatabase(context).getCategoryData("seriestable");

		synchronized (padLock) {
			for (SeriesCateogory cateogory : list) {
				if (!dbSeriesCat.contains(cateogory.getTitle())) {
					seriesCategories.add(cateogory);
				}
			}
		}

	}

	static public Vector<SeriesCateogory> getSeriesCategories() {
		synchronized (padLock) {
			return seriesCategories;
		}
	}

	static public Vector<String> getSeriesCategoriesString() {
		synchronized (padLock) {
			Vector<String> seriesCatString = new Vector<String>();
			for (SeriesCateogory cat : seriesCategories) {
				seriesCatString.add(cat.getTitle());
			}
			return seriesCatString;
		}
	}

	static public void setSeriesCat(SeriesCateogory cat) {
		seriesCat = cat;
	}

	static public SeriesCateogory getSeriesCat() {
		return seriesCat;
	}

	static public void updateSeriesList(Vector<SeriesChannel> list) {

		if (list == null) {
			return;
		}

		synchronized (padLock) {
			for (SeriesChannel chn : list) {
				// Censored series are dropped here; movies and channels are stored regardless.
				if (!chn.isCensored()){
					seriesList.add(chn);
				}
			}
		}
	}

	static public Vector<SeriesChannel> getSeriesList() {
		return seriesList;
	}

	static public void setSeriesChannel(SeriesChannel s) {
		seriesChannel = s;
	}

	static public SeriesChannel getSeriesChannel() {
		return seriesChannel;
	}
	
	static public Vector<Channel> getfavoriteChannels() {
		synchronized (padLock) {
			return favoriteChannels;
		}
	}

	static public void updateFavoriteChannels(Vector<Channel> chnList) {
		if (chnList == null) {
			return;
		}
		synchronized (padLock) {
			// Appends; favorites already present are added again.
			favoriteChannels.addAll(chnList);
		}
	}

	 //Add catchup categories

    static public void addCatchUpCategory(String category) {
    	// Null is ignored and the contains check keeps each title once; this runs without padLock.
    	if (category == null)
    		return;
    	
       if (!catchUpCategories.contains(category)) {
           catchUpCategories.add(category);
       }
    }
    

    static public Vector<String> getCatchUpCategoriesString() {
        Vector<String> cat = new Vector<String>();
        // Fixed "All" first, then categories in arrival order: News, Sport gives All, News, Sport.
        cat.add("All");
        for (String ctgry : catchUpCategories) {
           cat.add(ctgry); 
        }
        return cat;
    }
	
	static public void updateAllCatchUpChannels(Vector<CatchUpChannel> chnList) {
        if (chnList == null) {
            return;
        }
        synchronized (padLock) {

            catchUpChannels.addAll(chnList);
        }
    }
    

    static public Vector<CatchUpChannel> getCatchUpChannels() {
        // Shared vector, not a copy.
        return catchUpChannels;
    }     

}
