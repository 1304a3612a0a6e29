/*
 * Turns a millisecond duration into clock text, showing hours only when there is at least one and
 * always padding minutes and seconds to two digits.
 */
package com.lorbenor.play.musics.download;

public class TimeFormatter {
	
	public static String formatDuration(long duration) {
		int hours = (int) (duration / (3600 * 1000));
		int remaining = (int) (duration % (3600 * 1000));
		int minutes = remaining / (60 * 1000);
		remaining = remaining % (60 * 1000);
		int seconds = remaining / 1000;
		String output = "";
		if (hours > 0) {
			output = new StringBuilder(String.valueOf(output)).append(hours)
					.append(":").toString();
		}
		// For 3,725,000 ms: hours 1, remainder 125,000 gives minutes 2 and seconds 5, so
		// "1:02:05"; 65,000 ms gives "01:05".
		output = (minutes < 10) ? output + "0" + minutes : output + minutes;
		output = (seconds < 10) ? output + ":0" + seconds : output + ":"
				+ seconds;
		return output;
	}
	

}
