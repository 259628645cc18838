/*
 * Formats a millisecond count as a clock string, either as minutes and seconds or as hours,
 * minutes and seconds, dropping any leftover milliseconds.
 */
package galvilor.time;

public class TimeHandler {

	// 时间转时间字符串 [mm:ss]
	public static String ConvertToTimeString(int time) {
		String timeStr = "";
		// Minutes are not wrapped at 60, so 3,725,000 ms gives 62:05.
		int minute = (time / 1000) / 60;
		int second = (time / 1000) % 60;
		timeStr = timeStr + String.format("%02d", minute);
		timeStr = timeStr + ':';
		timeStr = timeStr + String.format("%02d", second);
		return timeStr;
	}
	
	// 时间转时分秒字符串 [h:mm:ss]
	public static String ConvertToTimeString2(int time) {
		String timeStr = "";
		
		int allSeconds = time / 1000;
		// Hours are not padded or capped, so 3,725,000 ms gives 1:02:05.
		int hour = allSeconds / 3600;
		int minute = (allSeconds % 3600) / 60;
		int second = allSeconds % 60;
		
		timeStr = timeStr + String.format("%01d", hour);
		timeStr = timeStr + ':';
		timeStr = timeStr + String.format("%02d", minute);
		timeStr = timeStr + ':';
		timeStr = timeStr + String.format("%02d", second);
		return timeStr;
	}
}
