/*
 * Builds live-TV channel objects from portal JSON or raw values. Each parsed channel is registered
 * in two static maps, by name and by number, that are shared across calls and emptied by clear.
 * During JSON parsing a channel takes its category title from Category's number map and is
 * appended to that category's channel list. A static counter carries the last id between calls, so
 * parse order affects ids that have to be synthesized.
 */
package com.brivebex.stalkeremu.Models;

import com.brivebex.stalkeremu.StalkerProtocol;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Serializable {
    static final String TAG = "Channel";
    private static final long serialVersionUID = -2385882616451670852L;
    public ChannelEPG epg;
    protected String number;
    protected String name;
    protected String description;
    protected String streamUrl;
    protected String streamUrl2;
    protected String streamUrl3;
    protected String iconUrl;
    protected String logoUrl;
    protected String posterUrl;
    protected String category;
    protected String categoryNum;
    protected int id;
    protected boolean useTmpLink;
    protected boolean censored;
    /**
     * Static and shared by every parse. A later channel with the same name or number overwrites
     * the earlier entry.
     */
    static Map<String, Channel> channelMap = new HashMap<String, Channel>();
    static Map<String, Channel> numberMap = new HashMap<String, Channel>();
    private int channelLinkId;
    private String archive;
    private int archiveDuration;
    /**
     * Holds the id of the most recently parsed channel. fromJSON reads it to number a channel
     * whose id is missing.
     */
    static int prevChId;

    public int getChannelLinkId() {
        return channelLinkId;
    }

    public void setChannelLinkId(int channelLinkId) {
        this.channelLinkId = channelLinkId;
    }

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public String channelName() {
        return name;
    }
    public String channelDescription() {
        return description;
    }
    public int channelId() {
        return id;
    }
    public String logoUrl() {
        return logoUrl;
    }
    public String posterUrl() {
        return posterUrl;
    }
    public String channelCategory() {
        return category;
    }
    public String categoryNumber() {
        return categoryNum;
    }
    public String streamUrl() {
        return streamUrl;
    }

    public String streamUrl2() {
        return streamUrl2;
    }
    public String streamUrl3() {
        return streamUrl3;
    }
    public String iconUrl() {
        return iconUrl;
    }
    public boolean useTmpLink() {
        return useTmpLink;
    }

    /**
     * Fills only id, url, category names, name and number, then registers the channel in both
     * maps. Unlike fromJSON it attaches the channel to no Category.
     */
    public static Channel fromData(final int id, final String url, final String category, final String catNum,
            final String name, final String number) {
        Channel channel = null;
        channel = new Channel();
        channel.id = id;
        channel.streamUrl = url;
        channel.category = category;
        channel.categoryNum = catNum;
        channel.name = name;
        channel.number = number;
        channelMap.put(channel.name, channel);
        try {
            numberMap.put(channel.number, channel);
        } catch (Exception e) {
            // nop
        }
        return channel;
    }

    public boolean isCensored() {
        return censored;
    }
    protected Channel() {
    }

    String curPlaying = "";

    /**
     * A failure partway is printed, and the channel is still returned with only the fields set
     * before the failure. Category.fromJSON must already have run, or every channel falls back to
     * the "All" category.
     */
    public static Channel fromJSON(final JSONObject jchannel, String domainPerMac, String stalkerPortal, String genre) {
        Channel channel = new Channel();
        try {
            // The literal text "null" means no id was sent. The channel then takes the previous id
            // plus one, so 57 becomes 58.
            if (jchannel.getString("id") != null && !jchannel.getString("id").equals("null")) {
                channel.id = Integer.parseInt(jchannel.getString("id"));
            } else {
                channel.id = prevChId + 1;
            }
            prevChId = channel.id;
            channel.streamUrl = jchannel.getString("cmd");
            channel.categoryNum = jchannel.getString("tv_genre_id");
            if (jchannel.has("name")) {
                channel.name = jchannel.getString("name");
            }
            // The temporary-link flag is set only when the field parses to 1; any other number
            // clears it, and non-numeric text throws.
            final int temporaryLink = Integer.parseInt(jchannel.getString("use_http_tmp_link"));
            if (temporaryLink == 1) {
                channel.useTmpLink = true;
            } else {
                channel.useTmpLink = false;
            }
            if (channel.streamUrl.contains("http://localhost")) {
                channel.useTmpLink = true;
            }
            final String censored = jchannel.getString("censored");
            if (censored.equals("1")) {
                channel.censored = true;
            } else {
                channel.censored = false;
            }
            // The lock field is consulted only when censored is not "1", so either field can mark
            // the channel censored.
            if (!channel.censored && jchannel.has("lock")) {
                final String lock = jchannel.getString("lock");
                if (lock.equals("1")) {
                    channel.censored = true;
                } else {
                    channel.censored = false;
                }
            }
            // An unknown genre id gives the title "All", and the channel is then attached to no
            // category.
            Category category = Category.lookupCategoryByNumber(channel.categoryNum);
            if (category != null) {
                channel.category = category.getTitle();
            } else {
                channel.category = "All";
            }
            // Category titles are uppercased, so the comparison ignores case. This overrides the
            // censored and lock fields.
            if (channel.category.equalsIgnoreCase("for adults")) {
                channel.censored = true;
            }
            String filename = jchannel.getString("logo");
            if (filename != null && !filename.isEmpty()) {
                if (!filename.startsWith("http://") && !filename.startsWith("https://")) {
                    channel.logoUrl = StalkerProtocol.getPortalScheme() + "://" + domainPerMac + stalkerPortal + "/misc/logos/120/" + filename;
                    channel.posterUrl = StalkerProtocol.getPortalScheme() + "://" + domainPerMac + stalkerPortal + "/misc/logos/240/" + filename;
                } else {
                    channel.logoUrl = filename;
                    channel.posterUrl = filename;
                }
            } else {
                channel.logoUrl = "";
                channel.posterUrl = "";
            }
            channel.number = jchannel.getString("number");
            channel.archive = jchannel.getString("archive");
            channel.archiveDuration = Integer.parseInt(jchannel.getString("tv_archive_duration"));
            // Only the first cmds entry is read. A failure there is printed and the rest of the
            // parse continues.
            if (jchannel.has("cmds")) {
                try {
                    JSONArray jsonArray = jchannel.getJSONArray("cmds");
                    channel.channelLinkId = jsonArray.getJSONObject(0).getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Text containing "No channel info" is stored as an empty string.
            channel.curPlaying = jchannel.getString("cur_playing");
            if (channel.curPlaying.contains("No channel info")) {
                channel.curPlaying = "";
            }

            try {
                channelMap.put(channel.name, channel);
            } catch (Exception e) {
                //nop
            }
            try {
                numberMap.put(channel.number, channel);
            } catch (Exception e) {
                //nop
            }
            // the "ALL" and "FAV" listings are not attached to a single category
            if (!genre.equalsIgnoreCase("ALL") && !genre.equalsIgnoreCase("FAV") && category != null) {
                category.addChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Reads only id, cmd, name, the link flag and number. categoryNum is never set here, so the
     * category lookup runs with a null key. Failures are printed and the partial channel is
     * returned.
     */
    public static Channel fromRadioJSON(final JSONObject jchannel) {
        Channel channel = null;
        try {
            channel = new Channel();

            channel.id = Integer.parseInt(jchannel.getString("id"));
            channel.streamUrl = jchannel.getString("cmd");

            channel.name = jchannel.getString("name");
            final int temporaryLink = Integer.parseInt(jchannel.getString("use_http_tmp_link"));
            if (temporaryLink == 1) {
                channel.useTmpLink = true;
            } else {
                channel.useTmpLink = false;
            }
            if (channel.streamUrl.contains("http://localhost")) {
                channel.useTmpLink = true;
            }
            Category category = Category.lookupCategoryByNumber(channel.categoryNum);
            if (category != null) {
                channel.category = category.getTitle();
            } else {
                channel.category = "All";
            }
            if (channel.category.equalsIgnoreCase("for adults")) {
                channel.censored = true;
            }
            channel.number = jchannel.getString("number");
            try {
                channelMap.put(channel.name, channel);
            } catch (Exception e) {
                //nop
            }
            try {
                numberMap.put(channel.number, channel);
            } catch (Exception e) {
                //nop
            }
            if (category != null) {
                category.addChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }
    public String channelNumber() {
        return number;
    }
    public static Channel lookupChannel(final String name) {
        return channelMap.get(name);
    }
    public static Channel lookupChannelByNumber(final String number) {
        return numberMap.get(number);
    }

    public static void clear() {
        channelMap.clear();
        numberMap.clear();
    }

    @Override
    public String toString() {
        return id + " " + name;
    }

    /**
     * Equality uses the name alone, and two channels with null names are equal, whatever their ids
     * or numbers.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Channel)) {
            return false;
        }

        Channel c = (Channel) obj;
        return c.channelName() == null ? this.channelName() == null : c.channelName().equals(this.channelName());
    }

    public String getCurPlaying() {
        return curPlaying;
    }
    public String number() {
        return number;
    }

    public int getArchiveDuration() {
        return archiveDuration;
    }

    public void setArchiveDuration(int archiveDuration) {
        this.archiveDuration = archiveDuration;
    }
}
