/*
 * Point wrapper over a native geometry handle; CreateGeometry returns it for TYPE_POINT.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 点。
 */
public class mzPoint extends mzGeometry {

	public mzPoint(long ptr, boolean bDispose) {
		super(ptr, bDispose);
	}
};
