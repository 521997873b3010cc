/*
 * Stand-in for the AddressSelector library's street bean (the library is not served by any registry),
 * written from its callers: one street picked in the selector.
 */
package com.smarttop.library.bean;

public class Street {
    /** The street's name. */
    public String name;
}
