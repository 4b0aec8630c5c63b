package com.solrito.slingshot.utils;

import org.apache.commons.lang3.Range;

public class RangeUtils {

	// This function will convert a String to a Range
	public static Range<Integer> stringToRange(String str) {

		// Expects text like "{3, 7}". Without a comma elements[1] throws, and a part that is not
		// an integer throws NumberFormatException.
		String[] elements = str.split(",");
		
		String rBegin = elements[0];
		String rEnd = elements[1];
		
		rBegin = rBegin.replace("{", "").trim();
		rEnd = rEnd.replace("}", "").trim();

		
		Integer rangeBegin = Integer.valueOf(rBegin);
		Integer rangeEnd = Integer.valueOf(rEnd);

		Range<Integer> range = Range.between(rangeBegin, rangeEnd);
		
		return range;

	}

	// This function will convert a Range to a String
	public static String rangeToString(Range<Integer> range) {

		// Writes the maximum first, so 3..7 becomes "{7, 3}". This still parses back to 3..7
		// because Range.between orders its bounds.
		String rangeStr = "";

		rangeStr += "{";
		rangeStr += range.getMaximum();
		rangeStr += ", ";
		rangeStr += range.getMinimum();
		rangeStr += "}";

		return rangeStr;

	}

}
