/*
 * Shows a cancelable loading dialog and converts playback positions between milliseconds,
 * "m:ss"/"h:m:ss" strings and 0–100 progress values. loading must run before dismiss, because
 * pDialog is null until then. Each loading call replaces the stored dialog, so only the latest one
 * can be dismissed through this object.
 */
package com.brivebex.stalkeremu.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class Utilities {
	ProgressDialog pDialog;
	public void loading(Context context) {
		pDialog = new ProgressDialog(context,AlertDialog.THEME_HOLO_DARK);
		pDialog.setMessage("Loading. Please wait....");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();

	}
	public void dismiss(){
		pDialog.dismiss();
	}

	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		// 3,725,000 ms gives hours 1, minutes 2 and seconds 5, formatted as "1:2:05"; minutes are
		// never zero-padded.
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		// Both values are cut to whole seconds first: 30,500 of 120,000 ms gives 30/120, which is
		// 25. A total under 1000 ms gives a zero divisor, which yields 0 for a zero position and
		// Integer.MAX_VALUE otherwise.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		// 50 percent of 125,000 ms gives 125 s × 0.5 = 62.5, truncated to 62, so 62,000 ms is
		// returned.
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}
}
