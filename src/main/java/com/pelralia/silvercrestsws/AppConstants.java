/*
 * A final class with no members; it declares no constants.
 */
package com.pelralia.silvercrestsws;

public final class AppConstants {
	
}
