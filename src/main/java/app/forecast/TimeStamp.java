package app.forecast;

import time.TimeUtils;

/**
 * Holds a raw timestamp; toString renders it with TimeUtils.format.
 */
public class TimeStamp {
	public long timestamp;

	public TimeStamp(long timestamp2) {
		timestamp = timestamp2;
	}

	@Override
	public String toString() {
		return TimeUtils.format(timestamp);
	}
}
