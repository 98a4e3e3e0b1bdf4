/*
 * Defines spatial operations on geometries given as WKT strings with a shared SRID. Buffer, union
 * and difference return one WKT string, cut and intersect return a list of them, and the boundary
 * edit returns a GeoResult holding geometries and ids.
 */
package com.dradavo.gis.analyze;

import com.dradavo.core.exception.ServiceException;

import java.util.List;

public interface SpatialAnylize {

	public String buffer(String geoWkt, int srid, double dWidth) throws ServiceException;

	public GeoResult modifyBoundary(String lineWkt, List<String> geoWkts, List<Integer> polygonIds, int srid);

	public List<String> cut(String geoWkt, String lineWkt, int srid, double tolerance) throws ServiceException;

	public List<String> intersect(String geoWkt, String geo1Wkt, int srid, double tolerance) throws ServiceException;

	public String union(String geoWkt, String geo1Wkt, int srid, double tolerance) throws ServiceException;

	public String difference(String geoWkt, String geo1Wkt, int srid, double tolerance) throws ServiceException;

}
