/*
 * Converts between WKT text and native geometry handles through JNI. Parsed geometries are wrapped
 * by their type and marked for disposal by the wrapper, and a null geometry converts to null WKT.
 */
package com.lorvetec.api.geometry;

/**
 * @brief WKT与mzGeometry之间的转换。
 */
public class mzConverter {
	static {
		System.loadLibrary("jni");
	}

	/**
	 * @brief 由WKT创建几何对象；无法解析时返回null。
	 */
	public static mzGeometry WKT2mzGeom(String wkt) {
		long ptr = mzConverter_WKT2mzGeom(wkt);
		return (ptr == 0) ? null : mzGeometry.CreateGeometry(ptr, true);
	}

	public static String mzGeom2WKT(mzGeometry geo) {
		return (geo == null) ? null : mzConverter_mzGeom2WKT(geo.GetHandle());
	}

	private static native long mzConverter_WKT2mzGeom(String wkt);

	private static native String mzConverter_mzGeom2WKT(long ptr);
};
