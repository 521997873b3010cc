/*
 * Stand-in for the AddressSelector library's province bean (the library is not served by any registry),
 * written from its callers: one province picked in the selector.
 */
package com.smarttop.library.bean;

public class Province {
    /** The province's name. */
    public String name;
}
