/*
 * Multi-line geometry wrapper. GetPath asks the native library for a joined path, returns null on
 * a zero handle, and otherwise returns a typed wrapper that owns the new geometry.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 多线。
 */
public class mzMultiLineString extends mzGeometry {

	public mzMultiLineString(long ptr, boolean bDispose) {
		super(ptr, bDispose);
	}

	/**
	 * @brief 获取多线连成的路径。
	 */
	public final mzGeometry GetPath() {
		long ptr = mzMultiLineString_GetPath(m_ptr);
		return (ptr == 0) ? null : mzGeometry.CreateGeometry(ptr, true);
	}

	private static native long mzMultiLineString_GetPath(long ptr);
};
