/*
 * Stand-in for the AddressSelector library's county bean (the library is not served by any registry),
 * written from its callers: one county picked in the selector.
 */
package com.smarttop.library.bean;

public class County {
    /** The county's name. */
    public String name;
}
