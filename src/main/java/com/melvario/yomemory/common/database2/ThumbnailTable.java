/*
 * Describes the thumbnail_obj table as a package-private singleton used by ThumbnailStore. Each
 * row records a source file, its thumbnail file, and the thumbnail's width and height.
 */
package com.melvario.yomemory.common.database2;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;

/**
 * Database table for caching thumbnail files.
 *
 */
final class ThumbnailTable extends TableDefinition {

    /**
     * Original photo file path.
     */
    public static final ColumnDef sourceFile    = new ColumnDef("source_file", ColumnType.STRING);
    /**
     * Thumbnail file path.
     */
    public static final ColumnDef thumbnailFile = new ColumnDef("thumbnail_file", ColumnType.STRING);
    /**
     * Thumbnail photo width.
     */
    public static final ColumnDef photoWidth    = new ColumnDef("photo_width", ColumnType.INT);
    /**
     * Thumbnail photo height.
     */
    public static final ColumnDef photoHeight   = new ColumnDef("photo_height", ColumnType.INT);

    /**
     * This instance must stay below the column constants so that they are set before the
     * constructor registers them.
     */
    public static final ThumbnailTable INSTANCE = new ThumbnailTable();

    private ThumbnailTable() {
        super("thumbnail_obj");
        addColumn(sourceFile);
        addColumn(thumbnailFile);
        addColumn(photoWidth);
        addColumn(photoHeight);

        // A source file may have one thumbnail per width. The same photo at widths 128 and 256
        // gives two rows, but a second row at width 128 would break this key.
        addUniqueKey(sourceFile, photoWidth);
    }
}
