/*
 * Writes a GPX 1.0 document to a file in one pass. open creates the stream and writes the XML
 * declaration, the gpx root and an author element. beginRoute or beginTrack then returns a writer
 * for one rte or trk element, and points are appended through that writer's writePoint. Every path
 * writer shares the exporter's single BufferedWriter, and the exporter keeps the open one so that
 * starting another path or calling close ends it first, so paths never nest. Calls must go open,
 * then paths and points, then close; open and close return an ExportException on I/O failure and
 * null on success.
 */
package org.melvario.g.export;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.melvario.cache.ExportException;
import org.melvario.cache.FileUtils;
import org.melvario.geom.Range2D;
import org.melvario.geom.Range3D;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.util.ObjectUtils;
import org.melvario.location.TimedLocation;

public class GpxExporter {
  private BufferedWriter writer = null;
  private XmlWriter xmlWriter;
  private PathWriter pathWriter = null;

  public ExportException open(String filePath, String author) {
    FileUtils.ensureFile(filePath, true);
    try {
      // Appending is off, so an existing file is overwritten from the start.
      writer = new BufferedWriter(new FileWriter(filePath, false));
      xmlWriter = new XmlWriter(writer);
      writer.write("" +
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
        "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
        "  xmlns=\"http://www.topografix.com/GPX/1/0\" \n" +
        "  version=\"1.0\" \n" +
        "  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\" \n" +
        "  creator=\"http://www.trailapp.example\">");
      writer.newLine();
      xmlWriter.writeElement("author", author);
      return null;
    } catch (IOException e) {
      // writer is still null if the FileWriter constructor failed; otherwise it is closed so the
      // file handle is not left open.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
      return new ExportException("export file failed: " + filePath, e);
    }
  }

  /**
   * Throws IllegalStateException unless open succeeded and close has not yet run, because writer
   * is cleared at the end.
   */
  public ExportException close() {
    if (writer == null) {
      throw new IllegalStateException("export not begin");
    }
    try {
      // An open route or track is ended first so that its closing tags come before </gpx>.
      if (pathWriter != null) {
        pathWriter.endPath();
        pathWriter = null;
      }
      writer.write("</gpx>");
      writer.newLine();
      writer.flush();
      writer.close();
      // Clearing writer makes a second close throw IllegalStateException instead of writing to a
      // closed stream.
      writer = null;
      xmlWriter = null;
      return null;
    } catch (IOException e) {
      return new ExportException("end export file failed", e);
    }

  }

  public PathWriter.RouteWriter beginRoute(String name, String desc) {
    // Any path still open is ended first, so starting a route after a track closes that track's
    // trkseg and trk.
    if (pathWriter != null) {
      pathWriter.endPath();
      pathWriter = null;
    }
    PathWriter.RouteWriter routeWriter = new PathWriter.RouteWriter(writer);
    routeWriter.beginPath(name, desc);
    pathWriter = routeWriter;
    return routeWriter;
  }

  public PathWriter.TrackWriter beginTrack(String name, String desc) {
    if (pathWriter != null) {
      pathWriter.endPath();
      pathWriter = null;
    }
    PathWriter.TrackWriter trackWriter = new PathWriter.TrackWriter(writer);
    trackWriter.beginPath(name, desc);
    pathWriter = trackWriter;
    return trackWriter;
  }

  public static abstract class PathWriter<P extends Range2D<Double>> extends XmlWriter {
    /**
     * Altitude is printed with at most one decimal, e.g. 12.34 becomes 12.3 and 100.0 becomes 100;
     * US symbols keep the '.' here too.
     */
    private static final DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
    // as GeoMath.format, but GPX always takes a '.' whatever the default locale.
    private static final DecimalFormat coordinate = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));

    PathWriter(BufferedWriter writer) {
      super(writer);
    }

    /**
     * Opens rte or trk and adds name and desc only when they are non-empty. For a track it also
     * opens the single trkseg that every point goes into. An I/O failure is wrapped in an
     * ExportException and thrown.
     */
    protected final void beginPath(String name, String desc) {
      try {
        writeStartTag(tagName(), false);
        if (!ObjectUtils.isEmpty(name)) {
          writeElement("name", name);
        }
        if (!ObjectUtils.isEmpty(desc)) {
          writeElement("desc", desc);
        }
        if (this instanceof TrackWriter) {
          writeStartTag("trkseg", false);
        }
      } catch (IOException e) {
        throw new ExportException("begin export route failed: " + name, e);
      }
    }

    /**
     * Closes trkseg before trk, the reverse of beginPath; the opposite order would produce
     * mismatched tags.
     */
    protected final void endPath() {
      try {
        if (this instanceof TrackWriter) {
          writeEndTag("trkseg");
        }
        writeEndTag(tagName());
      } catch (IOException e) {
        throw new ExportException(e);
      }
    }

    protected abstract String tagName();

    public static class RouteWriter extends PathWriter<Range3D<Double>> {

      RouteWriter(BufferedWriter writer) {
        super(writer);
      }

      /**
       * An altitude of exactly 0 counts as absent, and the point is then a self-closing rtept with
       * only lat and lon. I/O errors are ignored, and each point is flushed so it reaches the file
       * at once.
       */
      public RouteWriter writePoint(double latitude, double longitude, double altitude) {
        // This is the stream passed when the route writer was created, so it is null only if
        // beginRoute ran before open.
        if (writer == null) {
          throw new IllegalStateException("export not begin");
        }
        try {
          final String lat = coordinate.format(latitude);
          final String lon = coordinate.format(longitude);
          final boolean hasAltitude = altitude != 0;
          writeStartTag("rtept", !hasAltitude, "lat", lat, "lon", lon);
          if (hasAltitude) {
            writeElement("ele", format.format(altitude));
            writeEndTag("rtept");
          }
          writer.flush();
        } catch (IOException ignore) {
        }
        return this;
      }

      @Override
      protected String tagName() {
        return "rte";
      }
    }

    public static class TrackWriter extends PathWriter<TimedLocation> {

      TrackWriter(BufferedWriter writer) {
        super(writer);
      }

      /**
       * Points with a time of 0 or less are dropped without output. Each kept trkpt has an ele
       * child unless the altitude is exactly 0, and always a UTC time child; I/O errors are
       * ignored.
       */
      public TrackWriter writePoint(long time, double latitude, double longitude, double altitude) {
        if (time <= 0) {
          return this; /// skip if no-date or no-time location offered.
        }
        if (writer == null) {
          throw new IllegalStateException("export not begin");
        }
        try {
          final String lat = coordinate.format(latitude);
          final String lon = coordinate.format(longitude);
          final String timeText = IsoTimeFormats.formatUtcByFlags(time, true, true);
          writeStartTag("trkpt", false, "lat", lat, "lon", lon);
          if (altitude != 0) {
            writeElement("ele", format.format(altitude));
          }
          writeElement("time", timeText);
          writeEndTag("trkpt");
          // Together with the newline from writeEndTag, this leaves a blank line after each track
          // point.
          writer.newLine();
          writer.flush();
        } catch (IOException ignore) {
        }
        return this;
      }

      @Override
      protected String tagName() {
        return "trk";
      }
    }
  }
}
