/*
 * Static, process-wide cache of the district hierarchy read from the "china_district.json" asset.
 * load flattens the asset into three index-aligned lists that feed the linked region picker. The
 * getters map indices to names, and the indexOf methods map names back to indices, falling back to
 * 0. Nothing in the shown code clears the lists, and they are empty until load runs.
 */
package com.melvario.yomemory.common.map.address;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.cache.FileUtils;

@SuppressWarnings("unchecked")
public class DistrictData {

    /**
     * province
     */
    static final List<String> provinces = new ArrayList<>();
    /**
     * cities
     * <pre>ItemValue[provinceIndex]</pre>
     */
    static final List<List<String>> cities = new ArrayList<>();
    /**
     * districts
     * <pre>ItemValue[provinceIndex][cityIndex]</pre>
     */
    static final List<List<List<String>>> districts = new ArrayList<>();

    /**
     * Example: {"A":{"A1":["x","y"]}} yields provinces[0]="A", cities[0]=["A1"] and
     * districts[0][0]=["x","y"]. LinkedHashMap keeps file order, so these indices match the picker
     * wheels.
     */
    public static void load(@NonNull Context context) {
        LinkedHashMap<String, LinkedHashMap<String, List<String>>> districtData = new Gson().<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>fromJson(
                FileUtils.TextFile.readAssetText(context, "china_district.json"),
                new TypeToken<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>() {
                }.getType());
        for (Map.Entry<String, LinkedHashMap<String, List<String>>> entry : districtData.entrySet()) {
            provinces.add(entry.getKey());
            List<String> cityItem = new ArrayList<>();
            List<List<String>> districtItem = new ArrayList<>();
            cities.add(cityItem);
            districts.add(districtItem);

            for (Map.Entry<String, List<String>> cityEntry : entry.getValue().entrySet()) {
                cityItem.add(cityEntry.getKey());
                districtItem.add(cityEntry.getValue());
            }
        }
    }

    /**
     * List.get throws IndexOutOfBoundsException for an index outside the list.
     */
    public static String getProvince(int provinceIndex) {
        return provinces.get(provinceIndex);
    }

    public static int indexOfProvince(@NonNull String province) {
        return indexOf(provinces, province);
    }

    /**
     * Returns 0, not -1, when no entry equals item, and also for an empty list. For example,
     * indexOf(["A","B"], "C") gives 0, so callers silently select the first entry.
     */
    public static int indexOf(@NonNull List<String> list, @NonNull String item) {
        int s = list.size();
        for (int i = 0; i < s; i++) {
            if (list.get(i).equals(item))
                return i;
        }
        return 0;
    }

    /**
     * Returns null when the province's entry is null; an out-of-range index still throws from
     * List.get.
     */
    public static String getCity(int provinceIndex, int cityIndex) {
        List<String> cityItem = cities.get(provinceIndex);
        if (cityItem == null)
            return null;
        return cityItem.get(cityIndex);
    }

    public static int indexOfCity(int provinceIndex, @NonNull String city) {

        return indexOfCity(cities, provinceIndex, city);
    }

    /**
     * Same 0 fallback as indexOf. The provinceIndex must be in range or List.get throws.
     */
    public static int indexOfCity(@NonNull List<List<String>> cities, int provinceIndex, @NonNull String city) {

        List<String> cityItem = cities.get(provinceIndex);
        int s = cityItem.size();
        for (int i = 0; i < s; i++) {
            if (cityItem.get(i).equals(city))
                return i;
        }
        return 0;
    }

    /**
     * Each level returns null if its entry is null; out-of-range indices throw.
     */
    public static String getDistrict(int provinceIndex, int cityIndex, int districtIndex) {
        List<List<String>> districtAll = districts.get(provinceIndex);
        if (districtAll == null)
            return null;
        List<String> districtItem = districtAll.get(cityIndex);
        if (districtItem == null)
            return null;
        return districtItem.get(districtIndex);
    }

    public static int indexOfDistrict(int provinceIndex, int cityIndex, @NonNull String district) {
        return indexOfDistrict(districts, provinceIndex, cityIndex, district);
    }

    /**
     * Both outer indices must be valid. An unmatched district name gives 0.
     */
    public static int indexOfDistrict(@NonNull List<List<List<String>>> districts,
                                      int provinceIndex, int cityIndex,
                                      @NonNull String district) {

        List<String> districtItem = districts.get(provinceIndex).get(cityIndex);
        int s = districtItem.size();
        for (int i = 0; i < s; i++) {
            if (districtItem.get(i).equals(district))
                return i;
        }
        return 0;
    }


}
