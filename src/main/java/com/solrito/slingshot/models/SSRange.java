/*
 * Represents a span by its start position and length, and converts it to and from the text form
 * {position, length}.
 */
package com.solrito.slingshot.models;

public class SSRange { //range described by a start position and a length
	Integer _position;
	Integer _length;
	
	
	public SSRange(Integer position, Integer length) {
		_position = position;
		_length = length;
	}

	@Override
	public String toString() {
		
		return this.getStringRepresentation();
	}
	
	
	/**
	 * Containment compares end offsets: range1 {2, 5} ends at 7 and range2 {3, 4} also ends at 7,
	 * so range2 is contained.
	 */
	public static boolean SSRangeContainsRange(SSRange range1, SSRange range2) {
		return (range2.getStart() >= range1.getStart() &&
				range2.getStart() + range2.getLength() <= range1.getStart() + range1.getLength());
	}

	/**
	 * Half-open: for the range {2, 5}, locations 2 through 6 are inside and 7 is not.
	 */
	public static boolean SSLocationInRange(Integer loc, SSRange range) {
		return (loc >= range.getStart() &&
				(loc - range.getStart()) < range.getLength());	
	}
	
	public Integer getStart() {
		return _position;
	}
	public Integer getLength() {
		return _length;
	}
	
	public String getStringRepresentation() {
		String result = "";
		
		result += "{";
		result += this._position;
		result += ", ";
		result += this._length;
		result += "}";
		return result;
	}

	/**
	 * Null or empty input gives {0, 0}. Any other input must contain a comma with an integer on
	 * each side, or split indexing or valueOf throws.
	 */
	public static SSRange stringToRange(String string) {
		SSRange newRange = new SSRange(0,0);
		
		if(string != null && string.length() > 0) {
			String[] split = string.split(",");
			
			String rBegin = split[0];
			String rEnd = split[1];
			
			rBegin = rBegin.replace("{", "");
			rBegin = rBegin.trim();
			
			rEnd = rEnd.replace("}", "");
			rEnd = rEnd.trim();
			Integer rangeBegin = Integer.valueOf(rBegin);
			Integer rangeLength = Integer.valueOf(rEnd);
			newRange = new SSRange(rangeBegin, rangeLength);
		}

		return newRange;
	}
	
}
