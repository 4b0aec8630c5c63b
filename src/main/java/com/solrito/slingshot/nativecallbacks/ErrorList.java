/*
 * Implements the error callback with an empty body, so reported errors have no effect here.
 */
package com.solrito.slingshot.nativecallbacks;

public class ErrorList implements IErrorList {
	@Override
	public void didEncounterErrorWithInfo() {
	}
}
