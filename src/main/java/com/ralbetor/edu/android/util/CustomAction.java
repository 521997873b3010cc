/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ralbetor.edu.android.util;

public class CustomAction {
}
