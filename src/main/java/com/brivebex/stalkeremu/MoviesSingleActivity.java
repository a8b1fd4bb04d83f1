/*
 * Shows MoviesSingleFragment full screen in the detail container, with window setup chosen by the
 * isTablet boolean resource.
 */
package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

/**
 * An activity representing a single movie screen.
 */
public class MoviesSingleActivity extends AppCompatActivity {

    private static final String TAG = "MoviesSingleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_single);
        Log.d(TAG, "onCreate: movies single activity");

        // Tablets go full screen and hide both the platform action bar and, on Lollipop or later,
        // the bar that HomeActivity.hideActionBar handles. Other devices go full screen and keep
        // the screen on.
        if (getResources().getBoolean(R.bool.isTablet)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HomeActivity.hideActionBar(this);
            }

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }


        // A new fragment replaces whatever the container holds on every onCreate, including after
        // the activity is recreated.
        MoviesSingleFragment fragment = new MoviesSingleFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.channel_detail_container, fragment);
        ft.commit();
}

}
