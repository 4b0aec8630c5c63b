/*
 * Holds one document revision and converts it to and from key-value form. loadFromMap reads the
 * short keys rn, ct, cc, sr, lr, br and fm. It parses ranges through SSRange and builds formats as
 * a map from a range string to font, ul and fs attributes. mapRepresentation writes the same keys
 * back into a JSONObject, with formats as an array. The fm layout that is expected depends on
 * changeType: the current-document type groups one format with a list of ranges, and other types
 * give one range per entry.
 */
package com.solrito.slingshot.models;

import java.util.HashMap;
import java.util.Iterator;

import com.solrito.slingshot.SSNotesController;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSDocumentRevision {
	public Integer revisionNumber;
	public Integer changeType = 0;
	public String contentChange;
	public SSRange localRange;
	public SSRange serverRange;
	public SSRange baseRange;
	public HashMap<String, HashMap<String, String>> formats; //key is a range string, value is a map of format attributes
	/**
	 * Fallback fs for mapRepresentation entries whose attribute map has no fs of its own.
	 */
	public String fontSize;
	
	String devicePK;
	String userId;
	public SSRange escapeRange;

	
	
	public void loadFromMap(HashMap<String, Object> map) {
		// rn, ct and cc are required keys because each is read through toString, and rn and ct
		// must parse as integers.
		Integer rn = Integer.valueOf(map.get("rn").toString());
		revisionNumber = rn;
		Integer ct = Integer.valueOf(map.get("ct").toString());
		changeType = ct;
	

		String cc = map.get("cc").toString();
		contentChange = cc;
		String sr = null;
		String lr = null;
		String br = null;
		
		if(map.containsKey("sr")) {
			sr = map.get("sr").toString();
		}
		if(map.containsKey("lr")) {
			lr = map.get("lr").toString();
		}
		
		if(map.containsKey("br")) {
			br = map.get("br").toString();
		}

		if(sr != null)
			serverRange = SSRange.stringToRange(sr);
		if(lr != null)
			localRange = SSRange.stringToRange(lr);
		if(br != null)
			baseRange = SSRange.stringToRange(br);
		
		//a current document carries formats grouped with lists of ranges
		if(changeType != SSNotesController.SSDocumentContentChangeTypeCurrentDocument) {
			// fm is cast to JSONArray unless it is a String; a string value leaves formats
			// unchanged.
			if(map.get("fm") != null && !map.get("fm").getClass().getName().equalsIgnoreCase("java.lang.String")) {
				JSONArray formats = (JSONArray) map.get("fm");
				if(formats != null) {
					HashMap<String, HashMap<String, String>> fms = new HashMap<String, HashMap<String, String>>();
					for(int x = 0; x < formats.length(); ++x) {
						JSONObject bmap = formats.optJSONObject(x);
						// Empty entries are skipped, and every other entry must carry fn, fs, ul
						// and fr.
						if(bmap != null && bmap.length() > 0) {
							String fn = bmap.opt("fn").toString();
							// fs is parsed as a Float, so an fs of 12 is stored as the string
							// 12.0.
							Float fs = Float.valueOf(bmap.opt("fs").toString());
							Boolean ul = Boolean.valueOf(bmap.opt("ul").toString());
							SSRange fr = SSRange.stringToRange(bmap.opt("fr").toString());
							
							if(fn != null && fr != null) {
                                HashMap<String, String> fd = new HashMap<String, String>();
                                fd.put("font", fn);
                                fd.put("ul", String.valueOf(ul));
                                fd.put("fs", String.valueOf(fs));
								// Keying by the parsed range normalizes spacing, so fr {3,4}
								// becomes the key {3, 4}. A later entry with the same range
								// replaces the earlier one.
								fms.put(fr.getStringRepresentation(), fd);
							}
						}
					}
					this.formats = fms;
				}
			}
		}
		else if (changeType == SSNotesController.SSDocumentContentChangeTypeCurrentDocument) {
			//handle ranges here
			if(map.get("fm") != null && !map.get("fm").getClass().getName().equalsIgnoreCase("java.lang.String")) {
				JSONArray formats = (JSONArray) map.get("fm");
				if(formats != null) {
					HashMap<String, HashMap<String, String>> fms = new HashMap<String, HashMap<String, String>>();
					for(int x = 0; x < formats.length(); ++x) {
						JSONObject bmap = formats.optJSONObject(x);
						JSONObject fmap = (JSONObject)bmap.opt("format");
						JSONArray rngs = (JSONArray) bmap.opt("ranges");
						
						if(fmap != null && rngs != null && rngs.length() > 0) {
							String fn = fmap.opt("fn").toString();
							
							// Missing fs and ul default to 15 and false. Here fs is an Integer, so
							// 12 stays 12 rather than 12.0.
							Integer fs = 15;
							if(fmap.opt("fs") != null) {
								fs = Integer.valueOf(fmap.opt("fs").toString());
							}
							Boolean ul = false;
							if(fmap.opt("ul") != null) {
								ul = Boolean.valueOf(fmap.opt("ul").toString());
							}
							
							SSRange fr = new SSRange(0,0);
							if(fmap.opt("fr") != null) {
								fr = SSRange.stringToRange(fmap.opt("fr").toString());
							}
							
							if(fn != null && fr != null) {
							
								for(int i = 0; i < rngs.length(); ++i) {
									
								
									HashMap<String, String> fd = new HashMap<String, String>();
									fd.put("font", fn);
									fd.put("ul", String.valueOf(ul));
									fd.put("fs", String.valueOf(fs));
									// Each range string is used verbatim as a key, without SSRange
									// normalization, and each range in the group gets its own copy
									// of the same attributes.
									String frm = String.valueOf(rngs.optString(i));
									fms.put(frm, fd);
								}
							}	
						}
					}
					this.formats = fms;
				}
			}
		}
		// unescapeJava turns escapes into real characters, and the replace calls then convert
		// sequences left over from double escaping. The text a, two backslashes, n, b first
		// becomes a, backslash, n, b, and then a, newline, b.
		String ms = StringEscapeUtils.unescapeJava(contentChange);
		ms = ms.replace("\\n", "\n");
		ms = ms.replace("\\r", "\r");
		ms = ms.replace("\\t", "\t");

		contentChange = ms;
	}
	
	
	
	
	public JSONObject mapRepresentation() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Integer rn = revisionNumber;
        Integer ct = changeType;
        String contentChange = this.contentChange;
        
     
        // serverRange, localRange, baseRange and formats are all dereferenced, so each must be set
        // before this is called.
        String sr = serverRange.getStringRepresentation();
        String lr = localRange.getStringRepresentation();
        String br = baseRange.getStringRepresentation();
        
       
        map.put("rn", rn);
        map.put("ct", ct);
        map.put("cc", this.contentChange);
        map.put("sr", sr);
        map.put("lr", lr);
        map.put("br", br);
       

		HashMap<String,HashMap<String,String>> fm = new HashMap<String,HashMap<String,String>>();
		Iterator<String> iterator = formats.keySet().iterator();

		while(iterator.hasNext()) {
			String rngString = iterator.next();
			fm.put(rngString, formats.get(rngString));
		}
		
		try {
			JSONArray arr = new JSONArray();
			// With no formats, the fm key is left out of the result.
			if(fm != null && fm.keySet().size() > 0) {
				iterator =  fm.keySet().iterator();
				while(iterator.hasNext()) {
					
					String range = iterator.next();
					HashMap<String, String> d = formats.get(range);
					
					JSONObject nd = new JSONObject();
					nd.put("fr", range);
					// ul is written as "1" only when the attribute map's "underline" entry (or a
					// loaded map's "ul") equals "true", ignoring case, and as "0" otherwise.
					String ul = d.containsKey("underline") ? d.get("underline") : d.get("ul");
					
					Integer isUL = 0;
					if(ul != null && ul.equalsIgnoreCase("true"))
						isUL = 1;
					
					nd.put("ul", String.valueOf(isUL));
					
					// Attribute maps built by loadFromMap store the font under font, so that key
					// is the usual source of fn.
					String s = d.containsKey("fn") ? d.get("fn") : d.get("font");
					nd.put("fn", s);
					// An entry takes its own fs when it has one (a loaded map), else the
					// revision-wide fontSize; org.json drops the key when that is null.
					nd.put("fs", d.containsKey("fs") ? d.get("fs") : fontSize);
					arr.put(nd);
				}

				
				map.put("fm", arr);
			}
		}
		catch(Exception e) {
			// The exception is printed and the map is still returned, without fm, because fm is
			// only added after the loop finishes.
			e.printStackTrace();
		}
        JSONObject jsonMap = new JSONObject(map);
		return jsonMap;
		
	}
	
	
	
	private Range<Integer> rangeFromString(String range) {
		return null;
	}
}
