/*
 * Declares an empty type with no fields or methods, so it carries no data.
 */
package com.ralbetor.edu.android.beans;

public class FilterBean {
}
