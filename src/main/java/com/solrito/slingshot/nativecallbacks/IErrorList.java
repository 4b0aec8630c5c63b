/*
 * Declares a single error callback that takes no arguments.
 */
package com.solrito.slingshot.nativecallbacks;

public interface IErrorList {
	void didEncounterErrorWithInfo();
}
