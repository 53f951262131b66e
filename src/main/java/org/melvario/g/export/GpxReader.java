/*
 * Turns SAX events from a GPX document into TimedLocation points for an ExportListener, keeping
 * only the point kinds its flags include. startElement clears the text buffer and reads lat and
 * lon of an included point, passing them through the converter when one is set. characters
 * collects text, and endElement stores ele, time, name and desc from it and emits the point when
 * its element closes. Pending values sit in fields between these events. The shared WaypointInfo
 * is reset at each rte or trk start and passed to the listener when that element ends.
 */
package org.melvario.g.export;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.location.GeoPoint2;
import org.melvario.location.TimedLocation;

public class GpxReader extends GpxHandler {

  @NonNull final ExportListener listener;

  private final boolean includeWaypoints;
  private final boolean includeRoutePoints;
  private final boolean includeTrackPoints;

  private StringBuilder text = new StringBuilder();
  private WaypointInfo info = new WaypointInfo();

  /// tmp point fields.
  private double lat, lon, ele;
  private long time;

  private LinkedList<String> tagStack = new LinkedList<>();

  public GpxReader(@Nullable CoordinateConverter converter, @NonNull TimeShifter timeShifter,
    @NonNull ExportListener listener, boolean includeWaypoints, boolean includeRoutePoints,
    boolean includeTrackPoints) {
    super(converter, timeShifter);
    this.listener = listener;
    this.includeWaypoints = includeWaypoints;
    this.includeRoutePoints = includeRoutePoints;
    this.includeTrackPoints = includeTrackPoints;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Clearing here leaves text holding only the characters after the latest start tag, which is
    // the content of a leaf element such as ele or name.
    text.setLength(0);
    /// <wpt lat="31.22" lon="129.5556"><name>name of wpt</name></wpt>
    /// <wpt lat="31.22" lon="129.5556"><time>2016-05-26T11:49:16Z</time></wpt>
    /// <trk> <time>2016-05-26T11:49:16Z</time><trkpt lat="31.221" lon="129.556"/><trkpt lat=""/></trk>
    /// <rte> <name>route-name</name><desc>description</desc> <rtept lat= ele= > <time>
    /// <trk> <name>trace-name</name><desc>description</desc> <trkpt lat ele> <time>
    tagStack.add(qName);
    if ("rte".equals(qName) || "trk".equals(qName)) {
      info.name = null;
      info.desc = null;
    } else if (includeTrackPoints && "trkpt".equals(qName)
      || includeRoutePoints && "rtept".equals(qName)
      || includeWaypoints && "wpt".equals(qName)) {
      // A missing lat or lon throws NullPointerException, and text such as an empty value throws
      // NumberFormatException.
      lat = Double.parseDouble(attributes.getValue("lat"));
      lon = Double.parseDouble(attributes.getValue("lon"));
      if (converter != null) {
        final GeoPoint2 tmpPoint = converter.convert(lat, lon);
        lat = tmpPoint.getLatitude();
        lon = tmpPoint.getLongitude();
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    tagStack.removeLast();
    switch (qName) {
      /// point ends
      case "wpt": {
        if (includeWaypoints) {
          emitPoint();
        } else {
          // The skipped waypoint's ele and time are cleared so they cannot reach the next emitted
          // point.
          time = 0;
          ele = 0.0;
        }
        break;
      }
      case "trkpt": {
        if (includeTrackPoints) {
          emitPoint();
        }
        break;
      }
      case "rtept": {
        if (includeRoutePoints) {
          // With the identity shifter a missing time stays 0, while SecondStepTimeShifter supplies
          // the next whole second.
          if (0L == time) {
            time = timeShifter.shift(0L); /// rtept may have no time
          }
          emitPoint();
        }
        break;
      }
      /// set attribute of a point ends
      case "ele": {
        ele = ObjectUtils.toDouble(text, 0);
        break;
      }
      case "time": {
        try {
          // Any closing time element, even one directly under trk, sets the pending time; an
          // unparseable value aborts parsing with SAXException.
          time = timeShifter.shift(IsoTimeFormats.parse(text.toString()));
        } catch (IllegalArgumentException e) {
          throw new SAXException("Invalid time " + text.toString());
        }
        break;
      }
      /// emits when <rte> or <trk> element closes.
      case "rte": {
        listener.of(info);
        break;
      }
      case "trk": {
        listener.onTrackEnd(info);
        break;
      }
      /// waypoint info ends
      case "name": {
        info.name = text.toString();
        break;
      }
      case "desc": {
        info.desc = text.toString();
        break;
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  private void emitPoint() {
    listener.onPoint(new TimedLocation(time, lat, lon, ele));
    // Resetting keeps one point's values from carrying into the next.
    time = 0;
    lat = lon = 0;
    ele = 0.0;
  }
}
