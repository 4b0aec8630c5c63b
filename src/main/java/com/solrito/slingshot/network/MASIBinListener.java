/*
 * Adds a raw-stream response callback for commands sent as binary.
 */
package com.solrito.slingshot.network;

import java.io.InputStream;

public interface MASIBinListener extends MASIListener
{
    public void receivedResponse(InputStream iStream, String context, Exception exception);
}
