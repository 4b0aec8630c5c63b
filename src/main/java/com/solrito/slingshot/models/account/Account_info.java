package com.solrito.slingshot.models.account;

/**
 * The "account_info" object of an account response.
 */
public class Account_info {

}
