/*
 * Resolves a position to a street address through Baidu's GeoCoder. The position is converted with
 * GpsUtil.worldToBaidu, sent as a reverse query, and the result's address components are packed
 * into an AddressInfo for the callback. The callback runs asynchronously and only on success. A
 * null position or a failed lookup produces no call.
 */
package com.melvario.yomemory.common.map.address;

import android.support.annotation.NonNull;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import org.melvario.location.AddressInfo;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.Position2D;

public class ReverseGeocoder {
    public void reverseGeocode(@NonNull Position2D position, @NonNull final GeocodeCallback callback) {

        // No query is made for a null position, so the caller never hears back.
        if (Position2D.isNull(position)) {
            return;
        }

        // The converted point supplies the coordinates for the query; LatLng takes latitude first.
        GeoPoint2 gps = GpsUtil.worldToBaidu(position);

        ReverseGeoCodeOption option = new ReverseGeoCodeOption()
                .location(new LatLng(gps.getLatitude(), gps.getLongitude()));
        GeoCoder geocoder = GeoCoder.newInstance();
        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            // Only reverse lookups are issued, so the forward-geocode result is never used.
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // A null result or any error code is dropped without notifying the callback.
                if (reverseGeoCodeResult != null &&
                        reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                    ReverseGeoCodeResult.AddressComponent c =
                            reverseGeoCodeResult.getAddressDetail();
                    // Maps the components in order: country, province, city, district, street and
                    // street number.
                    AddressInfo address = new AddressInfo(
                            c.countryName, c.province, c.city, c.district, c.street, c.streetNumber);
                    callback.onAddressResolved(reverseGeoCodeResult.getAddress(), address);
                }
            }
        });
        // The listener is set before the query starts, so the asynchronous result has somewhere to
        // go.
        geocoder.reverseGeoCode(option);
    }

    public interface GeocodeCallback {
        void onAddressResolved(@NonNull String address, @NonNull AddressInfo addressInfo);
    }
}
