/*
 * Holds an immutable address from country down to house number. The with methods return new
 * copies, and clearing one level drops the finer levels below it. NULL is a sentinel matched by
 * identity, both here in isValid and in Position2D. getFullAddress and getMostSpecific read the
 * levels for display.
 */
package org.melvario.location;

import java.io.Serializable;
import java.util.Locale;

import org.melvario.util.ObjectUtils;

/* -------------------------------------------------------------
       类名:        AddressInfo
       描述:        用户和 位置信息里的详细地址
   ------------------------------------------------------------- */
public class AddressInfo implements Serializable {
    /**
     * Matched by reference, not content: an AddressInfo with empty fields built elsewhere is not
     * this sentinel.
     */
    public static final AddressInfo NULL = new AddressInfo("", "", "");

    public final String country;
    public final String province;
    public final String city;
    public final String district;
    public final String street;
    public final String houseNumber;

    /**
     * Country comes from the default locale's display name at construction time, so NULL carries
     * that country too; street and house number are null.
     */
    public AddressInfo(String province, String city, String district) {
        this(Locale.getDefault().getDisplayCountry(), province, city, district, null, null);
    }

    public AddressInfo(String country, String province, String city, String district, String street, String houseNumber) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.houseNumber = houseNumber;
    }

    /**
     * Returns a value indicating whether the address has a country and a province.
     */
    public static boolean isValid(AddressInfo object) {
        // Rejects null and the NULL sentinel before reading any field, then requires a non-empty
        // country and province.
        return null != object
                && NULL != object
                && !ObjectUtils.isEmpty(object.country)
                && !ObjectUtils.isEmpty(object.province)
                ;
    }

    /**
     * Replaces the three area levels but keeps street and house number as they were.
     */
    public AddressInfo withArea(String province, String city, String district) {
        return new AddressInfo(country, province, city, district, street, houseNumber);
    }

    public AddressInfo withCity(String city) {
        // Example: withCity("") keeps country and province and sets district, street and house
        // number to null.
        boolean empty = ObjectUtils.isEmpty(city);
        // 如果清了city 则district将被忽略
        return new AddressInfo(country, province, city, empty ? null : district, empty ? null : street, empty ? null : houseNumber);
    }

    public AddressInfo withDistrict(String district) {
        boolean empty = ObjectUtils.isEmpty(district);
        // 如果清了district 则street将被忽略
        return new AddressInfo(country, province, city, district, empty ? null : street, empty ? null : houseNumber);
    }

    public AddressInfo withStreet(String street) {
        boolean empty = ObjectUtils.isEmpty(street);
        // 如果清了street 则houseNumber将被忽略
        return new AddressInfo(country, province, city, district, street, empty ? null : houseNumber);
    }

    public AddressInfo withHouseNumber(String houseNumber) {
        return new AddressInfo(country, province, city, district, street, houseNumber);
    }

    @Override
    public String toString() {
        return "AddressInfo{" +
                "country='" + ObjectUtils.toStringSafe(country) + '\'' +
                ", province='" + ObjectUtils.toStringSafe(province) + '\'' +
                ", city='" + ObjectUtils.toStringSafe(city) + '\'' +
                ", district='" + ObjectUtils.toStringSafe(district) + '\'' +
                ", street='" + ObjectUtils.toStringSafe(street) + '\'' +
                ", houseNumber='" + ObjectUtils.toStringSafe(houseNumber) + '\'' +
                '}';
    }

    /**
     * Joins province through house number in that order with no separator, and leaves country out.
     */
    public String getFullAddress() {
        return ObjectUtils.toStringSafe(province) +
                ObjectUtils.toStringSafe(city) +
                ObjectUtils.toStringSafe(district) +
                ObjectUtils.toStringSafe(street) +
                ObjectUtils.toStringSafe(houseNumber);
    }

    public String getMostSpecific() {
        // Checks from the finest level to the coarsest and returns the first non-empty one, or
        // null when all six are empty.
        if (!ObjectUtils.isEmpty(houseNumber)) {
            return houseNumber;
        } else if (!ObjectUtils.isEmpty(street)) {
            return street;
        } else if (!ObjectUtils.isEmpty(district)) {
            return district;
        } else if (!ObjectUtils.isEmpty(city)) {
            return city;
        } else if (!ObjectUtils.isEmpty(province)) {
            return province;
        } else if (!ObjectUtils.isEmpty(country)) {
            return country;
        }
        return null;
    }
}
