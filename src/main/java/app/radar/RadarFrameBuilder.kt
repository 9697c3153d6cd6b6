/*
 * Turns the timestamp lists in radar capabilities into chronological RadarFrame lists for display.
 * getFrames picks the path: the four regional radar APIs go to collectRadarFrames, which reads
 * both the API's own times and the 15-minute forecast times from CapabilitiesData, while the two
 * precip forecast APIs hand their own TimesData to buildFrames, which dispatches by API to one
 * collector. The collectors start from the entry at the current index, mark that frame isNow, then
 * add earlier or later timestamps that fall on round minutes until a per-pass size cap. Missing
 * image data, times or available lists throw IllegalStateException through checkNotNull.
 */
package app.radar

import app.radar.RadarApi.RALLELIX_AUSTRALIA_RADAR
import app.radar.RadarApi.RALLELIX_EU_RADAR
import app.radar.RadarApi.RALLELIX_JAPAN_RADAR
import app.radar.RadarApi.RALLELIX_NA_RADAR
import app.radar.RadarApi.RALLELIX_PRECIP_FORECAST
import app.radar.RadarApi.RALLELIX_PRECIP_FORECAST_15MIN
import collections.CollectionUtils
import interval.TimeInterval
import math.IntMath
import time.TimeUtils
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

object RadarFrameBuilder {
  fun getFrames(requestApi: RadarApi, data: CapabilitiesData): List<RadarFrame>? {
    val result: List<RadarFrame>?
    when (requestApi) {
      RALLELIX_JAPAN_RADAR,
      RALLELIX_AUSTRALIA_RADAR,
      RALLELIX_EU_RADAR,
      RALLELIX_NA_RADAR -> {
        result = collectRadarFrames(requestApi, data)
      }

      RALLELIX_PRECIP_FORECAST,
      RALLELIX_PRECIP_FORECAST_15MIN -> {
        val key = requestApi.getDataKey()
        val imageData = checkNotNull(data.getImageData(key)) { "Required value was null." }
        val times = checkNotNull(imageData.times) { "Required value was null." }
        result = buildFrames(requestApi, times)
      }

      else -> {
        // Any API outside the two groups yields null, not an empty list.
        result = null
      }
    }
    return result
  }

  @JvmStatic
  fun buildFrames(requestApi: RadarApi, data: TimesData): List<RadarFrame> {
    // Through getFrames only the two forecast APIs reach here; RALLELIX_PRECIP_FORECAST falls to
    // collectRecentFrames, and the regional branches apply only when buildFrames is called
    // directly.
    return when (requestApi) {
      RALLELIX_JAPAN_RADAR -> collectJapanFrames(requestApi, data)
      RALLELIX_AUSTRALIA_RADAR,
      RALLELIX_EU_RADAR,
      RALLELIX_NA_RADAR -> collectRegionalFrames(requestApi, data)

      RALLELIX_PRECIP_FORECAST_15MIN -> collectPrecipForecastFrames(requestApi, data)
      else -> collectRecentFrames(requestApi, data)
    }
  }

  /**
   * Returns one contiguous run of available indices from backLimit to end, with no minute
   * filtering. Example: current=5, plain forecast API, lastIndex=7: backLimit=3, end=min(9,7)=7,
   * so frames for indices 3..7 with index 5 marked isNow.
   */
  private fun collectRecentFrames(api: RadarApi, data: TimesData): List<RadarFrame> {
    val res = ArrayList<RadarFrame>()
    val current = data.current
    var backLimit = IntMath.max(current - 2, 0)
    var forwardLimit = 4
    if (api == RALLELIX_EU_RADAR || api == RALLELIX_NA_RADAR || api == RALLELIX_AUSTRALIA_RADAR || api == RALLELIX_JAPAN_RADAR) {
      backLimit = IntMath.max(current - 6, 0)
      forwardLimit = 6
    }
    if (backLimit == current && current > 0) {
      backLimit = current - 1
    }
    val available = checkNotNull(data.available) { "Required value was null." }
    val continuousLimit = current + forwardLimit
    // The end is clamped to the list's last index, so a short list trims the forward side.
    var end = IntMath.min(continuousLimit, CollectionUtils.lastIndex(available))
    var start = backLimit
    if (start < 0) {
      while (start < 0) {
        forwardLimit = forwardLimit shr 1
        start = current - forwardLimit
      }
      end = IntMath.min(continuousLimit + (current - start), CollectionUtils.lastIndex(available))
    }

    // If the clamped end lies below start, the loop is skipped and an empty list is returned.
    if (start <= end) {
      while (true) {
        // The Z suffix is appended before parsing, so the available strings are read as UTC.
        val timestamp = TimeUtils.parseTimestamp(available[start] + "Z")
        val frame = RadarFrame(timestamp, api, false)
        if (start == current) {
          frame.isNow = true
        }
        res.add(frame)
        if (start == end) {
          break
        }
        start++
      }
    }

    return res
  }

