/*
 * Gives spatial-reference lookups as thin forwards to native functions: classifying an SRID,
 * mapping between projected and geographic SRIDs, converting between decimal degrees and
 * degree-minute-second, and translating SRIDs to and from PROJ4 and WKT strings. The class keeps
 * no state of its own apart from one lazily created shared instance, and each lookup method
 * depends only on its arguments. The int constants are the values that GetCoordinateSysType is
 * meant to be compared against.
 */
package com.lorvetec.api.spatialreference;

public class mzSpatialReferenceFactory {
	/// <summary>
    /// CoordinateSysType Enum
    /// </summary>
    public static final int mzCoordinateSystemUnKnown = 0;          //未知
    public static final int mzCoordinateSystemGeographic = 1;       //地理坐标
    public static final int mzCoordinateSystemProjected = 2;        //投影坐标
    /**
     * Shared instance; null until GetSpatialReferenceFactory first runs, then reused.
     */
    private static mzSpatialReferenceFactory g_manager = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public mzSpatialReferenceFactory GetSpatialReferenceFactory()
    {
    	if( g_manager != null)
    		return g_manager;
    	g_manager = new mzSpatialReferenceFactory();
    	return g_manager;
    }
    
    public int GetCoordinateSysType(int nSRID)
    {
    	// Compare the result with the three coordinate-system-type constants above.
    	return mzSpatialReferenceFactory_GetCoordinateSysType(nSRID);
    }
    
    public int GetGeoSRIDByProjSRID(int nProjSRID)
    {
    	return mzSpatialReferenceFactory_GetGeoSRIDByProjSRID(nProjSRID);
    }
    
    public int GetProjSRIDByGeoSRID(int nGeoSRID, int nZone, int nZoneIndex)
    {
    	// nZone and nZoneIndex go straight through as the native zone and bbZone arguments.
    	return mzSpatialReferenceFactory_GetProjSRIDByGeoSRID(nGeoSRID, nZone, nZoneIndex);
    }
    
    /// <summary>
    /// 度分秒转成度
    /// </summary>
    /// <param name="nDMSDegree">度</param>
    /// <param name="nDMSMinute">分</param>
    /// <param name="nDMSSecond">秒</param>
    /// <returns>返回度</returns>
    public double DDMMSSToDegree(int nDMSDegree, int nDMSMinute, int nDMSSecond)
    {
		// Whole-number parts only; by the usual rule, 30, 15, 0 is 30 + 15/60 + 0/3600 = 30.25
		// degrees.
		return mzSpatialReferenceFactory_DDMMSSToDegree(nDMSDegree, nDMSMinute, nDMSSecond);
	}
    
    /// <summary>
    /// 度转成度分秒
    /// </summary>
    /// <param name="dDegree">度</param>
    /// <returns>返回度分秒,count=3</returns>
    public int[] DegreeToDDMMSS(double dDegree)
    {
    	// Per the doc, this returns three ints (degree, minute, second); because they are ints,
    	// fractions of a second cannot be represented.
    	return mzSpatialReferenceFactory_DegreeToDDMMSS(dDegree);
    }
    
    /// <summary>
    /// 根据指定的SRID获取PROJ4串
    /// </summary>
    /// <param name="srid">SRID</param>
    /// <returns>返回PROJ4串</returns>
    public final String GetProj4String(int srid)
    {
    	// Returns the native PROJ4 text for the SRID.
    	return mzSpatialReferenceFactory_GetProj4String(srid);
    }
    
    /// <summary>
    /// 根据指定的WKT串获取SRID
    /// </summary>
    /// <param name="wkt">WKT串</param>
    /// <returns>返回SRID</returns>
    public final int GetSridByWKTString(String wkt)
    {
    	// Reverse of GetWKTString: matches the WKT text to an SRID in native code.
    	return mzSpatialReferenceFactory_GetSridByWKTString(wkt);
    }
    
    /// <summary>
    /// 根据指定的PROJ4串获取SRID
    /// </summary>
    /// <param name="proj">PROJ4串</param>
    /// <returns>返回SRID</returns>
    public final int GetSridByProj4String(String proj)
    {
    	// Reverse of GetProj4String: the PROJ4 text is matched to an SRID in native code.
    	return mzSpatialReferenceFactory_GetSridByProj4String(proj);
    }
    
    /// <summary>
    /// 根据指定的SRID获取WKT字符串
    /// </summary>
    /// <param name="srid">SRID</param>
    /// <returns>返回WKT字符串</returns>
    public final String GetWKTString(int srid)
    {
    	// Returns the native WKT text for the SRID, the counterpart to GetSridByWKTString.
    	return mzSpatialReferenceFactory_GetWKTString(srid);
    }
    
    private native int mzSpatialReferenceFactory_GetCoordinateSysType(int srid);
    private native int mzSpatialReferenceFactory_GetGeoSRIDByProjSRID(int projSrid);
    private native int mzSpatialReferenceFactory_GetProjSRIDByGeoSRID(int geoSrid, int zone, int bbZone);
    private native double mzSpatialReferenceFactory_DDMMSSToDegree(int DMSDegree, int DMSMinute, int DMSSecond);
    private native int[] mzSpatialReferenceFactory_DegreeToDDMMSS(double degree);
    private native String mzSpatialReferenceFactory_GetProj4String(int srid);
    private native String mzSpatialReferenceFactory_GetWKTString(int srid);
    private native int mzSpatialReferenceFactory_GetSridByWKTString(String wkt);
    private native int mzSpatialReferenceFactory_GetSridByProj4String(String proj);
    
    
    
}
