/*
 * Resolves text for a GpsItem: its name and description, and for the begin and end locations
 * either the most specific part of the address detail or the full address string. Keys are matched
 * with ObjectUtils.equalsLoosely, and any other key gives null.
 */
package com.melvario.yomemory.common.book.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.GpsItem;

import org.melvario.location.AddressInfo;
import org.melvario.util.ObjectUtils;

public class LocationInfoProvider implements InfoProvider<GpsItem> {

    @Nullable
    @Override
    public String resolve(@NonNull Context context, @NonNull GpsItem container, @NonNull String key) {
        if (ObjectUtils.equalsLoosely(key, "name")) {
            return container.getName();
        }
        if (ObjectUtils.equalsLoosely(key, "desc")) {
            return container.getDesc();

        }
        if (ObjectUtils.equalsLoosely(key, "begin.name")) {
            // When the detail is the AddressInfo.NULL object, compared by reference, null is
            // returned and getMostSpecific is not called.
            final AddressInfo address = container.getBeginLocation().getAddressDetail();
            return AddressInfo.NULL != address ? address.getMostSpecific() : null;
        }
        if (ObjectUtils.equalsLoosely(key, "begin.address")) {
            return container.getBeginLocation().getAddress();
        }
        if (ObjectUtils.equalsLoosely(key, "end.name")) {
            // The end location follows the same rule as the begin location.
            final AddressInfo address = container.getEndLocation().getAddressDetail();
            return AddressInfo.NULL != address ? address.getMostSpecific() : null;
        }
        if (ObjectUtils.equalsLoosely(key, "end.address")) {
            return container.getEndLocation().getAddress();
        }
        return null;
    }
}
