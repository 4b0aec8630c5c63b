/*
 * Parses text such as "{3, 7}" into an Integer Range by splitting on the comma, stripping the
 * braces and trimming each side.
 */
package com.solrito.slingshot.utils;

import org.apache.commons.lang3.Range;

public class StringToRange {

	// This function will convert a String to a Range
	public static Range<Integer> stringToRange(String str) {

		String[] elements = str.split(",");
		
		String rBegin = elements[0];
		String rEnd = elements[1];
		
		rBegin = rBegin.replace("{", "").trim();
		rEnd = rEnd.replace("}", "").trim();

		
		Integer rangeBegin = Integer.valueOf(rBegin);
		Integer rangeEnd = Integer.valueOf(rEnd);

		// Range.between orders its bounds, so "{7, 3}" yields the same range as "{3, 7}".
		Range<Integer> range = Range.between(rangeBegin, rangeEnd);
		
		return range;

	}

}
