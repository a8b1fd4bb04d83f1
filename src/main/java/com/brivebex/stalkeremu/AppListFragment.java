/*
 * Lists the device's launchable apps in a grid, minus a fixed set of excluded packages. A
 * placeholder "User Apps" tile is inserted as the first cell. Tapping that tile opens
 * DownloadAppListFragment when a network connection exists, and shows a toast otherwise. Tapping
 * any other tile launches that app. loadApps builds allApps before the adapter is created, and
 * both the adapter and the click listener index into that same list. The title TextView belongs to
 * the host activity's layout, not the fragment's layout.
 */
package com.brivebex.stalkeremu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AppListFragment extends Fragment {

    private static final String TAG = "AppListFragment";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.system_apps_grid, container, false);
        try {
            // Looked up through getActivity because myapps1 lives in the host activity's layout.
            // Any failure in this lookup only skips the title styling.
            TextView myapps = getActivity().findViewById(R.id.myapps1);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "santor.otf");
            myapps.setTypeface(font);
            myapps.setText("SYSTEM APPS");
        }catch (Exception e) {
            e.printStackTrace();
        }
        rootView = view;
        // Must run before the adapter is built, since getCount reads allApps and is null until
        // this call.
        loadApps();
        gridView = view.findViewById(R.id.apps_grid_id);

        appsAdapter = new AppsAdapter(view.getContext());
        gridView.setAdapter(appsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                if(position == 0 ) {
                    // The first cell is the inserted "User Apps" entry: the downloadable apps when
                    // online, else a warning.
                    if(NetworkUtil.getConnectivityStatusString(v.getContext()).equals("none")) {
                        Toast.makeText(v.getContext(), "Please make sure that your device is connected with internet. Then try again. ", Toast.LENGTH_LONG).show();
                    } else {
                        // Added to the back stack, so pressing back returns to this grid rather
                        // than closing the activity.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.apps_fragment_container, new DownloadAppListFragment())
                                .addToBackStack(null).commit();
                    }
                }else {
                    // Positions above 0 map straight to real apps, because loadApps inserts only
                    // one placeholder and it sits at index 0.
                    ResolveInfo app = allApps.get(position);
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
                    startActivityForResult(launchIntent, 9800);
                }
            }
        });

        gridView.requestFocus();
        return view;

    }

    GridView gridView;
    AppsAdapter appsAdapter;
    View rootView;
    private List < ResolveInfo > allApps;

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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apps_grid_item, null);
            }
            try {
                ImageView imageView = convertView.findViewById(R.id.app_logo);
                TextView textView = convertView.findViewById(R.id.app_name);
                // The sentinel package name marks the placeholder. It has to be checked first,
                // because the placeholder has no applicationInfo and no installed package for the
                // lookups below.
                if(allApps.get(i).activityInfo.packageName.equals("userappsare")) {
                    Log.d(TAG, "getView: "+i);
                    imageView.setImageResource(R.drawable.user_apps);
                    textView.setText("User Apps");
                }else {
                    imageView.setImageDrawable(context.getPackageManager().getApplicationIcon(allApps.get(i).activityInfo.packageName));
                    imageView.setContentDescription(allApps.get(i).activityInfo.packageName);
                    textView.setText(context.getPackageManager().getApplicationLabel(allApps.get(i).activityInfo.applicationInfo));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
    //this part is used to load all the apps to display
    private void removeApp(String packageName) {
        // Only the first case-insensitive match is removed, and breaking out right after the
        // removal avoids walking the shifted indices.
        for (int i = 0; i < allApps.size(); i++) {
            if(allApps.get(i).activityInfo.packageName.equalsIgnoreCase(packageName)) {
                allApps.remove(i);
                break;
            }
        }
    }
    private void loadApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Called during onCreateView, while the fragment is attached, so getActivity is expected
        // to be non-null here.
        allApps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // Each call removes one package, if present, from the grid; a name that isn't installed
        // leaves the list unchanged.
        removeApp("android.rk.RockVideoPlayer");
        removeApp("com.android.Camera");
        removeApp("com.android.settings");
        removeApp("com.rockchip.mediacenter");
        removeApp("com.selfip.updater");
        removeApp("com.selfip.setter");
        removeApp("com.selfip.poweroff");
        removeApp("com.google.android.gms");
        removeApp("com.google.android.youtube");
        removeApp("com.android.vending");
        // A minimal ResolveInfo carrying only a package name. Inserting it after the removals
        // guarantees it occupies position 0, which the click listener relies on.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "userappsare";
        allApps.add(0,resolveInfo);
    }
}
