/*
 * Hosts AppListFragment in the apps_grid layout and keeps the system bars hidden. Whenever the
 * bars become visible, and whenever a launched app returns a result, it calls
 * HomeActivity.hideActionBar to hide them again.
 */
package com.brivebex.stalkeremu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class AppListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apps_grid);
        // The fragment replaces whatever is in the container. Because it isn't added to the back
        // stack, pressing back from this first screen leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.apps_fragment_container, new AppListFragment()).commit();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Hide the system bars again shortly after they become visible.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Waits two seconds before re-hiding, so the revealed bars stay usable
                            // for a moment.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideActionBar(AppListActivity.this);
                                }
                            }, 2000);

                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when an app launched from the fragment returns, because the fragment starts those
        // apps for a result.
        HomeActivity.hideActionBar(AppListActivity.this);
    }
}
