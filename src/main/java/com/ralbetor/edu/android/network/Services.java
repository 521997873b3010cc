/*
 * Declares public class Services, which has no fields or methods.
 */
package com.ralbetor.edu.android.network;

public class Services {
}
