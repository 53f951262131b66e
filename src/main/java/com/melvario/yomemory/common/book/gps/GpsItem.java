package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.database.AuthorSession;

import org.melvario.model.IdentifiedObject;
import org.melvario.location.ProviderLocation;

/**
 * A route or track with a name, an optional description, and begin and end locations.
 */
public class GpsItem extends IdentifiedObject<ObjectType> {

    public static final String GPS_NAME = "name";
    public static final String GPS_DESC = "desc";
    public static final String BEGIN_NAME = "begin.name";
    public static final String BEGIN_ADDRESS = "begin.address";
    public static final String END_NAME = "end.name";
    public static final String END_ADDRESS = "end.address";

    /**
     * @return field names
     */
    public static String[] getFieldNames() {
        // Returns a new array on each call, so callers may change it.
        return new String[]{
                GPS_NAME,
                GPS_DESC,
                BEGIN_NAME,
                BEGIN_ADDRESS,
                END_NAME,
                END_ADDRESS
        };
    }

    private String name;
    private String desc;
    private ProviderLocation beginLocation;
    private ProviderLocation endLocation;

    /**
     * Constructor for a stored item with known id, creator and plug.
     */
    private GpsItem(@NonNull final ObjectType type, final long id, final long creator,
            final long plug, @NonNull String name, final String desc,
            @NonNull final ProviderLocation begin, @NonNull final ProviderLocation end) {
        // IdentifiedObject receives plug before id and creator, unlike this constructor's
        // parameter order.
        super(type, plug, id, creator);
        // Only ROUTE and TRACK are accepted; anything else throws IllegalArgumentException.
        if (ObjectType.ROUTE != type && ObjectType.TRACK != type) {
            throw new IllegalArgumentException("invalid gps type: " + type);
        }
        this.name = name;
        // desc may be null, while name, begin and end are expected non-null.
        this.desc = desc;
        this.beginLocation = begin;
        this.endLocation = end;
    }

    /**
     * Constructor for a new item, whose creator is the author of the current AuthorSession.
     */
    private GpsItem(@NonNull final ObjectType type, @NonNull String name, final String desc,
            @NonNull final ProviderLocation begin, @NonNull final ProviderLocation end) {
        super(type, AuthorSession.getInstance().getAuthor().getSequence());
        // The same type rule as the stored-item constructor applies here.
        if (ObjectType.ROUTE != type && ObjectType.TRACK != type) {
            throw new IllegalArgumentException("invalid gps type: " + type);
        }
        this.name = name;
        this.desc = desc;
        this.beginLocation = begin;
        this.endLocation = end;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public void setName(@NonNull final String name) {
        this.name = name;
    }

    /**
     * @return description
     */
    public String getDesc() {
        return this.desc;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    /**
     * @return start location
     */
    @NonNull
    public ProviderLocation getBeginLocation() {
        return this.beginLocation;
    }

    public void setBeginLocation(@NonNull final ProviderLocation begin) {
        this.beginLocation = begin;
    }

    /**
     * @return end location
     */
    @NonNull
    public ProviderLocation getEndLocation() {
        return this.endLocation;
    }

    public void setEndLocation(@NonNull final ProviderLocation end) {
        this.endLocation = end;
    }

    /**
     * Always typed ROUTE.
     */
    public static class LoadedRoute extends GpsItem {
        /**
         * Constructor for new route
         *
         * @param name name
         * @param desc description
         * @param begin start location
         * @param end end location
         */
        public LoadedRoute(@NonNull final String name, final String desc,
                @NonNull final ProviderLocation begin, @NonNull final ProviderLocation end) {
            super(ObjectType.ROUTE, name, desc, begin, end);
        }

        /**
         * Constructor for existing route
         *  @param id route id
         * @param creator creator
         * @param plug plug
         * @param name name
         * @param desc description
         * @param begin start location
         * @param end end location
         */
        public LoadedRoute(final long id, final long creator, final long plug,
                @NonNull final String name, final String desc, @NonNull final ProviderLocation begin,
                @NonNull final ProviderLocation end) {
            super(ObjectType.ROUTE, id, creator, plug, name, desc, begin, end);
        }
    }

    /**
     * Always typed ROUTE and built exactly as LoadedRoute.
     */
    public static class NewRoute extends GpsItem {

        /**
         * Constructor for new route
         *
         * @param name name
         * @param desc description
         * @param begin start location
         * @param end end location
         */
        public NewRoute(@NonNull final String name, final String desc,
                @NonNull final ProviderLocation begin, @NonNull final ProviderLocation end) {
            super(ObjectType.ROUTE, name, desc, begin, end);
        }

        /**
         * Constructor for existing route
         *  @param id route id
         * @param creator creator
         * @param plug plug
         * @param name name
         * @param desc description
         * @param begin start location
         * @param end end location
         */
        public NewRoute(final long id, final long creator, final long plug,
                @NonNull final String name, final String desc, @NonNull final ProviderLocation begin,
                @NonNull final ProviderLocation end) {
            super(ObjectType.ROUTE, id, creator, plug, name, desc, begin, end);
        }
    }
}
