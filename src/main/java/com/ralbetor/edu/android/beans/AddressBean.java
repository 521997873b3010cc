/*
 * Holds one address read from a JSON object with optString, so an absent key becomes an empty
 * string, except street, which stays null. The object crosses screens through a Parcel. getDetail
 * joins the parts into the one line shown to users.
 */
package com.ralbetor.edu.android.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One shipping address from App.Shop.Adress; Parcelable because it travels in Intent extras
 * between the order, address list and address editor screens.
 */
public class AddressBean implements Parcelable {
    private String addressId, name, phone, province, city, county, street, address, postCode, isDefault;

    public AddressBean(JSONObject object) {
        addressId = object.optString("addressId");
        name = object.optString("name");
        phone = object.optString("phone");
        province = object.optString("province");
        city = object.optString("city");
        county = object.optString("county");
        // Street is optional and stays null when absent, as the callers test it against null.
        if (object.has("street") && !object.isNull("street")) {
            street = object.optString("street");
        }
        address = object.optString("address");
        postCode = object.optString("postCode");
        isDefault = object.optString("isDefault");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value into the wrong field. A null street written by
     * writeString comes back as null.
     */
    protected AddressBean(Parcel in) {
        addressId = in.readString();
        name = in.readString();
        phone = in.readString();
        province = in.readString();
        city = in.readString();
        county = in.readString();
        street = in.readString();
        address = in.readString();
        postCode = in.readString();
        isDefault = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressId);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(county);
        dest.writeString(street);
        dest.writeString(address);
        dest.writeString(postCode);
        dest.writeString(isDefault);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddressBean> CREATOR = new Creator<AddressBean>() {
        @Override
        public AddressBean createFromParcel(Parcel in) {
            return new AddressBean(in);
        }

        @Override
        public AddressBean[] newArray(int size) {
            return new AddressBean[size];
        }
    };

    /**
     * Returns the same field as getAddressId.
     */
    public String getId() {
        return addressId;
    }

    public String getAddressId() {
        return addressId;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The whole address on one line, e.g. "A B C" + street + detail.
     */
    public String getDetail() {
        // Province, city and county are separated by spaces, but street and address follow county
        // with no space. For example, province "P", city "C", county "D", street "S" and address
        // "No. 5" give "P C DSNo. 5". A null street adds nothing rather than the text "null".
        return province + " " + city + " " + county + (street == null ? "" : street) + address;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getStreet() {
        return street;
    }

    public String getPostCode() {
        return postCode;
    }

    public boolean isDefault() {
        // Only the exact text "1" counts as default; "0", "" or null give false.
        return "1".equals(isDefault);
    }
}
