/*
 * Stand-in for the Stripe payment SDK (a billing service that is not rebuilt here): only the
 * members that EditBillingInfoFragment calls. See README.md, "Stand-ins".
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;
	private String addressLine1, addressLine2, addressCity, addressZip, addressCountry, name;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}

	public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }
	public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }
	public void setAddressCity(String addressCity) { this.addressCity = addressCity; }
	public void setAddressZip(String addressZip) { this.addressZip = addressZip; }
	public void setAddressCountry(String addressCountry) { this.addressCountry = addressCountry; }
	public void setName(String name) { this.name = name; }

	/**
	 * A Luhn-valid number of 12 to 19 digits, an expiry not in the past (two-digit years are read
	 * as 20xx) and a CVC of 3 or 4 digits.
	 */
	public boolean validateCard() {
		if (!number.matches("\\d{12,19}") || cvc == null || !cvc.matches("\\d{3,4}")
				|| expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		Calendar now = Calendar.getInstance();
		int year = expYear < 100 ? 2000 + expYear : expYear;
		int monthsLeft = (year - now.get(Calendar.YEAR)) * 12 + expMonth - (now.get(Calendar.MONTH) + 1);
		return sum % 10 == 0 && monthsLeft >= 0;
	}

	public String getType() {
		if (number.startsWith("4")) return "Visa";
		if (number.matches("5[1-5].*")) return "MasterCard";
		if (number.matches("3[47].*")) return "American Express";
		if (number.startsWith("6011") || number.startsWith("65")) return "Discover";
		return "Unknown";
	}

	public String getLast4() {
		return number.length() < 4 ? number : number.substring(number.length() - 4);
	}

	public Integer getExpMonth() {
		return expMonth;
	}

	public Integer getExpYear() {
		return expYear;
	}
}
