/*
 * Shows MovieDramaDetailFragment full screen in the detail container, handing it the launching
 * intent's extras as arguments.
 */
package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

public class MoviesDramaDetailActivity extends AppCompatActivity {

    private static final String TAG = "MoviesDramaDetailActivi";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_detail);
        Log.d(TAG, "onCreate: Moviesdramadetail");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        // getActionBar returns the platform action bar, which can be null under an AppCompat
        // theme, so it is hidden only when present.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The extras may be null; the fragment then gets no arguments and leaves its params unset.
        Bundle arguments = getIntent().getExtras();

        MovieDramaDetailFragment fragment = new MovieDramaDetailFragment();
        fragment.setArguments(arguments);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace puts a new fragment in the container on every onCreate, including after the
        // activity is recreated.
        ft.replace(R.id.channel_detail_container, fragment);
        ft.commit();
    }

}
