/*
 * Callback receiving a command's JSON response, context tag, and failure.
 */
package com.solrito.slingshot.network;

import org.json.JSONObject;

public interface MASIListener 
{
    public void receivedResponse(JSONObject response, String context, Exception exception);
}
