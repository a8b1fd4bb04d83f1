/*
 * Device and date helpers: the Android ID, an uppercase hex SHA-1 of the first MAC address string,
 * reformatting of "a-b-c ..." date prefixes, whole-day differences and a seconds-to-"h:m:s"
 * conversion. DATE_FORMAT is an instance field, so getDaysBetweenDates and getPublishDate need a
 * Utils object while the other helpers are static.
 */
package com.brivebex.stalkeremu.Utils;

import android.content.Context;
import android.provider.Settings;

import com.brivebex.stalkeremu.NetworkUtility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class Utils {

    public final String DATE_FORMAT = "d/M/yyyy";

    public static String getSystemId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSignature(Context ctx)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] digest = null;
        try {
            // Hashes the first entry returned by getMacAddresses as UTF-8; the 20-byte digest
            // becomes 40 hex characters.
            digest = md.digest(NetworkUtility.getMacAddresses(ctx)[0].getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // format our SHA-1 string as hexadecimal
        StringBuilder hashString = new StringBuilder();
        for(byte b : digest)
            hashString.append(String.format("%02X", b));

        return hashString.toString();
    }

    public String getPublishDate(String name) {
        try{
            StringTokenizer st = new StringTokenizer(name," ");
            String dateStr = "";
            String date = st.nextToken();
            String[] filds = date.split("-");
            // Takes the first space-separated token and reverses its dash-separated parts, so
            // "aaaa-bb-cc rest" becomes "cc/bb/aaaa". Fewer than three parts throws and yields "".
            dateStr = filds[2]+"/"+filds[1]+"/"+filds[0];
            return dateStr;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public long getDaysBetweenDates(String startDate, String endDate){
        long days=0;
        SimpleDateFormat dfDate  = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        try {
            // Both strings must match d/M/yyyy; a parse failure returns 0. The result is negative
            // when the end date is before the start date.
            days = getUnitBetweenDates(dfDate.parse(startDate), dfDate.parse(endDate), TimeUnit.DAYS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days;
    }

    private static long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit){
        long timeDiff = endDate.getTime() - startDate.getTime();
        // TimeUnit.convert truncates, so a 47-hour difference counts as 1 day.
        return unit.convert(timeDiff, TimeUnit.MILLISECONDS);
    }
    public static String secondsToTimeConversion(int timeInSeconds) {
        // This first hours value is overwritten below. For example, 3725 s gives minutes 62 and
        // seconds 5, then hours 1 and minutes 2, returned unpadded as "1:2:5".
        int hours = timeInSeconds / 60;
        int seconds = -1;
        int minutes = -1;

        minutes = timeInSeconds / 60;

        seconds = timeInSeconds - (minutes * 60);

        hours = minutes / 60;

        minutes = minutes - (hours * 60);
        return hours + ":" + minutes + ":" + seconds;
    }


}
