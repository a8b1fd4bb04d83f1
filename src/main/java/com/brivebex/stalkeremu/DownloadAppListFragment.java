/*
 * Shows a grid of downloadable apps and either launches or downloads and installs the one tapped.
 * onCreateView styles a header in the activity and starts DownloadApplicationList, which fetches
 * Constants.appListUrl off the main thread and parses a JSON array of objects with name, dirFile
 * and logo into AppListItem entries in appData before binding AppsAdapter and a click listener to
 * the grid. A click compares the item's name with labels of launcher apps on the device; a match
 * launches that package. Otherwise, with storage write permission, InstallApplication saves the
 * dirFile URL as app.apk under the files directory with a progress dialog and opens the package
 * installer on it.
 */
package com.brivebex.stalkeremu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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

import com.brivebex.stalkeremu.Config.Constants;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAppListFragment extends Fragment {

    /**
     * Adapter over the fragment's appData list; getView reads entries from appData directly, since
     * getItem returns null.
     */
    public class AppsAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context context;
        int count;

        public AppsAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // Zero rows until the list has been parsed, and zero for an empty array.
            return appData != null ? appData.size() : 0;

        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles the row view when the grid supplies one; a new row is inflated without a
            // parent.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.apps_grid_item, null);
            }

            // Any failure while binding a row is printed, and the row is returned with whatever
            // was set before the failure.
            try {

            	ImageView appLogo = (ImageView) convertView
            			.findViewById(R.id.app_logo);

            	TextView appName = (TextView) convertView
            			.findViewById(R.id.app_name);
            	AppListItem appListItem = new AppListItem();

            	// The cast is needed because appData is a raw ArrayList.
            	appListItem = (AppListItem) appData.get(position);
            	appName.setText(appListItem.getAppName());
            	if(appLogo != null){
            		// Picasso shows placefinal until the logo URL has loaded into the image.
            		Picasso.with(getActivity())
            				.load(appListItem.getLogoUrl())
            				.placeholder(R.drawable.placefinal)
            				.into(appLogo);
            				
            	}


            } catch (Exception e) {
            	e.printStackTrace();
            }


            return convertView;
        }



        public void setCount(int count) {
            this.count = count;
        }

    }

    private static final String TAG = "DownloadAppListFragment";
    /**
     * Holds the most recently started download so the Cancel button in its dialog can reach it;
     * replaced on every download click.
     */
    private InstallApplication install = null;
    /**
     * Label of the matched installed app, used as the key into pkgnames.
     */
    String applicationName = null;
    /**
     * Match flag for the current click; reset to false on both branches afterwards.
     */
    boolean isInstalled = false;
    /**
     * Labels of launcher apps, appended to on every click; pkgnames maps each label to its
     * package, a later app with the same label replacing an earlier one.
     */
    ArrayList<String> appNames = new ArrayList<String>();
    HashMap<String, String> pkgnames = new HashMap<String, String>();
    PackageManager packageManager;
    GridView gridView;
        View view ;
    /**
     * Request code sent with the storage permission request.
     */
    private static final int APPS_REQUEST_CODE = 1222;
    /**
     * Raw list of AppListItem, cleared and refilled on each successful parse.
     */
    ArrayList appData = new ArrayList();
    AppsAdapter appsAdapter;

    public DownloadAppListFragment() {

    }

    /**
     * True only when every listed permission is granted to this process.
     */
    private boolean hasPermissions() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String perm : permissions) {

            if (getActivity().checkCallingOrSelfPermission(perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppsPerms() {

        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // requestPermissions exists only from API 23, so earlier versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().requestPermissions(permission, APPS_REQUEST_CODE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Kept in a field because onPostExecute later finds the grid inside it.
         view = inflater.inflate(R.layout.system_apps_grid, container, false);

        try {
            // The header is looked up in the activity's layout, not this fragment's view; a
            // missing view or font asset is only logged.
            TextView myApps = getActivity().findViewById(R.id.myapps1);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    "santor.otf");
            myApps.setTypeface(font);
            myApps.setText("USER APPS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A new list download starts every time the view is created.
            new DownloadApplicationList().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    class DownloadApplicationList extends AsyncTask<String, String, String>{



        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(Constants.appListUrl);
                HttpURLConnection con = null;
                con = (HttpURLConnection) url.openConnection();

                con.connect();
                // Starts with a 100000-byte buffer and doubles it whenever it fills: after the
                // first 100000 bytes it grows to 200000, then 400000, and so on.
                byte bytes[] = new byte[100000];
                int len = 0;
                try {
                    do {
                        if (len == bytes.length) {
                            bytes = Arrays.copyOf(bytes, len * 2);
                        }
                        int k = con.getInputStream().read(bytes, len, bytes.length - len);
                        // Reading stops at the first call that returns no bytes, which is -1 at
                        // end of stream.
                        if (k > 0) {
                            len = len + k;
                        } else {
                            break;
                        }
                    } while (true);
                } finally {
                    // The connection is closed in finally, even when a read throws.
                    con.disconnect();
                }

                // Only the len bytes actually read are decoded, using the platform default
                // charset.
                return new String(bytes, 0, len);
            } catch (Exception e) {
                // Any failure yields null, which onPostExecute treats as no list.
                return null;
            }
        }

        @Override
		protected void onPostExecute(String strJson) {

            // Nothing is shown when the fetch failed, the body is "NotFound", or the fragment is
            // no longer attached.
            if ((strJson != null) && (!strJson.equals("NotFound")) && getActivity() != null) {
                try {
                    JSONArray jsonArray = new JSONArray(strJson);
                    // Cleared first so a reload replaces rather than duplicates the entries.
                    appData.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A missing key or a non-object entry throws JSONException and aborts the
                        // whole parse; entries added before it stay in appData, but no adapter is
                        // bound.
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        AppListItem listItem = new AppListItem();

                        listItem.setAppName(jsonData.getString("name"));
                        listItem.setAppUrl(jsonData.getString("dirFile"));
                        listItem.setLogoUrl(jsonData.getString("logo"));
                        appData.add(listItem);
                    }
                    Log.d(TAG, "onPostExecute not null");

                    // The grid gets its adapter and listener only after the whole array parsed.
                    gridView = view.findViewById(R.id.apps_grid_id);
                    appsAdapter = new AppsAdapter(getActivity());
                    gridView.setAdapter(appsAdapter);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            // Check whether the app is already installed
                            Intent mainIntent = new Intent(
                                    Intent.ACTION_MAIN, null);
                            // MAIN plus LAUNCHER lists only apps with a launcher entry, so apps
                            // without one are never matched and are offered for download instead.
                            mainIntent
                                    .addCategory(Intent.CATEGORY_LAUNCHER);

                            List mApps = getActivity()
                                    .getPackageManager()
                                    .queryIntentActivities(
                                            mainIntent, 0);
                            for (int i = 0; i < mApps.size(); i++) {
                                String applicationName = (String) getActivity()
                                        .getPackageManager()
                                        .getApplicationLabel(
                                                ((ResolveInfo) mApps
                                                        .get(i)).activityInfo.applicationInfo);
                                PackageInfo info = null;
                                try {
                                    info = getActivity().getPackageManager()
                                            .getPackageInfo(
                                                    ((ResolveInfo) mApps
                                                            .get(i)).activityInfo.packageName,
                                                    0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                appNames.add(applicationName);
                                pkgnames.put(applicationName, info.packageName);
                            }

                            AppListItem listItem = new AppListItem();
                            listItem = (AppListItem) appData.get(position);
                            // Four tests are tried: exact, ignoring case, spaces removed, and
                            // spaces removed ignoring case; only the installed label is trimmed.
                            // An installed "My Player" matches a listed "myplayer" through the
                            // last test.
                            for (int k = 0; k < appNames.size(); k++) {
                                if (appNames.get(k).toString()
                                        .trim()
                                        .equals(listItem
                                                .getAppName())
                                        || appNames.get(k)
                                        .toString()
                                        .trim()
                                        .equalsIgnoreCase(
                                                listItem.getAppName())

                                        || appNames
                                        .get(k)
                                        .toString()
                                        .trim()
                                        .replaceAll(" ",
                                                "")
                                        .equals(listItem
                                                .getAppName()
                                                .replaceAll(
                                                        " ",
                                                        ""))
                                        || appNames
                                        .get(k)
                                        .toString()
                                        .trim()
                                        .replaceAll(" ",
                                                "")
                                        .equalsIgnoreCase(
                                                listItem.getAppName()
                                                        .replaceAll(
                                                                " ",
                                                                ""))) {
                                    // The first matching label wins.
                                    applicationName = appNames
                                            .get(k)
                                            .toString();
                                    isInstalled = true;
                                    break;
                                }
                            }

                            if (isInstalled) {
                                // Launches through the package recorded for the matched label.
                                Intent LaunchAnotherApplicationIntent = getActivity()
                                        .getPackageManager()
                                        .getLaunchIntentForPackage(
                                                pkgnames.get(applicationName));
                                startActivity(LaunchAnotherApplicationIntent);
                                isInstalled = false;
                            } else {
                                isInstalled = false;

                                // Without write permission the click only asks for it; the user
                                // must tap the item again to start the download.
                                if (hasPermissions()) {


                                    // Here view is the tapped grid cell passed to onItemClick, not
                                    // the fragment's view field.
                                    install = new InstallApplication(view.getContext());
                                    install.execute(listItem.getAppUrl());

                                } else {
                                    requestAppsPerms();
                                }
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Logs only while the activity is not finishing.
        if (!getActivity().isFinishing()) {
            try {
                Log.d("Quill", " in onpause ");




            } catch (Exception e) {
                Log.d("Quill", "exception in onpause of detail "
                        + e.getLocalizedMessage());
            }

        }

    }

    class InstallApplication extends
            AsyncTask<String, String, String> {
        ProgressDialog dialog;
        Context context;

        public InstallApplication(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
            // Built before the background work starts: a horizontal bar from 0 to 100 that back
            // and outside taps cannot dismiss, so the Cancel button is the only way out.
            dialog = new ProgressDialog(context);
            dialog.setMessage("Downloading Application..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                            // Cancels through the install field, and cancel(true) also interrupts
                            // the thread; the copy loop checks isCancelled on each pass.
                            install.cancel(true);
                        }
                    });
            try {
                // A failure to show the dialog is ignored and the download still runs.
                dialog.show();
            } catch (Exception e) {

            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                java.net.URL url = new java.net.URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int lengthOfFile = connection.getContentLength();

                // getContentLength gives -1 when the server sends no length; "shut" is returned
                // before any file is created and onPostExecute turns it into the error toast.
                if (lengthOfFile == -1) {
                    return "shut";
                }
                // The directory sits in app-private files storage.
                String appPath = context.getFilesDir()
                        + "/download/";

                Log.d("app Path", appPath);
                File appFilePath = new File(appPath);

                appFilePath.mkdirs();
                // The same name is used each time, so a new download overwrites the previous one.
                File outputFile = new File(appFilePath, "app" + ".apk");

                FileOutputStream fileOutput = new FileOutputStream(outputFile);

                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                long total = 0;

                try {
                    // Ends at end of stream or as soon as the task is cancelled.
                    while ((bufferLength = inputStream.read(buffer)) != -1
                            && !isCancelled()) {
                        total += bufferLength;

                        // Percentage from long arithmetic, so large files do not overflow: 512000
                        // of 2048000 bytes gives 25.
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        fileOutput.write(buffer, 0, bufferLength);
                    }
                } finally {
                    // Both streams are closed even when a read or write throws or the task is
                    // cancelled.
                    fileOutput.close();
                    inputStream.close();
                }

                // The installer opens only for a download that was not cancelled; a cancelled
                // partial file stays on disk, and the path is returned in both cases.
                if (!isCancelled()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File apk = new File(appPath + "app" + ".apk");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // the installer reads the file by its path
                        appFilePath.setExecutable(true, false);
                        apk.setReadable(true, false);
                    }
                    // From API 24 a file URI passed to another app throws, so a FileProvider
                    // content URI is used and the read flag lets the installer open it.
                    // getUriForFile throws unless a provider with this authority covers the
                    // download directory, and the task then returns null.
                    intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(context, "com.brivebex.stalkeremu.provider", apk)
                                    : Uri.fromFile(apk),
                            "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    return appPath;
                } else {
                    return appPath;
                }
            } catch (Exception e) {
                // Any failure yields null, which onPostExecute reports with a toast.
                return null;
            }

        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute once the task was cancelled, so the dialog is
            // dismissed here.
            super.onCancelled();
            Log.d("Quill", "In on Cancelled of asynk task ");
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Quill",
                        "exception in oncancelled of asynk "
                                + e.getLocalizedMessage());
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The value is the percentage string sent by publishProgress.
            int downLoadedValue = Integer.parseInt(values[0]);
            dialog.setProgress(downLoadedValue);
        }

        @Override
        protected void onPostExecute(String value) {
            Log.d("Quill", "In on postexecute of asynk task downloadapplistfragment");
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();

                }
            } catch (Exception e) {
                Log.d("Quill",
                        "Exception in on post execute . "
                                + e.getLocalizedMessage());
            }

            // Null, the text "null" and an empty string show the toast and return; "shut" passes
            // this check and gets the same toast below, while a real path shows nothing further.
            if (value != null && !value.equalsIgnoreCase("null")
                    && !value.isEmpty()) {

            } else {
                Toast.makeText(context,
                        "Sorry, Application cannot be downloaded at the moment !!!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (value != null && value.equals("shut")) {
                Toast.makeText(context,
                        "Sorry, Application cannot be downloaded at the moment !!!",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }
}