  /**
   * Builds hourly frames after current, then sparser three-hour frames after them.
   */
  private fun collectPrecipForecastFrames(api: RadarApi, data: TimesData): List<RadarFrame> {
    val res = ArrayList<RadarFrame>()
    val available = checkNotNull(data.available) { "Required value was null." }
    val current = data.current
    var nowIndex = current
    val firstTs = TimeUtils.parseTimestamp(available[current])
    val first = RadarFrame(firstTs, api, true)
    res.add(first)
    var prevTs = first.getTimestamp()

    var nextTs: Long
    // The first index is current itself; its timestamp equals first and fails the strictly-later
    // test. prevTs follows every entry read, not just those added, so the one-hour gap is measured
    // between neighbours in the list.
    for (i in current until available.size) {
      // Caps this pass at 13 frames, the current one plus 12 hourly ones.
      if (res.size >= 13) {
        break
      }
      nextTs = TimeUtils.parseTimestamp(available[i])
      if (nextTs > first.getTimestamp() && TimeInterval.of(nextTs - prevTs).hours() <= 1L && TimeUtils.getMinute(
          nextTs
        ) == 0 && TimeUtils.getSecond(nextTs) == 0
      ) {
        val frame = RadarFrame(nextTs, api, false)
        res.add(frame)
        // nowIndex ends at the index of the last frame added here, or stays at current if none was
        // added.
        nowIndex = i
      }
      prevTs = nextTs
    }

    val last = res[res.size - 1]
    var anchorTs = last.getTimestamp()
    nextTs = anchorTs

    // Restarts at nowIndex, so the entry behind the last frame is read again; its zero gap lands
    // in the final else branch.
    for (i in nowIndex until available.size) {
      if (res.size >= 17) {
        break
      }
      val parsed = TimeUtils.parseTimestamp(available[i])
      if (TimeUtils.getMinute(parsed) != 0) {
        continue
      } else if (TimeInterval.of(parsed - anchorTs).hours() == 3L) {
        res.add(RadarFrame(parsed, api, false))
        anchorTs = parsed
        nextTs = parsed
      } else if (TimeInterval.of(parsed - anchorTs).hours() > 3L) {
        res.add(RadarFrame(nextTs, api, false))
        res.add(RadarFrame(parsed, api, false))
        anchorTs = parsed
        nextTs = parsed
      } else {
        nextTs = parsed
      }
    }

    return res
  }

  /**
   * Frames lie on :00 or :30 with zero seconds: up to six before current, then later ones until 10
   * in all.
   */
  private fun collectJapanFrames(api: RadarApi, data: TimesData): List<RadarFrame> {
    val res = ArrayList<RadarFrame>()
    val available = checkNotNull(data.available) { "Required value was null." }
    val current = data.current
    val first = RadarFrame(TimeUtils.parseTimestamp(available[current]), api, false)
    first.isNow = true
    res.add(first)

    var ts: Long

    for (i in current - 1 downTo 0) {
      if (res.size >= 7) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[i])
      if ((TimeUtils.getMinute(ts) == 0 || TimeUtils.getMinute(ts) == 30) && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        // Earlier frames are inserted at index 0 so the list stays in time order.
        res.add(0, RadarFrame(ts, api, false))
      }
    }

