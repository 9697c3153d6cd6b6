/*
 * Wraps a millisecond time; its string form comes from TimeUtils.format.
 */
package app.forecast;

import time.TimeUtils;

public class TimeStamp {
	public long timestamp;

	public TimeStamp(long time) {
		timestamp = time;
	}

	@Override
	public String toString() {
		return TimeUtils.format(timestamp);
	}
}
