/*
 * Stand-in for the AddressSelector library's selection listener (the library is not served by any
 * registry), written from its callers.
 */
package com.smarttop.library.widget;

import com.smarttop.library.bean.City;
import com.smarttop.library.bean.County;
import com.smarttop.library.bean.Province;
import com.smarttop.library.bean.Street;

public interface OnAddressSelectedListener {
    /** A region was picked down to its last level; the levels below the last one picked are null. */
    void onAddressSelected(Province province, City city, County county, Street street);
}
