/*
 * Declares SSLargeButton as a class with no fields or methods.
 */
package com.solrito.slingshot.customviews;

public class SSLargeButton {
	
}
