/*
 * Extends PositionModel with the district hierarchy flattened into three parallel lists.
 * setDistrictData walks a nested province → city → district map and fills them so indices line up.
 * The layout matches DistrictData's static lists.
 */
package com.melvario.yomemory.common.map.address;

import android.net.Uri;

import com.melvario.yomemory.common.book.ui.position.PositionModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddressEditModel extends PositionModel {

    /**
     * Indexed together: provinceItems[i] names a province, cityItems[i][j] one of its cities, and
     * districtItems[i][j][k] one of that city's districts.
     */
    final List<String> provinceItems = new ArrayList<>();
    final List<List<String>> cityItems = new ArrayList<>();
    final List<List<List<String>>> districtItems = new ArrayList<>();
    private LinkedHashMap<String, LinkedHashMap<String, List<String>>> districtData;

    AddressEditModel(Uri uri) {
        super(uri);
    }

    public void setDistrictData(LinkedHashMap<String, LinkedHashMap<String, List<String>>> districtData) {
        this.districtData = districtData;
        // A LinkedHashMap iterates in insertion order, so list positions follow the order of keys
        // in the parsed JSON.
        for (Map.Entry<String, LinkedHashMap<String, List<String>>> entry : districtData.entrySet()) {
            provinceItems.add(entry.getKey());

            List<String> cityItem = new ArrayList<>();
            List<List<String>> districtItem = new ArrayList<>();
            cityItems.add(cityItem);
            districtItems.add(districtItem);

            for (Map.Entry<String, List<String>> cityEntry : entry.getValue().entrySet()) {
                cityItem.add(cityEntry.getKey());
                // The district list from the map is stored as is, not copied.
                districtItem.add(cityEntry.getValue());
            }
        }
    }
}
