/*
 * Defines a fixed set of object types under the shared type name "basic", each pairing a code with
 * a string resource for its display name. Instances are only created by the private constructor
 * for the constants below. ofCode looks one up again through the superclass's find, by type name
 * and code.
 */
package com.melvario.yomemory.common.addon;

import com.melvario.yomemory.R;

/**
 * basic object type
 */
@SuppressWarnings("unused")
public class ObjectType extends org.melvario.model.ObjectType {
    public static final String TYPE_NAME = "basic";
    public static final ObjectType AUTHOR = new ObjectType("author", R.string.ObjectType_author);
    public static final ObjectType PHOTO = new ObjectType("photo", R.string.ObjectType_photo);
    public static final ObjectType TRACK = new ObjectType("track", R.string.ObjectType_track);
    public static final ObjectType ROUTE = new ObjectType("route", R.string.ObjectType_route);


    public static final String BOOK_TYPE_CODE = "book";
    public static final String PAGE_TYPE_CODE = "page";
    /**
     * Holds the same string as the literal code given to ROUTE above, just as TRACK_TYPE_CODE
     * matches TRACK.
     */
    public static final String ROUTE_TYPE_CODE = "route";
    public static final String TRACK_TYPE_CODE = "track";
    public static final ObjectType BOOK = new ObjectType(BOOK_TYPE_CODE, R.string.ObjectType_book);
    public static final ObjectType BOOK_PAGE = new ObjectType(PAGE_TYPE_CODE, R.string.ObjectType_book_page);
    public static final ObjectType BOOK_DOCUMENT = new ObjectType("document", R.string.ObjectType_document);
    public static final ObjectType FILE = new ObjectType("file", R.string.ObjectType_outer_file);
    public static final ObjectType RATING = new ObjectType("rating", R.string.ObjectType_rating);

    private ObjectType(String code, int nameResId) {
        super(TYPE_NAME, code, nameResId);
    }

    /**
     * Searches only under the "basic" type name and casts whatever find returns to this class.
     */
    public static ObjectType ofCode(String code) {
        return (ObjectType) find(TYPE_NAME, code);
    }
}
