/*
 * Carries a boundary-edit result as two lists, WKT geometries and integer ids, filled through the
 * live lists the getters return.
 */
package com.dradavo.gis.analyze;

import java.util.ArrayList;
import java.util.List;

public class GeoResult {
	
	private List<String> geoList = new ArrayList<String>();
	
	private List<Integer> idList = new ArrayList<Integer>();

	public List<String> getGeoList() {
		return geoList;
	}

	public List<Integer> getIdList() {
		return idList;
	}
}