    for (j in current + 1 until available.size) {
      if (res.size >= 10) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[j])
      val valid = TimeUtils.getMinute(ts) == 0 || TimeUtils.getMinute(ts) == 30
      val last = res[res.size - 1]
      // Each later frame must be at most 30 minutes after the last one kept. Example: last 12:00,
      // entries 12:10, 12:30, 13:30: 12:10 fails the minute test, 12:30 is added, 13:30 is 60
      // minutes on and rejected.
      if (TimeInterval.of(ts - last.getTimestamp()).minutes() <= 30L && valid && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        res.add(RadarFrame(ts, api, false))
      }
    }

    return res
  }

  /**
   * Combines up to six past radar frames with forecast frames, all within a total cap of 21; past
   * counts the frames added in the current pass only.
   */
  private fun collectRadarFrames(api: RadarApi, data: CapabilitiesData): List<RadarFrame> {
    val res = ArrayList<RadarFrame>()
    val key = api.getDataKey()
    val imageData = checkNotNull(data.getImageData(key)) { "Required value was null." }
    val times = checkNotNull(imageData.times) { "Required value was null." }
    val available = checkNotNull(times.available) { "Required value was null." }
    val first = RadarFrame(TimeUtils.parseTimestamp(available[times.current]), api, false)
    first.isNow = true
    res.add(first)

    var ts: Long
    val past = ArrayList<RadarFrame>()

    for (i in times.current - 1 downTo 0) {
      if (res.size >= 21 || past.size >= 6) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[i])
      if ((TimeUtils.getMinute(ts) == 0 || TimeUtils.getMinute(ts) == 30) && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        val frame = RadarFrame(ts, api, false)
        res.add(0, frame)
        past.add(frame)
      }
    }

    val forecastKey = RadarApi.RALLELIX_PRECIP_FORECAST_15MIN.getDataKey()
    val forecastData =
      checkNotNull(data.getImageData(forecastKey)) { "Required value was null." }
    val forecastTimes = checkNotNull(forecastData.times) { "Required value was null." }
    val forecastAvailable = checkNotNull(forecastTimes.available) { "Required value was null." }
    // Clearing past makes the 12-frame limit below count forecast frames alone.
    past.clear()
    var index = forecastTimes.current + 1
    // The hourly pass restarts at the last index the 15-minute pass went through
    var resumeIndex = index
    var prevTs = res[res.size - 1].getTimestamp()

    var nextTs: Long
    // prevTs starts at the radar current frame, so this pass stops at the first gap over 15
    // minutes and keeps only on-hour entries.
    while (index < forecastAvailable.size && res.size < 21 && past.size < 12) {
      nextTs = TimeUtils.parseTimestamp(forecastAvailable[index])
      if (TimeInterval.of(nextTs - prevTs).minutes() > 15L) {
        break
      }
      if (TimeUtils.getMinute(nextTs) == 0) {
        // Forecast frames carry the 15-minute forecast API instead of api.
        val frame = RadarFrame(nextTs, RadarApi.RALLELIX_PRECIP_FORECAST_15MIN, false)
        res.add(frame)
        past.add(frame)
      }
      resumeIndex = index
      index++
      prevTs = nextTs
    }

    past.clear()
    index = resumeIndex

    // This pass stops once the last frame is more than 24 hours after the current one.
    while (index < forecastAvailable.size && res.size < 21 && past.size < 12
      && TimeInterval.of(res[res.size - 1].getTimestamp() - first.getTimestamp()).hours() <= 24L
    ) {
      nextTs = TimeUtils.parseTimestamp(forecastAvailable[index])
      if (TimeUtils.getMinute(nextTs) == 0) {
        val last = res[res.size - 1]
        // Only on-hour entries at least two hours after the last frame are added; example: last
        // 14:00 skips 15:00 and takes 16:00.
        if (TimeInterval.of(nextTs - last.getTimestamp()).hours() >= 2L) {
          val frame = RadarFrame(nextTs, RadarApi.RALLELIX_PRECIP_FORECAST_15MIN, false)
          res.add(frame)
          past.add(frame)
        }
      }
      index++
    }

    return res
  }

  /**
   * The first two passes match collectJapanFrames; a third pass adds sparser hourly frames.
   */
  private fun collectRegionalFrames(api: RadarApi, data: TimesData): List<RadarFrame> {
    val res = ArrayList<RadarFrame>()
    val available = checkNotNull(data.available) { "Required value was null." }
    val current = data.current
    val first = RadarFrame(TimeUtils.parseTimestamp(available[current]), api, false)
    first.isNow = true
    res.add(first)

    var ts: Long

    for (i in current - 1 downTo 0) {
      if (res.size >= 7) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[i])
      if ((TimeUtils.getMinute(ts) == 0 || TimeUtils.getMinute(ts) == 30) && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        res.add(0, RadarFrame(ts, api, false))
      }
    }

    for (j in current + 1 until available.size) {
      if (res.size >= 10) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[j])
      val valid = TimeUtils.getMinute(ts) == 0 || TimeUtils.getMinute(ts) == 30
      val last = res[res.size - 1]
      if (TimeInterval.of(ts - last.getTimestamp()).minutes() <= 30L && valid && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        res.add(RadarFrame(ts, api, false))
      }
    }

    // Starts four indices past current and takes on-hour entries whose gap to the last frame
    // reports more than one hour, up to 17 frames; example: last 13:00 rejects 14:00 and accepts
    // 15:00.
    for (k in current + 4 until available.size) {
      if (res.size >= 17) {
        break
      }
      ts = TimeUtils.parseTimestamp(available[k])
      val valid = TimeUtils.getMinute(ts) == 0
      val last = res[res.size - 1]
      if (TimeInterval.of(ts - last.getTimestamp()).hours() > 1L && valid && TimeUtils.getSecond(
          ts
        ) == 0
      ) {
        res.add(RadarFrame(ts, api, false))
      }
    }

    return res
  }
}
