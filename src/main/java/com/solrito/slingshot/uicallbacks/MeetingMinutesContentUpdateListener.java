/*
 * Callback that delivers an updated document revision for the meeting minutes.
 */
package com.solrito.slingshot.uicallbacks;

import com.solrito.slingshot.models.SSDocumentRevision;

public interface MeetingMinutesContentUpdateListener  {
	public void didRecieveUpdatedDocumentRevisions(SSDocumentRevision documentRevision);

}
