/*
 * Shows every launchable app on the device as a grid of tiles and starts the chosen app. onCreate
 * sets the layout background through Glide, applies the title font, and loads the app list into
 * allApps. It then binds that list to AppsAdapter and wires the click and system UI listeners.
 * allApps is shared by the adapter and the click handler, so loadApps must run before the adapter
 * is created. On tablets the activity keeps re-hiding the system bars: after a bar-visibility
 * change, after a two-second delay, and whenever a launched app returns.
 */
package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;
import java.util.Random;

public class AppInstallListNewActivity extends Activity {

    private static final String TAG = "AppInstallListNewActivi";
    /**
     * Tile backgrounds picked at random in getView; it holds six entries, matching the bound
     * passed to nextInt.
     */
    private int[] backgroundArray = {R.drawable.gradient_kodi,
            R.drawable.gradient_hulu,
            R.drawable.gradient_chrome,
            R.drawable.gradient_youtube,
            R.drawable.gradient_skype,
            R.drawable.gradient_fileexplorer};
    /**
     * Read once from resources in onCreate; it decides whether hideActionBar does anything at all.
     */
    boolean tabletSize;

    RelativeLayout mainBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_grid);
        try {
            mainBack = findViewById(R.id.top_relative_layout);
            // The image loads asynchronously into a CustomTarget rather than an ImageView, because
            // it becomes the layout's background drawable.
            Glide.with(this)
                    .load(R.drawable.test1)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            // While loading, and again if loading fails, the layout shows a plain
                            // color instead of the image.
                            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));

                        }
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));

                        }
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                    });
        }catch (Exception e) {
            // Reached only if the Glide call throws synchronously; asynchronous load failures go
            // to onLoadFailed instead.
            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            // Both branches go fullscreen, but only the phone branch keeps the screen on, and only
            // the tablet branch hides the action bar and system bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView myapps = findViewById(R.id.myapps1);
        Typeface font = Typeface.createFromAsset(getAssets(), "santor.otf");
        myapps.setTypeface(font);
        // Must come before the adapter is built, since getCount and getView read allApps directly.
        loadApps();
        gridView = findViewById(R.id.apps_grid_id);

        appsAdapter = new AppsAdapter(getBaseContext());
        gridView.setAdapter(appsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The grid position indexes allApps directly, because the adapter shows the list
                // in order without filtering.
                ResolveInfo app = allApps.get(position);
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
                // Whatever result comes back goes to onActivityResult, which re-hides the bars
                // when the user returns.
                startActivityForResult(launchIntent, 9800);
            }
        });

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Hide the system bars again shortly after they become visible.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // The two-second delay lets the user briefly use the revealed bars
                            // before they are hidden again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideActionBar();
                                }
                            }, 2000);

                        }
                    }
                });
    }


    GridView gridView;
    AppsAdapter appsAdapter;
    /**
     * Filled by loadApps with the activities that answer the launcher query; it is shared by the
     * adapter and the click listener.
     */
    private List < ResolveInfo > allApps;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request and result codes; its only job is to restore the tablet's hidden
        // bars after a launched app returns.
        hideActionBar();
    }
    /**
     * Does nothing on phones, so every caller can invoke it without checking the device type.
     */
    private void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(AppInstallListNewActivity.this);
        }
    }


    /**
     * Inner class so it can read the enclosing activity's allApps and backgroundArray fields
     * without copying them.
     */
    public class AppsAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        public AppsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return allApps.size();
        }

        @Override
        public Object getItem(int i) {
            return allApps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // Recycled views are reused as they are, so each field below is overwritten on every
            // call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apps_grid_item, null);
            }
            try {
                // A new random gradient is chosen on every bind, so a tile's color changes
                // whenever it scrolls back into view. For example, nextInt(6) returning 3 selects
                // the fourth gradient.
                Random random = new Random();
                int posevalue = random.nextInt(6);
                Log.d(TAG, "getView: "+posevalue);
                convertView.setBackgroundResource(backgroundArray[posevalue]);

                ImageView imageView = convertView.findViewById(R.id.app_logo);
                // Icon and label are looked up through the package manager on each bind. If a
                // lookup throws, the error is printed and the view keeps whatever it held before.
                imageView.setImageDrawable(context.getPackageManager().getApplicationIcon(allApps.get(i).activityInfo.packageName));
                imageView.setContentDescription(allApps.get(i).activityInfo.packageName);
                TextView textView = convertView.findViewById(R.id.app_name);
                textView.setText(context.getPackageManager().getApplicationLabel(allApps.get(i).activityInfo.applicationInfo));
            }catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
    //this part is used to load all the apps to display
    private void removeApp(String packageName) {
        // Removes only the first case-insensitive match. The break matters because removing an
        // item shifts the later indices down.
        for (int i = 0; i < allApps.size(); i++) {
            if(allApps.get(i).activityInfo.packageName.equalsIgnoreCase(packageName)) {
                allApps.remove(i);
                break;
            }
        }
    }
    private void loadApps() {
        // An ACTION_MAIN intent with CATEGORY_LAUNCHER matches the entry activities that a home
        // screen would list.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        allApps = getPackageManager().queryIntentActivities(intent, 0);
    }
}
