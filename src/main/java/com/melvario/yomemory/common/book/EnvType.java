/*
 * Defines the environment kinds system, app, book, page, route and track. Each is an ObjectType
 * under TYPE_NAME "env" with a string-resource label, and the private constructor limits the
 * instances to these six.
 */
package com.melvario.yomemory.common.book;

import com.melvario.yomemory.R;

import org.melvario.model.ObjectType;

public class EnvType extends ObjectType {

    public static final String TYPE_NAME = "env";

    public static final EnvType SYSTEM = new EnvType("system", R.string.env_system);

    public static final EnvType APP = new EnvType("app", R.string.env_app);

    public static final EnvType BOOK = new EnvType("book", R.string.env_book);

    public static final EnvType PAGE = new EnvType("page", R.string.env_page);

    public static final EnvType ROUTE = new EnvType("route", R.string.env_route);

    public static final EnvType TRACK = new EnvType("track", R.string.env_track);

    private EnvType(String name, int label) {
        super(TYPE_NAME, name, label);
    }
}
