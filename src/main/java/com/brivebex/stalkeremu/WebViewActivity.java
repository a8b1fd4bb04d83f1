package com.brivebex.stalkeremu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finds the loader URL of the portal in the "portalUrl" extra: server/load.php beside the
 * portal's c/ folder, else portal.php at its root, the first that answers a handshake.
 */
public class WebViewActivity extends Activity {
    static final int RESULT_CANCELLED = 1122;
    boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        final String portal = getIntent().getStringExtra("portalUrl");
        final String mac = getIntent().getStringExtra("mac");
        StalkerProtocol.setAjaxLoader("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String loader : loaderUrls(portal)) {
                    if (cancelled)
                        return;
                    StalkerProtocol.setAjaxLoader(loader);
                    if (!StalkerProtocol.getBearer(mac, "").isEmpty())
                        break;
                    StalkerProtocol.setAjaxLoader("");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    static String[] loaderUrls(String portal) {
        String base = portal == null ? "" : portal;
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        if (base.endsWith("/c"))
            base = base.substring(0, base.length() - 2);
        int slash = base.indexOf('/', base.indexOf("://") + 3);
        String root = slash < 0 ? base : base.substring(0, slash);
        return new String[]{base + "/server/load.php", root + "/portal.php"};
    }

    @Override
    public void onBackPressed() {
        cancelled = true;
        setResult(RESULT_CANCELLED);
        finish();
    }
}
