/*
 * Holds the "message" part of an account reply: the account details, the user id as a string and a
 * logged-in flag. Each has a plain getter and setter, named like the JSON keys SSUser reads.
 */
package com.solrito.slingshot.models.account;

public class Message {

    private Account_info account_info;
    private String id;
    private boolean logged_in;

    public Account_info getAccount_info() {
        return this.account_info;
    }

    public void setAccount_info(Account_info account_info) {
        this.account_info = account_info;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getLogged_in() {
        return this.logged_in;
    }

    public void setLogged_in(boolean logged_in) {
        this.logged_in = logged_in;
    }

}
