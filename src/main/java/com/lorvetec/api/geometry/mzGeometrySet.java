/*
 * Wraps a native collection of geometries, either created empty through JNI or adopted from an
 * existing handle. Geometries are added by handle and read back by index as typed wrappers built
 * by mzGeometry.CreateGeometry.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 几何对象集合。
 */
public class mzGeometrySet {
	static {
		System.loadLibrary("jni");
	}

	private long m_ptr = 0;

	private boolean m_bDispose = false;

	/**
	 * @brief 创建空集合；bDispose说明集合中的几何对象是否随集合释放。
	 */
	public mzGeometrySet(boolean bDispose) {
		m_ptr = mzGeometrySet_Create();
		m_bDispose = bDispose;
	}

	public mzGeometrySet(long ptr, boolean bDispose) {
		m_ptr = ptr;
		m_bDispose = bDispose;
	}

	public final long GetHandle() {
		return m_ptr;
	}

	/**
	 * @brief 将几何对象的副本追加到集合末尾。
	 */
	public final boolean AddGeometry(final mzGeometry geo) {
		if (geo == null) {
			return false;
		}
		// The native call signals success with 1; any other value, or a null geometry, gives
		// false.
		return mzGeometrySet_AddGeometry(m_ptr, geo.GetHandle()) == 1;
	}

	public final int GetGeometryCount() {
		return mzGeometrySet_GetGeometryCount(m_ptr);
	}

	/**
	 * @brief 获取第nIndex个几何对象，对象仍属于集合。
	 */
	public final mzGeometry GetGeometry(int nIndex) {
		long ptr = mzGeometrySet_GetGeometry(m_ptr, nIndex);
		// A zero handle means nothing is at that index and yields null. Otherwise the wrapper gets
		// bDispose false, because the set still owns that geometry.
		return (ptr == 0) ? null : mzGeometry.CreateGeometry(ptr, false);
	}

	private static native long mzGeometrySet_Create();

	private static native int mzGeometrySet_AddGeometry(long ptr, long geo);

	private static native int mzGeometrySet_GetGeometryCount(long ptr);

	private static native long mzGeometrySet_GetGeometry(long ptr, int nIndex);
};
