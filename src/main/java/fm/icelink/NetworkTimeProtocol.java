package fm.icelink;

import java.util.Date;

/**
 * Converts between dates and NTP timestamps as RTCP carries them: 64 bits of seconds since
 * 1 January 1900 (upper 32) and fraction (lower 32), or the compact middle 32 bits of that.
 */
public class NetworkTimeProtocol {

	// Milliseconds from 1 January 1900 to 1 January 1970.
	private static final long EPOCH_OFFSET_MILLIS = 2208988800000L;

	/**
	 * Gets the 64-bit NTP timestamp of a date.
	 */
	public static long dateTimeToNTP(Date date) {
		long millis = date.getTime() + EPOCH_OFFSET_MILLIS;
		long seconds = millis / 1000;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Gets the middle 32 bits of the NTP timestamp of a date: 16 bits of seconds and 16 bits of
	 * fraction.
	 */
	public static long dateTimeToCompactNTP(Date date) {
		return (dateTimeToNTP(date) >>> 16) & 0xFFFFFFFFL;
	}

	/**
	 * Gets the date of a compact NTP timestamp. The compact form keeps only the low 16 bits of
	 * the seconds, so the date is taken as the one nearest to now.
	 */
	public static Date compactNTPToDateTime(long compactNtp) {
		long nowSeconds = dateTimeToNTP(new Date()) >>> 32;
		long seconds = (nowSeconds & ~0xFFFFL) | ((compactNtp >>> 16) & 0xFFFFL);
		if (seconds - nowSeconds > 32768) {
			seconds -= 65536;
		}
		else if (nowSeconds - seconds > 32768) {
			seconds += 65536;
		}
		long millis = seconds * 1000 + ((compactNtp & 0xFFFFL) * 1000 >> 16);
		return new Date(millis - EPOCH_OFFSET_MILLIS);
	}
}
