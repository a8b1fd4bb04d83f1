/*
 * Runs the home screen of a client that connects to saved portal servers. After start-up it polls
 * connectivity, connects to the first active saved server through a login web view and a client,
 * and reacts to the result with dialogs or follow-up tasks. It also loads a notice ticker, looks
 * up the public IP, location and weather, checks for updates, posts device data, and downloads and
 * installs APKs for tiles whose apps are missing. Delayed runnables drive this work, and timer and
 * setDateTime keep rescheduling themselves until onDestroy sets destroying. Connection state is
 * shared through isConnecting, isConnectRead and neverConnected. Several steps pass results to
 * later ones through static Constants fields.
 */
package com.brivebex.stalkeremu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Config.Constants;
import com.brivebex.stalkeremu.Database.ServerDatabase;
import com.brivebex.stalkeremu.Models.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Implements the server-connection, weather-task and click listener interfaces, so connection
 * callbacks, weather results and taps on every home tile all arrive at this one instance.
 */
@SuppressLint({"SimpleDateFormat", "ShowToast"})
public class HomeActivity extends Activity implements
        StalkerThreadListener,
        ServerConnectListener,
        WeatherTask.WeatherTaskListener,
        View.OnClickListener {


    // Request codes let onRequestPermissionsResult tell which action asked for storage permission.
    // A grant under UPDATE or VODSTU starts a download; a grant under APPS only returns, so the
    // user must tap the tile again.
    private static final int APPS_REQUEST_CODE = 1122;
    private static final int UPDATE_REQUEST_CODE = 4123;
    private static final int VODSTU_REQUEST_CODE = 4328;
    // Set in onCreate and returned by getInstance, so it always refers to the most recently
    // created home activity.
    static HomeActivity currentInstance;
    // Filled once in onCreate from the default display, in pixels, and read through getScreenWidth
    // and getScreenHeight.
    static int displayWidth;
    static int displayHeight;
    static final String TAG = "HomeActivity";
    Button watchDogBt;
    LinearLayout watchDogLay;
    TextView watchDogMsg;
    // macId is the first MAC address reported by NetworkUtility and serialNumber is derived from
    // it. marketTime and marketDate are fixed when onCreate runs and are posted with the device
    // data. All four stay empty strings if the lookup throws.
    String macId = "", serialNumber = "",
            marketTime = "", marketDate = "";
    // Holds the update prompt so that its own button handlers can check isShowing and dismiss it.
    AlertDialog alertDialog;
    AlertDialog dialog;
    String externalIpUrl1, externalIpUrl2;
    JSONParser jParser = new JSONParser();
    // The download task that is currently running. The Cancel button in its progress dialog
    // cancels whatever this field points to, so each new download must be stored here before it
    // executes.
    private frontInstallApplication frontinstall = null;
    // Host of the server last passed to onConnecting. timer copies it into
    // Constants.connectedServerName each time it handles a finished attempt.
    String connectedServerIs = "";
    String phoneInfo = "";
    // Read from the isTablet boolean resource. It decides the full-screen handling, whether the
    // clock is shown, and whether system bars are hidden again after they appear or when an
    // activity returns.
    boolean tabletSize;
    int playingChannelIndex = -1;
    TextView macIdTv, currentTempTV, cityTV;
    ImageView iconIV;
    // Retry bookkeeping for failed connections. Each silent retry increments retryCount inside its
    // delayed reset, and the third one sets retryAgain. The next failure then shows the Error
    // dialog instead.
    boolean retryAgain = false;
    int retryCount = 0;
    // The "file" value from the latest update response. It is kept here so the download can still
    // start after the storage permission is granted later under UPDATE_REQUEST_CODE.
    String updateApkUrl = "";
    private static final int IND_MAC_FORCE_UPDATE = 9113;


    RelativeLayout mainBack;
    TextView showTime, showDate;
    String deviceInfo = "";

    RelativeLayout tvLayout, vodLayout, tvSeriesLayout,
            youtubeLayout,vodStudioLayout;
    RelativeLayout serversLayout;
    // Form fields posted by sendUserDataVolley, built in addAppsAndAdds; until it is assigned,
    // getParams returns null and no fields are sent.
    HashMap<String, String> paramHash;
    LinearLayout settingsLayout;
    // The active server used for the current connection. onActivityResult reads its host and
    // credentials again when it relaunches the login screen.
    Server currentServer;
    // Created in onCreate before any request is made and stopped in onDestroy; every Volley
    // request in this activity goes through it.
    RequestQueue requestQueue;

    // Runs once, 17 s after onCreate. When online, it asks the per-device update URL built from
    // the MAC address, and fetchUpdateInfo shows the update dialog if the answer is anything other
    // than "[]".
    Runnable forceUpdateHandler = new Runnable() {
        @Override
        public void run() {
            try {
                boolean status = isConnectingToInternet(getApplication());
                if (status) {
                    String url = Constants.singleUserUpdateUrl + macId;
                    fetchUpdateInfo(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    AppLocationService appLocationService;
    // Registered in onCreate for ACTION_SCREEN_ON and unregistered in onDestroy. Each time the
    // screen turns on it starts this activity again; CLEAR_TASK together with NEW_TASK drops the
    // existing task, so the new instance runs alone and goes through onCreate again.
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("HomeActivity", "onReceive: screen off ho gai...");
                try {
                    Intent restartIntent = new Intent(HomeActivity.this,
                            HomeActivity.class);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(restartIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };
    // getWatchDog starts a watchdog fetch and re-posts itself every 60 s on watchDogHandler. The
    // first post comes from timer 2 s after a successful connection. timer removes pending posts
    // before it posts, so a reconnection does not start a second loop, and onDestroy removes the
    // callback to end it.
    Handler watchDogHandler = new Handler();
    Runnable getWatchDog = new Runnable() {
        @Override
        public void run() {
            try {
                new getWatchDogInfoTask().execute();
                watchDogHandler.postDelayed(getWatchDog, 60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean checkDone = false;
    // First posted 1.5 s after onCreate. While offline it re-posts itself every 1.2 s. The first
    // time it finds a network it calls addAppsAndAdds and does not post itself again.
    Runnable changeMainScreen = new Runnable() {
        @Override
        public void run() {

            boolean status = isConnectingToInternet(getApplication());
            if (!status) {
                new Handler().postDelayed(changeMainScreen, 1200);
            }

            if (status) {
                addAppsAndAdds();
            }


        }
    };

    private List<ResolveInfo> homeApps = new LinkedList<ResolveInfo>();
    /*
     * TIME AND DATE
     */
    Runnable setDateTime = new Runnable() {
        // Refreshes the tablet clock every 20 s, using 12-hour "hh:mm a" time and "EEE, MMM dd,
        // yyyy" date. The re-post sits inside the try, so an exception while formatting or setting
        // text ends the loop, and setting destroying ends it too.
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
                String formattedTime = df.format(c.getTime());
                String formattedDate = dateFormat.format(c.getTime());
                showTime.setText(formattedTime);
                showDate.setText(formattedDate);
                if (destroying == false) {
                    new Handler().postDelayed(this, 20000);
                }
            } catch (Exception er) {
                Log.d("Bala", "Exception in setTime");
            }
        }
    };
    // Counts how many times onActivityResult has relaunched the login screen because the ajax
    // loader came back empty; it is reset to 0 when the client starts.
    int ajaxRetry = 0, count;
    Thread myThread;
    /*
     * Listening Server Changes
     */
    boolean isConnecting, isConnectRead = true, neverConnected = true;
    // The main connection poll, run every second. neverConnected allows one connection attempt.
    // isConnecting stays true while an attempt runs. isConnectRead false means a finished attempt
    // is waiting to be handled. setConnecting(false) creates that state and runs this body at once
    // instead of waiting for the next tick.
    Runnable timer = new Runnable() {
        public void run() {

            try {

                Boolean online = isConnectingToInternet(getApplication());
                // neverConnected is cleared before the server loop. If no server is active,
                // nothing connects and no further attempt is made until a retry or the Connect
                // Again button sets it back to true.
                if (online && neverConnected) {
                    neverConnected = false;
                    for (Server server : ServerDatabase.getInstance().getServers()) {

                        if (server.isActive()) {
                            currentServer = server;
                            onConnecting(currentServer);
                            break;
                        }
                    }
                    if (!isConnecting) {
                        Log.d("Bala", "if not connected show settings");
                    }
                }
                count += 1;
                if (!online) {
                    if (count >= 0) {
                        {
                        }
                    }
                }

                // Handles a finished attempt once: isConnectRead goes back to true right away, so
                // later ticks skip this block until setConnecting runs again.
                if (!isConnecting && !isConnectRead) {

                    findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                    isConnectRead = true;
                    // A non-zero last error from the protocol means the attempt failed. Protocol
                    // status 1 then gets the Account Expired dialog; any other failure goes to the
                    // retry logic.
                    if (StalkerProtocol.getLastError() != 0) {
                        if (Constants.stalkerProtocolStatus == 1) {

                            AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
                            dialog.setTitle("Account Expired");
                            dialog.setMessage(
                                    "Please contact your provider."
                                            + "\nOR \n" +
                                            "Exit dialog and go to servers option. and connect to your server again.");

                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    dialog.cancel();
                                }
                            });
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            try {
                                dialog.show();
                            } catch (Exception e) {

                            }
                        } else {

                            // The indicator is shown again, and after 1 s the three flags are
                            // reset so the next tick's neverConnected branch reconnects. Trace:
                            // failures one to three retry silently, with retryCount going 1, 2, 3;
                            // the third reset sets retryAgain, so the fourth failure shows the
                            // Error dialog.
                            if (!retryAgain) {
                                findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryCount++;
                                        if (retryCount == 3) {
                                            retryAgain = true;
                                        }
                                        isConnecting = false;
                                        isConnectRead = true;
                                        neverConnected = true;
                                    }
                                }, 1000);
                                Toast.makeText(HomeActivity.this, "Please wait.", Toast.LENGTH_SHORT).show();
                            } else {

                                AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
                                dialog.setTitle("Error");
                                dialog.setMessage(
                                        "Please make sure that your device is properly connected to Internet."
                                                + "\nOR \n" +
                                                "Exit dialog and go to servers option. and connect to your server again.");

                                // Connect Again resets the same flags as the silent retry but
                                // leaves retryCount and retryAgain alone, so every later failure
                                // shows this dialog again.
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Connect Again", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        isConnecting = false;
                                        isConnectRead = true;
                                        neverConnected = true;

                                    }
                                });

                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        dialog.cancel();
                                    }
                                });
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                try {
                                    dialog.show();
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else {

                        // No error was recorded. Status 2 means the account is inactive; any other
                        // status is treated as a successful connection.
                        if (Constants.stalkerProtocolStatus == 2) {

                            AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
                            dialog.setTitle("You account is not active");
                            dialog.setMessage(
                                    "Please contact your provider."
                                            + "\nOR \n" +
                                            "Exit dialog and go to servers option. and connect to your server again.");

                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    dialog.cancel();
                                }
                            });
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            try {
                                dialog.show();
                            } catch (Exception e) {

                            }
                        } else {
                            try {
                                // On success, the series category check runs in the background,
                                // the "ounce" preference is marked, and the watchdog loop restarts
                                // 2 s later.
                                new getTvSeriesInfo().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            SharedPreferences prefs1 = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                            String prefForCheck = prefs1.getString("ounce", "");
                            // The preference is written only the first time; once it holds "good"
                            // it is left alone.
                            if (!prefForCheck.equals("good")) {


                                SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor mEditor = prefs.edit();
                                mEditor.putString("ounce", "good");
                                mEditor.commit();

                            }
                            watchDogHandler.removeCallbacks(getWatchDog);
                            watchDogHandler.postDelayed(getWatchDog, 2000);
                        }
                    }

                    // Runs for every handled outcome, failure or success, so the published server
                    // name follows the last attempt.
                    Constants.connectedServerName = connectedServerIs;
                    Log.d("Bala", "Connected Server in home is " + Constants.connectedServerName);

                }
            } catch (Exception e) {
                e.printStackTrace();


            }
            // The re-post sits outside the try, so an exception during a tick does not stop the
            // poll; only destroying does.
            if (destroying == false) {
                new Handler().postDelayed(this, 1000);
            }
        }
    };
    // Double-back exit flag, set on the first back press and cleared by a delayed runnable 3 s
    // later.
    private Boolean exit = false;
    // Set in onDestroy; timer and setDateTime check it before they re-post, so both loops stop
    // when the activity is destroyed.
    boolean destroying = false;
    private List<ResolveInfo> allApps;

    // Sets hide-navigation and full-screen flags on the decor view both before and after hiding
    // the action bar. It is used on tablets from onCreate, from the system UI listener and from
    // onActivityResult.
    public static void hideActionBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.hide();

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Sets up the screen and starts the delayed chain. The layout and the Volley queue are created
    // first because the later steps use them. timer is posted at 1 s, changeMainScreen at 1.5 s
    // and forceUpdateHandler at 17 s; every post runs only after onCreate returns.
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentInstance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newhome);
        requestQueue = Volley.newRequestQueue(this);

        try {
            mainBack = findViewById(R.id.top_relative_layout);

            // Glide loads the fanart drawable as the root background. The settings background
            // colour is shown while it loads or if loading fails.
            Glide.with(this)
                    .load(R.drawable.fanart)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {


                        }
                    });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        try {
            // The version name must be known before deviceInfo is built below and before
            // addAppsAndAdds appends it to the update URL.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Constants.softwareVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        try {
            // For example, version "1.2" on SDK 25 with model "X" gives "1.2_25_splayer_X".
            deviceInfo = Constants.softwareVersion + "_" + Build.VERSION.SDK_INT + "_splayer_" + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            Calendar c = Calendar.getInstance();
            // A 24-hour time with spaced separators, so 14:05 becomes "14 : 05". It is captured
            // once per creation and posted as the "time" field.
            SimpleDateFormat df = new SimpleDateFormat("HH : mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd - MM - yyyy");
            marketTime = df.format(c.getTime());
            marketDate = dateFormat.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }


        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // Tablets hide the action bar and system bars; other devices go full screen and keep the
        // screen on.
        if (tabletSize) {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();

            // Remember that you should never show the action bar if the
            // status bar is hidden, so hide that too if necessary.

            hideActionBar(this);


        } else {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // These values are reset on every creation because the Constants statics keep their values
        // across activity instances in the same process.
        retryCount = 0;
        retryAgain = false;
        Constants.stalkerProtocolStatus = -1;
        destroying = false;
        Constants.checkServerAdded = false;


        watchDogMsg = findViewById(R.id.wd_msg);
        watchDogBt = findViewById(R.id.wd_bt);
        watchDogLay = findViewById(R.id.wd_layout);


        // Confirming a watchdog message sends the confirmation in the background and hides the
        // panel at once, without waiting for the send to finish.
        watchDogBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new sendConfirmationInfoTask().execute();
                    watchDogLay.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        macIdTv = findViewById(R.id.fmacid);
        iconIV = findViewById(R.id.weather_icon);
        currentTempTV = findViewById(R.id.cur_temp);
        cityTV = findViewById(R.id.city);

        //for getting the width and height of the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        displayHeight = wm.getDefaultDisplay().getHeight();
        displayWidth = wm.getDefaultDisplay().getWidth();


        try {


            // Both branches take the first address. The serial is generated from it with colons
            // encoded as "%3A", so "AA:BB" becomes "AA%3ABB". An empty array throws on index 0,
            // which is caught, and both values stay "".
            String[] macArray = NetworkUtility.getMacAddresses(HomeActivity.this);
            if (macArray.length > 1) {

                serialNumber = StalkerProtocol.generateSerial(macArray[0].replace(":", "%3A"));
                macId = macArray[0];
            } else {
                macId = macArray[0];
                serialNumber = StalkerProtocol.generateSerial(macArray[0].replace(":", "%3A"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        macIdTv.setText(macId + "");


        showTime = findViewById(R.id.showtime);
        showDate = findViewById(R.id.showdate);

        tvLayout = findViewById(R.id.tv_layout);
        vodLayout = findViewById(R.id.movies_layout);
        vodStudioLayout = findViewById(R.id.vodstudio_layout);

        tvSeriesLayout = findViewById(R.id.series_layout);
        youtubeLayout = findViewById(R.id.youtube_layout);
        serversLayout = findViewById(R.id.servers_layout);
        settingsLayout = findViewById(R.id.set_llayout);


        // Every tile routes to onClick, which dispatches by view id.
        tvLayout.setOnClickListener(this);
        vodLayout.setOnClickListener(this);
        vodStudioLayout.setOnClickListener(this);

        tvSeriesLayout.setOnClickListener(this);
        youtubeLayout.setOnClickListener(this);
        serversLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);


        // Handler callbacks run only after onCreate returns, so ServerDatabase.createInstance
        // below has already run when timer first calls getInstance.
        new Handler().postDelayed(changeMainScreen, 1500);
        new Handler().postDelayed(timer, 1000);
        new Handler().postDelayed(forceUpdateHandler, 17000);
        /*
        *  TIME AND DATE WORK
        */
        if (tabletSize) {
            // Tablets show the clock at once and refresh it after 20 s through setDateTime; other
            // devices hide both labels.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
            String formattedTime = df.format(c.getTime());
            String formattedDate = dateFormat.format(c.getTime());
            showTime.setText(formattedTime);
            showDate.setText(formattedDate);
            new Handler().postDelayed(setDateTime, 20000);
        } else {
            showTime.setVisibility(View.GONE);
            showDate.setVisibility(View.GONE);
        }

        ServerDatabase.createInstance(this);

        // Whenever navigation or full-screen mode is dropped, the bars are hidden again 2 s later,
        // but only on tablets.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // The system bars are visible.
                            // Keep the app in full-screen mode.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (tabletSize) {
                                        hideActionBar(HomeActivity.this);
                                    }
                                }
                            }, 2000);
                        }
                    }
                });


    }


    // Fires four independent requests: the notice text, the public IP chain that leads to location
    // and weather, the general update check, and the device data post. Each one answers on its
    // own, so the order of their callbacks is not fixed.
    public void addAppsAndAdds() {
        try {

            String infoUrl = Constants.notifyInfoUrl;
            getMainScreenInfoVolley(infoUrl);

            String fetchPublicIpFromFirstSource = Constants.fetchPublicIpFromFirstSource;
            fetchPublicIpFromSourceOneVolley(fetchPublicIpFromFirstSource);

            String updateUrl = Constants.updateURL + Constants.softwareVersion;
            fetchUpdateInfo(updateUrl);

            try {
                paramHash = new HashMap<>();
                paramHash.put("macid",macId );
                paramHash.put("date", marketDate);
                paramHash.put("time", marketTime);
                paramHash.put("deviceinfo", deviceInfo);

                sendUserDataVolley();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Posts paramHash as form fields. The response body is not used beyond a log line, and errors
    // are only logged.
    private void sendUserDataVolley() {

        String url = Constants.sendUserInfo;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("mylog", "Final Response: ");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("mylog", "Volley error : " + error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // getParams copies the keys into an array and then into a new map, so Volley gets
                // its own map rather than paramHash itself.
                if (paramHash == null) {
                    return null;
                }
                Map<String, String> fnlPH = new HashMap<>();
                String[] keys = new String[paramHash.keySet().size()];
                paramHash.keySet().toArray(keys);

                for (String key : keys)
                    fnlPH.put(key, paramHash.get(key));

                params = fnlPH;
                return params;
            }

        };
        requestQueue.add(stringRequest);
    }

    // A response of "[]" (after trim) means no update. Anything else is parsed as a JSON object
    // whose "file" value is stored in updateApkUrl before the prompt is built. Both the general
    // check and the per-device check go through here, so each can show its own prompt.
    private void fetchUpdateInfo(String url) {

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                if (!response.trim().equals("[]")) {
                    try {


                        JSONObject jsn = new JSONObject(response);
                        updateApkUrl = jsn.getString("file");

                        AlertDialog.Builder builder = null;
                        // On Android 6.0 and later the prompt uses the custom dialog style.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder = new AlertDialog.Builder(
                                    HomeActivity.this, R.style.MyAlertDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(HomeActivity.this);

                        }

                        String message = "Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n";

                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(
                                        "Update",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // With storage permission the download starts at
                                                // once. Otherwise permission is requested, and a
                                                // grant under UPDATE_REQUEST_CODE starts the
                                                // download from updateApkUrl.
                                                if (hasPermissions()) {
                                                    if (alertDialog.isShowing()) {
                                                        alertDialog.dismiss();
                                                    }
                                                    frontinstall = new frontInstallApplication(HomeActivity.this);

                                                    frontinstall.execute(updateApkUrl);
                                                } else {
                                                    requestUpdatePerms();
                                                }
                                            }
                                        })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {

                                                if (alertDialog.isShowing()) {
                                                    alertDialog.dismiss();
                                                }
                                            }
                                        });

                        alertDialog = builder.create();

                        try {
                            alertDialog.show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        error.printStackTrace();
                    }
                }
        );

        requestQueue.add(request);
    }


    // The trimmed response body is taken as the IP and appended to fetchLogLatUrl. If this source
    // fails, the second source is tried.
    private void fetchPublicIpFromSourceOneVolley(String url) {

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    String fetchLogLatUrl = Constants.fetchLogLatUrl + response.trim();
                    fetchLogLatVolley(fetchLogLatUrl);
                } catch (Exception ex) {

                    Log.d("Bala", "Exception in onPublicIpPostConcluded " + ex.getLocalizedMessage());
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        String fetchPublicIpFromSecondSource = Constants.fetchPublicIpFromSecondSource;
                        fetchPublicIpFromSourceTwoVolley(fetchPublicIpFromSecondSource);
                    }
                }
        );

        requestQueue.add(request);
    }

    // Same handling as the first source. If this one also fails, the location and weather chain
    // ends without any message.
    private void fetchPublicIpFromSourceTwoVolley(String url) {

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    String fetchLogLatUrl = Constants.fetchLogLatUrl + response.trim();
                    fetchLogLatVolley(fetchLogLatUrl);

                } catch (Exception ex) {
                    Log.d("Bala", "Exception in onPublicIpPostConcluded " + ex.getLocalizedMessage());
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error

                    }
                }
        );

        requestQueue.add(request);
    }


    // Stores the "lat" and "lon" strings in Constants, then starts a thread whose runnable hands
    // displayWeather to the UI thread. A missing key throws before the thread starts, so the
    // weather is skipped.
    private void fetchLogLatVolley(String url) {
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Constants.latitude = response.getString("lat");
                            Constants.longitude = response.getString("lon");


                            Runnable r = new CountDownRunner();
                            myThread = null;
                            myThread = new Thread(r);
                            myThread.start();                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d(TAG, "onErrorResponse: fetchLogLatVolley");
            }
        });

        requestQueue.add(objectRequest);
    }

    // Moves displayWeather onto the UI thread, since it can create a location service and start an
    // AsyncTask.
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    displayWeather(HomeActivity.this);
                } catch (Exception e) {
                    Log.d("Bala", "Exception in dowork" + e.getLocalizedMessage());
                }
            }
        });
    }

    // The request URL is weatherURL followed by lat, lon and APPID. On Android 6.0 and later it
    // always uses the coordinates from the IP lookup. Earlier versions use a GPS fix when the GPS
    // provider is on and a location is returned, and fall back to the IP coordinates otherwise. In
    // every branch the result arrives in onPostExecuteConcluded.
    public void displayWeather(Context context) {
        String lat, lon, fullURL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                lat = Constants.latitude;
                lon = Constants.longitude;

                fullURL = Constants.weatherURL + "lat="
                        + lat + "&lon=" + lon + "&APPID="
                        + Constants.APPID;
                Log.d(TAG, "displayWeather: ");
                WeatherTask weatherTask = new WeatherTask();
                weatherTask.setListener(this);
                weatherTask.execute(fullURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            if (displayGpsStatus()) {

                Log.d("Bala", "in if of display weather");
                try {


                    appLocationService = new AppLocationService(
                            context);

                    Location gpsLocation = appLocationService
                            .getLocation();

                    if (gpsLocation != null) {
                        double latitude = gpsLocation.getLatitude();
                        double longitude = gpsLocation.getLongitude();
                        String weatherUrl = Constants.weatherURL + "lat="
                                + latitude + "&lon=" + longitude + "&APPID="
                                + Constants.APPID;

                        WeatherTask weatherTask = new WeatherTask();
                        weatherTask.setListener(this);
                        weatherTask.execute(weatherUrl);


                    } else {
                        Log.d("Bala", "in inner else of display weather");
                        try {

                            lat = Constants.latitude;
                            lon = Constants.longitude;

                            fullURL = Constants.weatherURL + "lat="
                                    + lat + "&lon=" + lon + "&APPID="
                                    + Constants.APPID;

                            WeatherTask weatherTask = new WeatherTask();
                            weatherTask.setListener(this);
                            weatherTask.execute(fullURL);
                        } catch (Exception e) {

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Bala", "Exception in display weather in if");
                }
            } else {
                Log.d("Bala", "in else of display weather");
                try {

                    lat = Constants.latitude;
                    lon = Constants.longitude;

                    fullURL = Constants.weatherURL + "lat="
                            + lat + "&lon=" + lon + "&APPID="
                            + Constants.APPID;

                    WeatherTask weatherTask = new WeatherTask();
                    weatherTask.setListener(this);
                    weatherTask.execute(fullURL);
                } catch (Exception e) {
                    Log.d("Bala", "Exception in display weather in else");
                }



            }
        }


    }


    @Override
    public void onPreExecuteConcluded() {


    }

    // A null result is ignored. Otherwise the raw text is kept in Constants.weatherObj and the
    // views are updated on the UI thread.
    @Override
    public void onPostExecuteConcluded(String result) {

        if (result != null) {
            Constants.weatherObj = result;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateWeatherResult(result);
                }
            });

        }
    }

    // If "image_str" is "iconNotFound", the drawable named "a" plus image_code is used, so
    // image_code "01d" looks up "a01d"; an id of 0 leaves the icon unchanged. Any other image_str
    // is decoded from Base64 into a bitmap. City and temperature are set only when the "weather"
    // key is present.
    public void updateWeatherResult(String result) {
        try {
            Log.d(TAG, "Update weather: "+result);
            JSONObject json = new JSONObject(result);
            if(!json.isNull("image_str")){
                String imgBase = (String) json.get("image_str");
                if(imgBase.equalsIgnoreCase("iconNotFound") && imgBase.equals("iconNotFound")){
                    Resources res = getBaseContext().getResources();
                    int drawableId = getResources().getIdentifier("a"
                            + (String) json.get("image_code"), "drawable",
                            "com.brivebex.stalkeremu");
                    if (drawableId != 0) {
                        Drawable drawable = res.getDrawable(drawableId);
                        iconIV.setImageDrawable(drawable);
                    }
                }else{

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        byte[] imageBytes = Base64.decode(imgBase, Base64.DEFAULT);
                        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        iconIV.setImageBitmap(decodedImage);
                    }else {
                        byte[] decodedString = Base64.decode(imgBase, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        iconIV.setImageBitmap(bitmap);
                    }
                }
            }

            if(!json.isNull("weather")){
                //show weather info...
                cityTV.setText((String)json.get("location"));
                currentTempTV.setText((String)json.get("current_temp"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Shows the "info" string from the notice URL in the scrolling text view; a missing key or
    // request error is only printed.
    private void getMainScreenInfoVolley(String url) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    TextView scrollText = findViewById(R.id.scrollText);
                    scrollText.setSelected(true);
                    scrollText.setText(response.getString("info"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        requestQueue.add(request);

    }

    // Lists launcher activities and launches the first one whose package starts with the given
    // prefix. If none matches, the APK is downloaded when storage permission is held. Otherwise
    // permission is requested under APPS_REQUEST_CODE, whose grant starts nothing.
    public void installExternalApp(String youtPrefix, String youtubeApk) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager()
                .queryIntentActivities(mainIntent, 0);
        ResolveInfo adplaye = new ResolveInfo();
        ResolveInfo installedApp = findMyApp(pkgAppsList, youtPrefix);
        if (installedApp != null) {
            Log.d("Bala", "app package name is: "
                    + installedApp.toString());
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(
                            installedApp.activityInfo.packageName);
            startActivity(intent);
        } else {
            try {

                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(youtubeApk);
                } else {
                    requestAppsPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Each tile's action has its own try, so a failure in one action is printed and does not reach
    // the outer handler.
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.vodstudio_layout:
                    try {
                        Intent i = new Intent(HomeActivity.this, AppListActivity.class);
                        startActivityForResult(i, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case R.id.tv_layout:
                    try {
                        loadChannels();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case R.id.movies_layout:
                    try {
                        loadMovies();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case R.id.series_layout:
                    try {
                        // The series screen opens only when an auth value exists and
                        // Constants.hasTvSeries is true; otherwise the user sees "Section Is
                        // Empty...".
                        if (StalkerThread.getAuth() != null) {
                            if (Constants.hasTvSeries) {
                                loadSeries();
                            } else {
                                Toast.makeText(this, "Section Is Empty...", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "Section Is Empty...", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case R.id.youtube_layout:
                    try {
                        installExternalApp("com.google.android.youtube", Constants.youtubeApkUrl);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case R.id.servers_layout:
                    try {
                        showSettings();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case R.id.set_llayout:
                    try {
                        Intent settingsIntent = new Intent(this,
                                SettingActivity.class);

                        startActivityForResult(settingsIntent, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Works like installExternalApp but uses findApp and startActivityForResult. A missing
    // permission is requested under VODSTU_REQUEST_CODE, and a grant then downloads
    // Constants.vodStudioApkUrl rather than the apkUrl passed here.
    public void installVodStudioApp(String packagePrefix, String apkUrl) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager()
                .queryIntentActivities(mainIntent, 0);
        ResolveInfo adplaye = new ResolveInfo();
        ResolveInfo installedApp = findApp(pkgAppsList, packagePrefix);
        if (installedApp != null) {

            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(
                            installedApp.activityInfo.packageName);
            startActivityForResult(intent, 0);
        } else {
            try {

                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(apkUrl);
                } else {
                    requestVodStuPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Open File Explorer Application
     */

    public void openFileExolorerApp(String packagePrefix) {
        // Launches the first launcher app matching the prefix with request code 9808, or shows a
        // toast when none matches.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager()
                .queryIntentActivities(mainIntent, 0);
        ResolveInfo adplaye = new ResolveInfo();
        ResolveInfo installedApp = findMyApp(pkgAppsList, packagePrefix);
        if (installedApp != null) {

            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(
                            installedApp.activityInfo.packageName);
            startActivityForResult(intent, 9808);
        } else {
            Toast.makeText(this, "Application Not Found", Toast.LENGTH_SHORT).show();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestVodStuPerms() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        int permsRequestCode = VODSTU_REQUEST_CODE;
        // Runtime permission requests exist only from Android 6.0, so on older versions no request
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, permsRequestCode);
        }
    }

    private void requestIndForceUpdatePerms() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        int permsRequestCode = IND_MAC_FORCE_UPDATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, permsRequestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestUpdatePerms() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        int permsRequestCode = UPDATE_REQUEST_CODE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, permsRequestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppsPerms() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        int permsRequestCode = APPS_REQUEST_CODE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, permsRequestCode);
        }
    }

    // Checks each listed permission with checkCallingOrSelfPermission and returns false at the
    // first one that is not granted.
    private boolean hasPermissions() {

        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        for (String perm : perms) {
            int res = HomeActivity.this.checkCallingOrSelfPermission(perm);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions, int[] grantResults) {
        // Only one permission is ever requested, so only grantResults[0] is checked; the length
        // test covers an interrupted request, which returns an empty array. After a denial, a
        // toast appears only when the system would show a rationale.
        switch (permsRequestCode) {

            /*
             *  Application Permissions
             */
            case APPS_REQUEST_CODE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Toast.makeText(HomeActivity.this,
                                "Oops you just denied the permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            // Updating Perms
            case UPDATE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(updateApkUrl);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Toast.makeText(HomeActivity.this,
                                "Oops you just denied the permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            // Vod Studio Perms
            case VODSTU_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    frontinstall = new frontInstallApplication(HomeActivity.this);
                    frontinstall.execute(Constants.vodStudioApkUrl);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Toast.makeText(HomeActivity.this,
                                "Oops you just denied the permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;


        }
    }

    // Linear search in list order, returning the first package that starts with the prefix, so
    // "com.example" also matches "com.example.tv". It returns null when nothing matches.
    private ResolveInfo findMyApp(List<ResolveInfo> apps, String packagePrefix) {
        ResolveInfo myApp = null;
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo app = apps.get(i);
            if (app.activityInfo.packageName.startsWith(packagePrefix)) {
                myApp = app;
                break;
            }
        }
        return myApp;
    }


    public List<ResolveInfo> getAllApps() {
        return allApps;
    }


    // Same prefix search as findMyApp; it is used by installVodStudioApp.
    private ResolveInfo findApp(List<ResolveInfo> apps, String packagePrefix) {
        ResolveInfo myApp = null;
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo app = apps.get(i);
            if (app.activityInfo.packageName.startsWith(packagePrefix)) {
                myApp = app;
                break;
            }
        }
        return myApp;
    }

    protected void onResume() {
        super.onResume();
        Log.d("Bala", "in onresume of home");
        checkDone = true;
    }

    protected void onPause() {
        super.onPause();
        Log.d("Bala", "in onpause of home");
    }

    protected void onStop() {
        super.onStop();
        Log.d("Bala", "in onstop of home");

    }

    // Reports whether the GPS location provider is enabled in secure settings. displayWeather uses
    // it before Android 6.0 to decide whether to try a GPS fix.
    public Boolean displayGpsStatus() {
        Boolean value;
        ContentResolver contentResolver = getBaseContext()
                .getContentResolver();
        boolean gpsStatus = Settings.Secure
                .isLocationProviderEnabled(contentResolver,
                        LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            value = true;

        } else {
            value = false;
        }
        return value;
    }

    // Request code 111 is the login web view. Cancel hides the indicator. Otherwise an empty ajax
    // loader relaunches the login while ajaxRetry++ < 3. Trace: results one to three relaunch,
    // with ajaxRetry going 1, 2, 3; the fourth starts the client anyway and resets ajaxRetry to 0.
    // A non-empty loader skips the increment and starts the client.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            Log.d(TAG, "onActivityResult: DONE "+requestCode+" "+resultCode);
            if (resultCode == WebViewActivity.RESULT_CANCELLED) {
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                Toast.makeText(this, "Connection Cancelled.", Toast.LENGTH_SHORT).show();
            } else {

                if (StalkerProtocol.getAjaxLoader().isEmpty() && ajaxRetry++ < 3) {

                    Intent intent = new Intent(this, WebViewActivity.class);
                    String portal = currentServer.getHost();
                    if (!(portal.startsWith("http://") || portal.startsWith("https://"))) {
                        portal = "http://" + portal;
                    }
                    intent.putExtra("portalUrl", portal);
                    intent.putExtra("user", currentServer.getUsername());
                    intent.putExtra("mac", currentServer.getMac());
                    intent.putExtra("pass", currentServer.getPassword());
                    startActivityForResult(intent, 111);
                } else {
                    // start client
                    StalkerClient client = new StalkerClient(this, this);
                    client.start();
                    ajaxRetry = 0;
                }
            }
        }

        // Any returning activity can bring the system bars back, so tablets hide them again here.
        if (tabletSize) {
            hideActionBar(this);
        }

    }

    private void showSettings() {
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        this.startActivityForResult(intent, 0);
    }

    // Any call marks a result as waiting by clearing isConnectRead. A value of true keeps timer
    // from handling it until the attempt finishes; false runs timer at once on the UI thread.
    @Override
    public void setConnecting(boolean value) {
        this.isConnecting = value;
        isConnectRead = false;

        if (!value) { // finished connection
            runOnUiThread(timer);
        }
    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    // The first active server becomes currentServer and the channels screen opens with an empty
    // lastPlay. Without one, the user is told to add a server, and when a server was connected
    // earlier two extra toasts suggest retrying or restarting.
    void loadChannels() {
        List<Server> s = ServerDatabase.getInstance().getServers();
        boolean found = false;
        for (Server es : s) {
            if (es.isActive()) {
                currentServer = es;
                found = true;
                break;
            }
        }
        if (found) {
            if (tabletSize) {
                Intent channelsIntent = new Intent(HomeActivity.this, ChannelsNewActivity3.class);
                channelsIntent.putExtra("lastPlay", "");
                startActivityForResult(channelsIntent, 0);
            } else {
                Intent channelsIntent = new Intent(HomeActivity.this, ChannelsNewActivity3.class);
                channelsIntent.putExtra("lastPlay", "");
                startActivityForResult(channelsIntent, 0);
            }
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Bala", "not found");
            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
        }
    }

    // Same server lookup as loadChannels, but it opens the movies screen.
    void loadMovies() {
        List<Server> s = ServerDatabase.getInstance().getServers();
        boolean foundServer = false;
        for (Server es : s) {
            if (es.isActive()) {
                currentServer = es;
                foundServer = true;
                break;
            }
        }
        if (foundServer) {
            Log.d("Bala", "found");
            Intent vodIntent = new Intent(HomeActivity.this, MoviesActivity.class);
            startActivityForResult(vodIntent, 0);
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Bala", "not found");
            Toast.makeText(this, "Go To Servers Option And Add A Server....", Toast.LENGTH_SHORT).show();
        }
    }

    // Same lookup again, but it opens the series screen; when no server is active it opens the
    // server settings instead of showing the add-server toast.
    void loadSeries() {
        List<Server> s = ServerDatabase.getInstance().getServers();
        boolean foundServer = false;
        for (Server es : s) {
            if (es.isActive()) {
                currentServer = es;
                foundServer = true;
                break;
            }
        }
        if (foundServer) {
            Intent vodIntent = new Intent(HomeActivity.this, TvSeriesActivity.class);
            startActivityForResult(vodIntent, 0);
        } else {
            if (Constants.checkServerAdded) {
                Toast.makeText(this, "Server is Not responding, Try again", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Or Restart Application.", Toast.LENGTH_LONG).show();
            }
            Log.d("Bala", "not found");
            showSettings();
        }
    }

    // A second back press within 3 s finishes the activity; the first press only shows a toast and
    // arms the exit flag.
    @Override
    public void onBackPressed() {

        if (exit) {
            finish(); // finish activity
        } else {
            Toast
                    .makeText(this, "Press Back again to Exit.",
                            Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
    }

    // Handles the back key directly and returns true, using the same exit flag and 3 s window as
    // onBackPressed.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exit) {
                finish(); // finish activity
            } else {
                Toast
                        .makeText(this, "Press Back again to Exit.",
                                Toast.LENGTH_SHORT).show();
                exit = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Setting destroying stops the timer and clock loops at their next run. The watchdog callback
    // is removed, queued Volley requests are stopped, and the screen-on receiver is unregistered.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroying = true;
        watchDogHandler.removeCallbacks(getWatchDog);
        requestQueue.stop();


        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
        }
        Log.d("Bala", "in ondestory of home");
    }

    // Binds the server to StalkerThread and clears cached channels before the login web view opens
    // under request code 111 with the portal, user, MAC and password. setConnecting(true) then
    // holds back timer's result handling until a later setConnecting(false).
    @Override
    public void onConnecting(Server server) {
        currentServer = server;
        StalkerThread.setServer(server);

        ChannelManager.clearAll();
        Channel.clear();
        Intent intent = new Intent(this, WebViewActivity.class);
        String portal = currentServer.getHost();
        if (!(portal.startsWith("http://") || portal.startsWith("https://"))) {
            portal = "http://" + portal;
        }
        intent.putExtra("portalUrl", portal);
        intent.putExtra("user", currentServer.getUsername());
        intent.putExtra("mac", currentServer.getMac());
        intent.putExtra("pass", currentServer.getPassword());
        startActivityForResult(intent, 111);

        setConnecting(true);

        findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);

        connectedServerIs = server.host;
        Constants.checkServerAdded = true;
    }

    public static HomeActivity getInstance() {
        return currentInstance;
    }


    // Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED, and false
    // when the service or its list is null.
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }

    // Fetches watchdog data in the background using StalkerThread's MAC, host and auth. On the UI
    // thread the panel is shown when Constants.deviceMessageStatus is not "0" and
    // Constants.deviceMessage is not empty.
    public class getWatchDogInfoTask extends AsyncTask<Integer, String, String> {
        protected String doInBackground(Integer... progress) {

            try {
                StalkerProtocol.getWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                if(!Constants.deviceMessageStatus.equals("0") && !Constants.deviceMessage.isEmpty() && watchDogLay!=null){
                    watchDogMsg.setText(Constants.deviceMessage);
                    if(watchDogLay.getVisibility() == View.GONE){
                        watchDogLay.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Sends the current event id and then clears the message, event id and status fields, so later
    // watchdog polls do not show that panel again unless those fields are filled once more.
    public class sendConfirmationInfoTask extends AsyncTask<Integer, String, String> {
        protected String doInBackground(Integer... progress) {

            try {
                StalkerProtocol.sendWatchDogInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), Constants.deviceEventId);
                Constants.deviceMessage = "";
                Constants.deviceEventId = "";
                Constants.deviceMessageStatus = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

    }
    // Downloads an APK to private storage while a progress dialog is shown, then opens the system
    // installer. The result string tells onPostExecute whether to show a failure toast.
    class frontInstallApplication extends AsyncTask<String, String, String> {
        Context context;
        ProgressDialog dialog;

        public frontInstallApplication(Context con) {
            context = con;
        }

        /**
         * The dialog cannot be dismissed by back or an outside tap; its Cancel button cancels the
         * task held in frontinstall.
         */
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Downloading Application..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            frontinstall.cancel(true);
                        }
                    });
            try {
                dialog.show();
            } catch (Exception c) {
            }
            super.onPreExecute();
        }

        /**
         * An unknown length (-1) returns "shut". The file goes to filesDir/download/app.apk, and
         * any earlier copy is deleted first. Progress is total * 100 / length, held in a long, so
         * 512 KiB of 2 MiB gives 25. Cancellation is checked for each 1 KiB chunk, and a cancelled
         * download returns the path without installing.
         */
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection c = (HttpURLConnection) url
                        .openConnection();
                c.setRequestMethod("GET");
                c.connect();
                int lenghtOfFile = c.getContentLength();
                if (lenghtOfFile == -1) {

                    return "shut";

                }

                String PATH = getFilesDir()
                        + "/download/";

                Log.d("app Path", PATH);

                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "app.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                long total = 0;
                int len = 0;
                try {
                    while ((len = is.read(buffer)) != -1) {

                        if (isCancelled()) {
                            break;
                        } else {
                            total += len;
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            fos.write(buffer, 0, len);
                        }
                    }
                } finally {
                    fos.close();
                    is.close();
                }
                if (!isCancelled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        Uri uri = FileProvider.getUriForFile(HomeActivity.this, "com.brivebex.stalkeremu.provider", new File(PATH + "app.apk"));

                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri,
                                "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(install);
                        return PATH;

                    } else {
                        // The directory and file permissions are widened for all users, not only
                        // the owner, before a plain file URI is sent.
                        file.setExecutable(true, false); // the installer reads the file by its path
                        outputFile.setReadable(true, false);
                        Uri iUri = Uri.fromFile(new File(PATH, "app.apk"));
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(iUri,
                                "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install);
                        return PATH;

                    }
                } else {
                    return PATH;
                }

            } catch (Exception ex) {
                return null;
            }

        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the progress
         * dialog must also be dismissed here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                Log.d("Bala", "exception in oncancelled of asynk " + ex.getLocalizedMessage());
            }
        }

        /**
         * Each update is the percentage string published by doInBackground.
         */
        protected void onProgressUpdate(String... progress) {
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * "shut", null, empty or "null" show the failure toast; a real path means the installer
         * was started or the download was cancelled.
         */
        protected void onPostExecute(String apath) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                Log.d("Bala", "Exception in on post execute . " + ex.getLocalizedMessage());
            }
            if (apath != null && !apath.equalsIgnoreCase("null")
                    && !apath.isEmpty()) {
                if (apath.equals("shut")) {
                    Toast.makeText(
                            context,
                            "Sorry, Application cannot be downloaded at the moment !!!",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(
                        context,
                        "Sorry, Application cannot be downloaded at the moment !!!",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }
    // Runs on the thread started by fetchLogLatVolley; doWork immediately moves the weather call
    // to the UI thread.
    class CountDownRunner implements Runnable {
        public void run() {
            try {
                doWork();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Runs the series category check in the background with StalkerThread's MAC, host and auth
    // after a successful connection; the result string is not used.
    public class getTvSeriesInfo extends AsyncTask<Integer, String, String> {
        protected String doInBackground(Integer... progress) {

            try {

                StalkerProtocol.testTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public static void changeNetworkImage(String mUrl){


    }
}
