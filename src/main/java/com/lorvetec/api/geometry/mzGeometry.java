/*
 * Wraps a native geometry handle together with a flag saying whether this wrapper is responsible
 * for releasing it. CreateGeometry asks the native library for the handle's type and picks the
 * matching subclass, so a raw handle becomes a point, polygon or multi-line wrapper where one
 * applies.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 几何对象基类，包装本地几何句柄。
 */
public class mzGeometry {
	static {
		System.loadLibrary("jni");
	}

	/** 几何类型，与本地库的类型值一致 */
	static final int TYPE_POINT = 0;
	static final int TYPE_POLYGON = 3;
	static final int TYPE_MULTILINESTRING = 5;

	protected long m_ptr = 0;

	protected boolean m_bDispose = false;

	/**
	 * @brief mzGeometry构造函数
	 */
	public mzGeometry(long ptr, boolean bDispose) {
		m_ptr = ptr;
		m_bDispose = bDispose;
	}

	public final long GetHandle() {
		return m_ptr;
	}

	/**
	 * @brief 设置空间参考ID。
	 */
	public final void setSrid(int srid) {
		mzGeometry_SetSrid(m_ptr, srid);
	}

	/**
	 * @brief 按句柄的几何类型创建对应的子类对象。
	 */
	public static mzGeometry CreateGeometry(long ptr, boolean bDispose) {
		switch (mzGeometry_GetType(ptr)) {
		case TYPE_POINT:
			return new mzPoint(ptr, bDispose);
		case TYPE_POLYGON:
			return new mzPolygon(ptr, bDispose);
		case TYPE_MULTILINESTRING:
			return new mzMultiLineString(ptr, bDispose);
		// Types without a dedicated wrapper still get a plain mzGeometry over the same handle.
		default:
			return new mzGeometry(ptr, bDispose);
		}
	}

	private static native void mzGeometry_SetSrid(long ptr, int srid);

	private static native int mzGeometry_GetType(long ptr);
};
