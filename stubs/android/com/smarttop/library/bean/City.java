/*
 * Stand-in for the AddressSelector library's city bean (the library is not served by any registry),
 * written from its callers: one city picked in the selector.
 */
package com.smarttop.library.bean;

public class City {
    /** The city's name. */
    public String name;
}
