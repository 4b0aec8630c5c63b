/*
 * Top-level account reply holder: an auth token, the nested Message and a results flag. It has
 * only getters and setters, and no parsing or checks happen here.
 */
package com.solrito.slingshot.models.account;

public class SSResponse {

    private String authtoken;
    private Message message;
    private boolean results;

    public String getAuthtoken() {
        return this.authtoken;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    public Message getMessage() {
        return this.message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public boolean getResults() {
        return this.results;
    }

    public void setResults(boolean results) {
        this.results = results;
    }

}
