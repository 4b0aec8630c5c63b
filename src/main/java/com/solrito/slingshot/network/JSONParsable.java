/*
 * Contract for objects that fill their own fields from JSON.
 */
package com.solrito.slingshot.network;

import org.json.JSONObject;

public interface JSONParsable 
{
    public boolean parseObject(JSONObject baseObject);
}
