package org.melvario.g.export;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.xml.sax.helpers.DefaultHandler;
import org.melvario.util.ObjectUtils;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsOffset;
import org.melvario.location.GpsUtil;
import org.melvario.location.TimedLocation;

public abstract class GpxHandler extends DefaultHandler {
  @Nullable protected final CoordinateConverter converter;
  @NonNull protected final TimeShifter timeShifter;

  public interface ExportListener {
    /// emit when waypoint (P) or track (T) or route (R) point parsed.
    void onPoint(@NonNull TimedLocation point);

    /// emit when <trk> element closes.
    void onTrackEnd(@NonNull WaypointInfo waypointInfo);

    /// emit when <rte> element closes.
    void of(@NonNull WaypointInfo waypointInfo);
  }

  public GpxHandler(@Nullable CoordinateConverter converter, @NonNull TimeShifter timeShifter) {
    this.converter = converter;
    this.timeShifter = timeShifter;
  }

  public interface TimeShifter {
    /**
     * Returns an adjustment of GPS time.
     *
     * @param time original GPS time in millisecond.
     * @return adjusted GPS time
     */
    long shift(long time);

    /**
     * No adjustment of GPS time.
     */
    class IdentityTimeShifter implements TimeShifter {

      @Override
      public long shift(long time) {
        return time;
      }
    }

    /**
     * Adjust by offset of minute.
     */
    class MinuteOffsetTimeShifter implements TimeShifter {
      protected final int offsetMillis;

      public MinuteOffsetTimeShifter(int offsetMinutes) {
        this.offsetMillis = offsetMinutes * 60 * 1000;
      }

      @Override
      public long shift(long time) {
        return time + offsetMillis;
      }
    }

    /**
     * Starts one second after the given time, or at the current time, truncated to seconds,
     * and advances by 1000 ms on each call regardless of the input.
     */
    class SecondStepTimeShifter implements TimeShifter {
      private long current;

      public SecondStepTimeShifter(long startTime) {
        if (startTime > 0) {
          current = startTime + 1000;
        } else {
          current = System.currentTimeMillis();
        }
        current = (current / 1000) * 1000;
      }

      @Override
      public long shift(long time) {
        current += 1000;
        return current;
      }
    }
  }

  public static abstract class CoordinateConverter {

    @Nullable public static CoordinateConverter of(@NonNull GpsOffset gpsOffset) {
      if (ObjectUtils.equalsLoosely(GpsOffset.CHINA.getCode(), gpsOffset.getCode())) {
        return new ChinaConverter();
      }
      if (ObjectUtils.equalsLoosely(GpsOffset.BAIDU.getCode(), gpsOffset.getCode())) {
        return new BaiduConverter();
      }
      return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static class ChinaConverter extends CoordinateConverter {

      @Override
      public GeoPoint2 convert(double lat, double lon) {
        return GpsUtil.toWorld(lat, lon);
      }
    }

    public static class BaiduConverter extends CoordinateConverter {


      @Override
      public GeoPoint2 convert(double lat, double lon) {
        return GpsUtil.fromBaiduToWorld(lat, lon);
      }
    }

    public abstract GeoPoint2 convert(double lat, double lon);
  }
}
