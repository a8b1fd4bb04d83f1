package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.Models.ChannelEPG;
import com.brivebex.stalkeremu.Models.DayOfWeek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPGOfWeekActivity extends Activity {
    private static final String TAG = "EPGOfWeekActivity";
    int todayJumpCount = 0;
    int todayDatePos = 0;

    /** Day selection list (DayOfWeek objects). */
    ListView dayList;

    /** Program list (Program objects aka EPG). */
    ListView programList;

    /** Program description box. */
    TextView programDesc;

    /** We keep entire epg chunks. We might end up holding all EPG in here but nuts to it. */
    Map<String, ChannelEPG> epgOfWeek = new HashMap<String, ChannelEPG>();

    /** This is what we use to display days. */
    ArrayAdapter<String> dayAdapter;

    /** This is what we use to display EPG. */
    ProgramAdapter programAdapter;

    /** Busy indicator shown while an EPG download is running. */
    View connectingView;

    /** Channel whose EPG is shown. */
    Channel selectedChannel;

    /** We keep the currently selected day here. Our initial selection would be the current one if we can manage to find it. */
    String currentDay;

    /** Last selected views of the day and program lists. */
    View storeDayLastView, storeProgramLastView;

    /** This keeps track of if we are in the middle of pulling an epg list. If so, we're gonna wait for the work to complete. */
    boolean gettingEpgList;

    /** Whether the device is a tablet; decides the window and action bar setup. */
    boolean tabletSize;

    /**
     * Posted from worker threads so that list updates happen on the UI thread.
     */
    Runnable updateEPGRunnable = new Runnable() {
        public void run() {
            updateEPGOfDay();
        }
    };

    Runnable updateDayRunnable = new Runnable() {
        public void run() {
            updateDays();
        }
    };

    /**
     * One queued fetch. An empty cmd means the day list; otherwise cmd is a day key (f_mysql) and
     * page is the EPG page, null meaning "0".
     */
    class DownloadItem {
        public String cmd;
        public String page;

        public DownloadItem(String _cmd, String _page) {
            this.cmd = _cmd;
            this.page = _page;
        }

        @Override
        public boolean equals(Object e) {
            if (!(e instanceof DownloadItem)) return false;

            DownloadItem other = (DownloadItem)e;
            if (other.cmd == null) return false;
            if (this.cmd == null) return false;

            if (other.page == null && this.page != null) return false;
            if (other.page != null && this.page == null) return false;

            if (!other.cmd.equalsIgnoreCase(this.cmd)) return false;
            // Both pages null counts as equal once the cmds match.
            if (other.page == null && this.page == null) return true;
            if (!other.page.equalsIgnoreCase(this.page)) return false;

            return true;
        }
    }

    List<DownloadItem> downloads = new ArrayList<>();

    /** Days of the week as returned by the server. */
    Vector<DayOfWeek> days;

    RelativeLayout mainBackLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_epg_of_week);


        try {
            mainBackLayout = findViewById(R.id.main_rel);
            // The background colour shows while the image loads or when it fails, so the layout is
            // never left blank.
            Glide.with(EPGOfWeekActivity.this).load(R.drawable.test2).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBackLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(EPGOfWeekActivity.this,R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(EPGOfWeekActivity.this,R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }catch (Exception  e){
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(EPGOfWeekActivity.this,R.color.colorSettingBackground));
            e.printStackTrace();
        }


        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Tablets run fullscreen with the action bar hidden. Phones run fullscreen and keep the
        // screen on.
        if(tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        dayList = findViewById(R.id.day_list);
        programList = findViewById(R.id.program_list);
        programDesc = findViewById(R.id.program_desc);
        connectingView = findViewById(R.id.connecting_indicator);

        // Get the channel we need our epgs for.
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the Channel under "currentChannelObj".
        selectedChannel = (Channel) extras.getSerializable("currentChannelObj");

        // Prime the day list.
        dayAdapter = new ArrayAdapter<String>(
                this, R.layout.text_item1big
        );

        // Shown until the day list arrives. updateDays hides it again, but only on KitKat and up.
        connectingView.setVisibility(View.VISIBLE);
        dayList.setAdapter(dayAdapter);
        dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            }
        });

        dayList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The day list rows follow the order of days, so the position indexes it
                    // directly. The day's key becomes currentDay for all later lookups.
                    DayOfWeek t = days.get(position);
                    currentDay = t.f_mysql;

                    ChannelEPG e;
                    synchronized (epgOfWeek) {
                        e = epgOfWeek.get(currentDay);
                    }
                    // Days already in the map are redrawn from memory. Only missing days are
                    // queued for download.
                    if (e == null) {
                        // We need to pull the EPG for that particular day.
                        downloadEpgList(currentDay, null);
                    } else {
                        updateEPGOfDay();
                    }

                    try {
                        storeDayLastView = view;
                    }catch (Exception ee){ee.printStackTrace();}

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            /**
             * Callback method to be invoked when the selection disappears from this
             * view. The selection can disappear for instance when touch is activated
             * or when the adapter becomes empty.
             *
             * @param parent The AdapterView that now contains no selected item.
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When epg is selected
                ChannelEPG.Program p = (ChannelEPG.Program) programAdapter.getItem(position);
                if (p == null) return;

                // Only programs marked as archived can be played. Others ignore the click.
                if (p.mark_archive == 1) {
                    // Building the archive URL needs network calls, so it runs off the UI thread.
                    new Thread(new AsyncTuneRunnable(EPGOfWeekActivity.this, p.cmd, p.descr, selectedChannel.logoUrl(), p.name))
                            .start();
                }
            }
        });

        programList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ChannelEPG e;

                    synchronized (epgOfWeek) {
                        e= epgOfWeek.get(currentDay);
                    }

                    // Selecting a row past the loaded programs clears the description and asks for
                    // the next page of the current day (a day not loaded yet is already queued).
                    if (e==null || position>=e.getPrograms().size()){
                        programDesc.setText("");
                        if (e != null) {
                            e.epgPageInc++;
                            downloadEpgList(currentDay, ""+e.epgPageInc);
                        }
                    } else {
                        ChannelEPG.Program p = e.getPrograms().get(position);
                        programDesc.setText(p.descr);
                    }
                } catch (Exception e) {
                    // If it crashes, it got a problem.
                    e.printStackTrace();
                    return;
                }

                try {
                    storeProgramLastView = view;
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Start pulling the epg list.
        downloadEpgList("", null);
    }

    /**
     * Hides the action bar if device is deemed a tablet.
     *
     */
    public void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }

    /**
     * Starts the player with the stream and the program details passed as extras.
     */
    protected void openPlayer(String url, String description, String logo, String name) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("description", description);
        i.putExtra("logo", logo);
        i.putExtra("name", name);
        startActivity(i);
    }

    /**
     * Adds a DayOfTheWeek from a json data
     */
    void addDayOfWeek(JSONObject obj, Vector<DayOfWeek> ret) throws JSONException {
        DayOfWeek day = new DayOfWeek();
        // Every field is required. A missing key throws JSONException and stops the whole parse.
        day.f_human = obj.getString("f_human");
        day.f_mysql = obj.getString("f_mysql");
        day.today = obj.getInt("today");
        ret.add(day);
    }

    /**
     * DayOfTheWeek factory from json data
     */
    public static Vector<DayOfWeek> DayOfWeekFromJSON(JSONObject j, Object ctx) throws JSONException {
        Vector<DayOfWeek> ret = new Vector<DayOfWeek>();
        EPGOfWeekActivity activity = (EPGOfWeekActivity) ctx;

        JSONArray jdays = j.getJSONArray("js");

        for (int i = 0; i < jdays.length(); i++) {
            JSONObject obj = jdays.getJSONObject(i);
            activity.addDayOfWeek(obj, ret);
        }

        return ret;
    }

    /**
     * Must run on the UI thread. It is posted through updateDayRunnable.
     */
    void updateDays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            connectingView.setVisibility(View.GONE);

        // Put days in the list.
        dayAdapter.clear();
        for (DayOfWeek t : days) {
            dayAdapter.add(t.f_human);
        }

        dayAdapter.notifyDataSetChanged();
        dayList.invalidate();

        gettingEpgList = false;
        dequeueDownload();
    }

    /**
     * If we already have a day's epg list, or if we just downloaded it,
     * display that day's epg list.
     *
     * NOTE: Must be called from the UI thread.
     */
    void updateEPGOfDay() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                connectingView.setVisibility(View.GONE);

            ChannelEPG e;
            synchronized (epgOfWeek) {
                e = epgOfWeek.get(currentDay);
            }

            if (e != null) {
                if (programAdapter == null) {
                    programAdapter = new ProgramAdapter(this, e);
                    programList.setAdapter(programAdapter);
                } else {
                    programAdapter.epg = e;
                    programAdapter.notifyDataSetChanged();
                    programList.invalidate();
                }
                // Only the first two EPG updates jump to today and to the server's selectedItem.
                // Later updates leave the user's position alone.
                if (todayJumpCount < 2) {
                    Log.d(TAG, "updateEPGOfDay: play two time");
                    todayJumpCount++;
                    dayList.setSelection(todayDatePos);
                    programList.requestFocus();
                    if (e.selectedItem != 0) {
                        // selectedItem is treated as 1-based, hence the -1 below. It is clamped so
                        // the jump stays inside totalItems. Example: totalItems 20, selectedItem
                        // 25 gives 19, so row 18 is selected.
                        if (e.selectedItem>=e.totalItems){
                            e.selectedItem=e.totalItems-1;
                        }
                        programList.setSelection(e.selectedItem-1);
                        // The description is set only if the selected program is already loaded.
                        if (e.selectedItem > 0 && e.getPrograms().size() >= e.selectedItem) {
                            ChannelEPG.Program p = e.getPrograms().get(e.selectedItem-1);
                            programDesc.setText(p.descr);
                        }
                    }
                }
            }

            gettingEpgList = false;
            dequeueDownload();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Fetches the list of days first, then the EPG pages of a day.
     */
    class FetchEpgRunnable implements Runnable {
        EPGOfWeekActivity context;
        /**
         * Page defaults to "0" when the caller passes null.
         */
        String cmd, page = "0";
        Channel ch;

        public FetchEpgRunnable(EPGOfWeekActivity ctx, String cmd, Channel ch, String page) {
            this.context = ctx;
            this.cmd = cmd;
            this.ch = ch;
            if (page != null) {
                this.page = page;
            }
        }

        @Override
        public void run() {

            if (days == null) {
                // The first run of any download only fetches the day list. A null answer gives an
                // empty day list, so the update below still hides the spinner and frees the queue.
                Vector<DayOfWeek> d = StalkerProtocol.getEpgOfWeek(
                        StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), context);

                if (d == null) d = new Vector<DayOfWeek>();

                days = new Vector<DayOfWeek>();

                for (int i=0; i<d.size(); i++) {
                    // Select current active day.
                    DayOfWeek day = d.get(i);
                    if (day.today == 1) {
                        // Today's date replaces the requested cmd and becomes currentDay. No EPG
                        // is fetched in this run; selecting the day in the list queues that
                        // download.
                        cmd = day.f_mysql;
                        currentDay = day.f_mysql;
                        // Index of today's row, which updateEPGOfDay selects in the day list on
                        // its first two runs.
                        todayDatePos = i;
                    }

                    days.add(day);
                }

                // UI widgets may only be touched on the UI thread, so the day list is filled
                // through runOnUiThread.
                context.runOnUiThread(updateDayRunnable);

            } else {
                ChannelEPG e = StalkerProtocol.getEpgTable(
                        StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth(),
                        ""+ch.channelId(), cmd, page);

                if (e != null){
                    // The map is also read on the UI thread, so every access goes through this
                    // lock.
                    synchronized (epgOfWeek) {
                        ChannelEPG em ;
                        // The first page of a day becomes the stored ChannelEPG. Later pages are
                        // appended to it, so pages must arrive in order to keep positions matching
                        // the list rows.
                        if (!epgOfWeek.containsKey(cmd)) {
                            epgOfWeek.put(cmd,e);
                        }
                        else{
                            em = epgOfWeek.get(cmd);
                            if (e.getPrograms().size()>0)
                                em.getPrograms().addAll(e.getPrograms());
                            else {
                                // An empty page ends the day. totalItems shrinks to the loaded
                                // count, so getCount stops reporting rows that getView would page
                                // in.
                                em.totalItems=em.getPrograms().size();
                            }
                        }
                    }
                }

                // Posted even when the fetch returned null, so gettingEpgList is cleared and the
                // queue keeps moving.
                context.runOnUiThread(updateEPGRunnable);
            }
        }
    }

    public void downloadEpgList(String cmd, String page) {
        DownloadItem i= new DownloadItem(cmd, page);
        boolean hasit= false;

        // Requests equal to one already queued are dropped. Equality is case-insensitive on cmd
        // and page, and a null cmd never matches, so such items are always added.
        for(DownloadItem queued: downloads) {
            if (queued.equals(i)) {
                hasit= true; break;
            }
        }

        if (!hasit) downloads.add(i);
        dequeueDownload();
    }

    /**
     * If there are elements to download, dequeueDownload an item, else do nothing.
     */
    void dequeueDownload() {
        // Only one fetch runs at a time. gettingEpgList is cleared only by updateDays or
        // updateEPGOfDay on the UI thread, and each of them starts the next queued item.
        if (downloads.isEmpty() || gettingEpgList) return;

        DownloadItem i = downloads.get(0);

        gettingEpgList = true;
        new Thread(new FetchEpgRunnable(
                this, i.cmd, selectedChannel, i.page)).start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        connectingView.setVisibility(View.VISIBLE);

        // The item is removed after its thread starts. Until then it still counts as queued for
        // duplicate checks.
        downloads.remove(0);
    }

    /**
     * Program is also called Epg internally.
     */
    class ProgramAdapter extends BaseAdapter {
        EPGOfWeekActivity context;
        ChannelEPG epg;

        /** Reusable LayoutInflater. */
        private LayoutInflater inflater;

        ProgramAdapter(EPGOfWeekActivity ctx, ChannelEPG epg) {
            context = ctx;
            this.epg = epg;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return epg.totalItems;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0) return null;
            // Unloaded rows yield null, which the click handler ignores.
            if (position>=epg.getPrograms().size()) return null;
            return epg.getPrograms().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item2big, parent, false);
            }

            TextView text = convertView.findViewById(R.id.text_big);
            // getCount reports totalItems, which can exceed the loaded programs. Rows past the
            // loaded ones are blank and request the next page as they are drawn.
            if (position<epg.getPrograms().size()) {
                ChannelEPG.Program program = epg.getPrograms().get(position);
                text.setText(program.t_time + " - " + program.name);
            }
            else{
                // Row not loaded yet: request the next page.
                text.setText("");
                // The page counter lives on the ChannelEPG, so every day pages on its own. Each
                // unloaded row drawn raises it by one.
                epg.epgPageInc++;
                downloadEpgList(currentDay, ""+epg.epgPageInc);
            }
            return convertView;
        }
    }

    class AsyncTuneRunnable implements Runnable {
        String cmd, description, logo, name;
        EPGOfWeekActivity context;
        boolean canceled;
        String streamUrl;


        public AsyncTuneRunnable(EPGOfWeekActivity ctx, String cmd, String description, String logo, String name) {
            this.context = ctx;
            this.cmd = cmd;
            this.description = description;
            this.logo = logo;
            this.name = name;
        }

        /** The thread will not notify us in this case. */
        public void Cancel() {
            canceled = true;
        }


        @Override
        public void run() {
            boolean tryAgain = false;
            streamUrl = "";
            // Counts 403 answers. Example: the first 403 sets it to 1 and retries with a fresh
            // token; a second 403 sets it to 2 and stops.
            int try403 = 0;

            do {
                String auth = StalkerThread.getAuth();

                // A new bearer token is fetched when none is held yet, or after a 403.
                if (tryAgain || auth == null) {
                    String mac = StalkerThread.getMac();
                    String server = StalkerThread.getHost();

                    // We do try the default path.
                    auth = StalkerProtocol.getBearer(mac, server);
                    StalkerThread.setAuth(auth);

                    // We get to see if we're operating under some other profile.
                    int status = StalkerProtocol.getProfiles(mac, server, auth, context);
                    // Status 2 with stored credentials means a login is needed, after which the
                    // profile is checked again.
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        // We may do a login.
                        if (!StalkerProtocol.doAuth(mac, server, auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {

                            break;
                        }

                        // Operating profile correction.
                        status = StalkerProtocol.getProfiles(mac, server, auth, context);
                    }

                    // Any status other than 0 stops the loop. streamUrl keeps its last value,
                    // which is empty on the first pass.
                    if (status != 0) {
                        // Login has failed if we're here.
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(
                        StalkerThread.getMac(), StalkerThread.getHost(),
                        StalkerThread.getAuth(), "tv_archive", cmd, "", "", "0", "0");

                tryAgain = StalkerProtocol.getLastError() == 403;
                if (tryAgain && ++try403 >= 2) {
                    tryAgain = false;
                }
            } while (tryAgain && !canceled);

            // Cancel only stops the player from opening. A request already in progress still runs
            // to its end.
            if (canceled) return;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.openPlayer(streamUrl, description, logo, name);
                }
            });
        }
    }
}
