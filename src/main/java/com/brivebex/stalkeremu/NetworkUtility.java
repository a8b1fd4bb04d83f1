package com.brivebex.stalkeremu;

import android.content.Context;

import com.brivebex.stalkeremu.Utils.Utils;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtility {

    /**
     * Only the first six bytes are written, as upper-case hex pairs. For example
     * {0x00,0x1A,0x79,0x01,0x02,0x03} gives "00:1A:79:01:02:03".
     */
    static String format(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0)
                sb.append(':');
            sb.append(String.format("%02X", a[i]));
        }
        return sb.toString();
    }

    /**
     * The device's MACs as AA:BB:CC:DD:EE:FF, never empty: the one set in the settings' "Change
     * MAC" first, then the network interfaces', else one derived from the system id.
     */
    public static String[] getMacAddresses(Context ctx) {
        List<String> macs = new ArrayList<String>();
        String saved = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .getString("uniquemacidis", "");
        // The saved MAC goes first and unchanged, so index 0 is the user's choice whenever one is
        // set.
        if (!saved.isEmpty())
            macs.add(saved);
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] a = ni.getHardwareAddress();
                // Interfaces without a six-byte hardware address, such as loopback, are skipped.
                if (a == null || a.length != 6)
                    continue;
                String mac = format(a);
                // All-zero addresses are skipped, and an address already listed is not added
                // twice.
                if (!mac.equals("00:00:00:00:00:00") && !macs.contains(mac))
                    macs.add(mac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs only when nothing else was found, so the result is never empty. The same
        // system id always gives the same address.
        if (macs.isEmpty()) {
            String id = Utils.getSystemId(ctx);
            byte[] d = new byte[6];
            try {
                d = MessageDigest.getInstance("MD5").digest((id == null ? "" : id).getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // a MAG-style address: the 00:1A:79 prefix and three bytes of the id's hash
            macs.add(format(new byte[]{0x00, 0x1A, 0x79, d[0], d[1], d[2]}));
        }
        return macs.toArray(new String[0]);
    }
}
