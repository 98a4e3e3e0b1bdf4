/*
 * Values compared with a request's GIS_TYPE to choose query handling.
 */
package com.dradavo.gis.query;

/**
 * 
 * GIS服务类型
 */
public class GisServerType {

	public static String Mapzone = "Mapzone";
	public static String ArcGis = "ArcGis";
	public static String GeoServer = "OpenLayers";
	
	
	
}
