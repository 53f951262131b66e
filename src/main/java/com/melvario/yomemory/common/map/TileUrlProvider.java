/*
 * Builds tile request URLs for a map ground type and tile coordinates. Each request goes to a host
 * picked at random from a fixed set of four. The tile size's scale string, the coordinate and a
 * layer code chosen from the ground type are added as query parameters. getTileUrl wraps that
 * string in a java.net.URL.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.layer.base.MapGroundType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.melvario.geom.Range3D;
import org.melvario.net.UrlBuilder;

/**
 * Tile Url provider
 */
public class TileUrlProvider {

    /**
     * One host is drawn at random per request, so consecutive tiles may go to different servers.
     */
    private static final String[] hosts = {"mt0.google.cn", "mt1.google.cn", "mt2.google.cn", "mt3.google.cn"};
    private final Random random = new Random();
    @NonNull
    public final TileSize tileSize;

    public TileUrlProvider(@NonNull final TileSize tileSize) {
        this.tileSize = tileSize;
    }

    public TileUrlProvider() {
        this(TileSize.NORMAL);
    }

    public Range3D<Integer> toTileCoord(final int x, final int y, final int zoom) {
        return Range3D.Range3DFactory.of(x, y, zoom);
    }

    public final String buildUrlString(@NonNull final MapGroundType tileType, final Object min, final Object max,
            final Object z) {
        final UrlBuilder builder = new UrlBuilder();
        builder.setProtocol("http");
        // The coordinate's min and max values become the x and y query parameters, and z becomes
        // z.
        builder.setHost(hosts[random.nextInt(hosts.length)]).setPath("vt").addParam("hl", "zh-CN")
                .addParam("gl", "cn").addParam("scale", tileSize.scale).addParam("x", min).addParam("y", max)
                .addParam("z", z);

        final String type;
        switch (tileType) {
            case SATELLITE:
                type = "y";
                break;
            case TERRAIN:
                type = "t,m";
                break;
            case HYBRID:
                type = "p";
                break;
            // Any ground type not listed, including the road map, uses "m".
            default:
                type = "m";
                break;
        }

        builder.addParam("lyrs", type);
        return builder.toString();
    }

    @Nullable
    public URL getTileUrl(@NonNull final MapGroundType tileType, final int x, final int y, final int zoom) {
        if (!isValidTile(x, y, zoom))
            return null;

        final Range3D<Integer> tileCoord = toTileCoord(x, y, zoom);

        URL url;
        try {
            // Coordinates pass through toTileCoord first, so a subclass overriding it changes what
            // reaches the URL.
            url = new URL(buildUrlString(tileType, tileCoord.getMin(), tileCoord.getMax(), tileCoord.getZ()));
        } catch (final MalformedURLException e) {
            // Unreachable, URL must be well-formed.
            throw new AssertionError(e);
        }

        return url;
    }

    private boolean isValidTile(final int x, final int y, final int zoom) {
        return true;
    }

    @SuppressWarnings("unused")
    public enum TileSize {
        /**
         * The scale string is sent as the scale parameter; pixel is the edge length of a tile at
         * that scale.
         */
        SMALL("1", 256), NORMAL("2", 512), LARGE("3", 768);

        private final String scale;
        public final int pixel;

        TileSize(final String scale, final int pixel) {
            this.scale = scale;
            this.pixel = pixel;
        }
    }
}
