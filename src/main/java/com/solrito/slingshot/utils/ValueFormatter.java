/*
 * Formats a double with a caller-given DecimalFormat pattern; infinite and NaN values skip
 * formatting and yield "0", so pattern "0.00" with NaN gives "0", not "0.00".
 */
package com.solrito.slingshot.utils;

import java.text.DecimalFormat;

public class ValueFormatter {
    public static String formatDecimal(String format, double value) {
        DecimalFormat decimalFormat = new DecimalFormat (format);
        String formattedValue = "0";
        if (!Double.isInfinite(value) && !Double.isNaN(value)) {
            formattedValue = decimalFormat.format (value);
        }
        return formattedValue;
    }
}
