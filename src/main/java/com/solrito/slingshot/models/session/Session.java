/*
 * Holds what is needed to join one session: server host and port, session and phone identifiers,
 * device key, optional password, dial-in number and a free-form property map. Setters and chaining
 * with-methods write the same fields. Two setters also raise a flag as a side effect, so a flag
 * matches its value only when those setters are used.
 */
package com.solrito.slingshot.models.session;

import java.util.HashMap;
import java.util.Map;

public class Session {

    private boolean password_required;
    private String ssp_host;
    private String sessionID;
    private String sessionPhoneNumber;
    private String sessionIdPhone;
    private int ssp_port;
    /**
     * Starts false and is raised only by setSessionPhoneNumber; nothing here lowers it.
     */
    public boolean dialInAvailable = false;
    private String sessionPassword;
    private String devicePK;
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getSessionPhoneNumber() {
        return sessionPhoneNumber;
    }

    public void setSessionPhoneNumber(String sessionPhoneNumber) {
        this.sessionPhoneNumber = sessionPhoneNumber;
        // Any call, even with null, marks dial-in as available.
        this.dialInAvailable = true;
    }

    public int getSsp_port() {
        return ssp_port;
    }

    public void setSsp_port(int ssp_port) {
        this.ssp_port = ssp_port;
    }

    /**
     * Returns this same object so calls chain, e.g. new Session().withSsp_host(h).withSsp_port(p).
     */
    public Session withSsp_port(int ssp_port) {
        this.ssp_port = ssp_port;
        return this;
    }


    public boolean isPassword_required() {
        return password_required;
    }

    public void setSessionPassword(String sessionPassword) {
        this.sessionPassword = sessionPassword;
        // A password of any value, null included, turns the required flag on; a later
        // setPassword_required(false) can clear it again.
        this.setPassword_required(true);
    }

    public String getSessionPassword() {
        return this.sessionPassword;
    }

    public void setPassword_required(boolean password_required) {
        this.password_required = password_required;
    }

    public Session withPassword_required(boolean password_required) {
        this.password_required = password_required;
        return this;
    }


    public String getSessionID() {
        return this.sessionID;
    }


    public void setSessionIdPhone(String sessionIdPhone) {
        this.sessionIdPhone = sessionIdPhone;
    }

    public String getSessionIdPhone() {
        return this.sessionIdPhone;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }


    public void setDevicePK(String devicePK) {
        this.devicePK = devicePK;
    }

    public String getDevicePK() {
        return this.devicePK;
    }

    public Session withSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }


    public String getSsp_host() {
        return ssp_host;
    }

    public void setSsp_host(String ssp_host) {
        this.ssp_host = ssp_host;
    }

    public Session withSsp_host(String ssp_host) {
        this.ssp_host = ssp_host;
        return this;
    }


    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes a caller makes show up in this session.
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }


}
