/*
 * Wraps a native polygon handle, kept in the inherited m_ptr field, and forwards each query or
 * edit to a static native function that takes that handle first. A polygon either adopts an
 * existing handle with the caller's dispose flag or allocates a new native polygon. Rings go in as
 * mzPath handles and come back out as mzRing wrappers. Native int results count as true only when
 * they equal exactly 1.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 用于表示面类型的Geometry,面是一系列首尾相连的Segment构成的多边形。
 */
public class mzPolygon extends mzGeometry {
	/**
	 * @brief mzPolygon构造函数
	 */
	public mzPolygon(long ptr, boolean bDispose) {
		super(ptr, bDispose);
	}

	/**
	 * @brief mzPolygon默认构造函数
	 */
	public mzPolygon() {
		super(0, false);

		// The superclass must be built first, so it gets a 0 handle and a false flag; the native
		// polygon is allocated only here and then marked for disposal.
		m_ptr = mzPolygon_Create();

		m_bDispose = true;
	}

	/**
	 * @brief 将环（ring）追加到多边形末尾。多边形的第一个环是外环，其余的环是内环。
	 * @param[in] pRing:需要追加的环。
	 */
	public final boolean AddRing(final mzPath pRing) {
		// A null ring is rejected before any native call and reported as false.
		if (pRing == null) {
			return false;
		}

		return (mzPolygon_AddRing(m_ptr, pRing.GetHandle()) == 1);
	}

	/**
	 * @brief 移除多边形中索引为nIndex的环。
	 * @param[in] nIndex:环的索引。
	 * @return 如果移除成功，返回true;否则返回false。
	 */
	public final boolean RemoveRing(int nIndex) {
		return mzPolygon_RemoveRing(m_ptr, nIndex) == 1;
	}

	/**
	 * @brief 获取多边形的外环。
	 * @return 返回外环对象。
	 */
	public final mzRing GetExteriorRing() {
		long ptr = mzPolygon_GetExteriorRing(m_ptr);
		if (ptr == 0) {
			return null;
		}
		// A 0 handle means there is no ring to return. Otherwise the wrapper is built with
		// bDispose false, unlike the objects this class allocates itself.
		return new mzRing(ptr, false);
	}

	/**
	 * @brief 获取多边形的第index个内环。
	 * @param[in] nIndex:内环的索引。
	 * @return 返回内环对象。
	 */
	public final mzRing GetInnerRing(int nIndex) {
		long ptr = mzPolygon_GetInnerRing(m_ptr, nIndex);
		if (ptr == 0) {
			return null;
		}
		return new mzRing(ptr, false);
	}

	/**
	 * @brief 获取带符号的Polygon的面积。
	 * @param[in] zone:0-平面上分析面积，1-椭球面上分析面积。
	 * @return 返回带符号的面积值。
	 */
	public final double GetAreaEx(int zone) {
		return mzPolygon_GetAreaEx(m_ptr, zone);
	}

	/**
	 * @brief 获取多边形的环的个数。
	 */
	public final int getRingCount() {
		return mzPolygon_GetRingCount(m_ptr);
	}

	/**
	 * @brief 获取多边形的内环的个数。
	 */
	public final int getInnerRingCount() {
		// The first ring is the exterior one, so the inner count is the total minus one; a polygon
		// with no rings gives -1.
		return mzPolygon_GetRingCount(m_ptr) - 1;
	}

	/**
	 * @brief 多边形所有环的长度（外环+内环）。
	 */
	public final double getLength() {
		return mzPolygon_GetLength(m_ptr);
	}

	/**
	 * @brief 多边形面积。
	 */
	public final double getArea() {
		return mzPolygon_GetArea(m_ptr);
	}

	/**
	 * @brief 多边形所有环的长度（外环+内环）。 可以选择在投影平面上求解还是投影椭球面上求解。
	 */
	public final double getLengthEx(int zone) {
		return mzPolygon_GetLengthEx(m_ptr, zone);
	}

	/**
	 * @brief 是否有效。
	 */
	public final boolean getIsAvailable() {
		return mzPolygon_IsAvailable(m_ptr) == 1;
	}

	private static native long mzPolygon_Create();

	private static native int mzPolygon_AddRing(long ptr, long ringObj);

	private static native int mzPolygon_RemoveRing(long ptr, int nIndex);

	private static native long mzPolygon_GetExteriorRing(long ptr);

	private static native long mzPolygon_GetInnerRing(long ptr, int nIndex);

	private static native double mzPolygon_GetAreaEx(long ptr, int zone);

	private static native int mzPolygon_GetRingCount(long ptr);

	private static native double mzPolygon_GetLength(long ptr);

	private static native double mzPolygon_GetLengthEx(long ptr, int zone);

	private static native double mzPolygon_GetArea(long ptr);

	// 是否有效
	private static native int mzPolygon_IsAvailable(long ptr);

};
