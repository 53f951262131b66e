package mapstandin;

/**
 * The projection shared by the Baidu, AMap and Google map stand-ins in stubs/ (each SDK is a
 * renderer and is not rebuilt here): Web Mercator with 256 pixel tiles, centred on the camera
 * target in the middle of the view.
 */
public final class WebMercator {

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final int width;
    private final int height;

    public WebMercator(double latitude, double longitude, float zoom, int width, int height) {
        this.scale = 256 * Math.pow(2, zoom);
        this.centerX = worldX(longitude);
        this.centerY = worldY(latitude);
        this.width = width;
        this.height = height;
    }

    /** The zoom at which the box between two corners fills width by height pixels. */
    public static float zoomToFit(double lat1, double lon1, double lat2, double lon2, int width, int height) {
        // world pixels at zoom 0, unrounded: a box of a few kilometres spans a fraction of one
        final WebMercator unit = new WebMercator(0, 0, 0f, 0, 0);
        final double fit = Math.min(width / Math.abs(unit.worldX(lon1) - unit.worldX(lon2)),
                height / Math.abs(unit.worldY(lat1) - unit.worldY(lat2)));
        return (float) (Math.log(fit) / Math.log(2));
    }

    public int screenX(double longitude) {
        return (int) Math.round(worldX(longitude) - centerX + width / 2.0);
    }

    public int screenY(double latitude) {
        return (int) Math.round(worldY(latitude) - centerY + height / 2.0);
    }

    public double longitudeAt(int x) {
        return (x - width / 2.0 + centerX) / scale * 360 - 180;
    }

    public double latitudeAt(int y) {
        final double unitY = (y - height / 2.0 + centerY) / scale;
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - unitY) * 2 * Math.PI)) - Math.PI / 2);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * scale;
    }

    private double worldY(double latitude) {
        final double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }
}
