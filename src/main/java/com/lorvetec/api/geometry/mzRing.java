/*
 * Wraps a native ring handle inherited from mzPath and overrides the path's point and segment
 * editing, so that each call goes to a ring-specific native function. Constructors either adopt a
 * given handle or allocate a new native ring, optionally with a type code, and mark it for
 * disposal. Point arguments are passed as their native handles, and null points return false
 * without any native call. A native result counts as success only when it equals 1.
 */
package com.lorvetec.api.geometry;

/*
 * @brief 多边形环。
 */
public class mzRing extends mzPath {
	/**
	 * @brief mzRing构造函数
	 */
	public mzRing(long ptr, boolean bDispose) {
		super(ptr, bDispose);

		m_ptr = ptr;
		m_bDispose = bDispose;
	}

	/**
	 * @brief mzRing默认构造函数
	 */
	public mzRing() {
		super(0, false);

		m_ptr = mzRing_Create();

		m_bDispose = true;
	}

	/**
	 * @brief mzRing构造函数
	 */
	public mzRing(int type) {
		super(0, false);

		// The type value is not checked here; it goes unchanged to the native creator.
		m_ptr = mzRing_CreateI(type);

		m_bDispose = true;
	}

	/** 添加段 */
	@Override
	public final boolean AddNewSegment(int type) {
		return mzRing_AddNewSegment(m_ptr, type) == 1;
	}

	/**
	 * @brief 添加点 */
	@Override
	public final boolean AddPoint(final mzPoint point) {
		if (point == null) {
			return false;
		}
		// The point is passed by its handle, so the native ring receives the point object behind
		// that handle.
		return mzRing_AddPoint(m_ptr, point.GetHandle()) == 1;
	}

	/**
	 * @brief 添加点 */
	@Override
	public final boolean AddPoint(double x, double y) {
		// This overload takes raw coordinates, so no mzPoint wrapper or null check is involved.
		return mzRing_AddPoint_ByXY(m_ptr, x, y) == 1;
	}

	/**
	 * @brief 插入点 */
	@Override
	public final boolean InsertPoint(int index, final mzPoint point) {
		if (point == null) {
			return false;
		}
		return mzRing_InsertPoint(m_ptr, index, point.GetHandle()) == 1;
	}

	/**
	 * @brief 更新点 */
	@Override
	public final boolean UpdatePoint(int index, final mzPoint point) {
		if (point == null) {
			return false;
		}
		return mzRing_UpdatePoint(m_ptr, index, point.GetHandle()) == 1;
	}

	/**
	 * @brief 移除点 */
	@Override
	public final boolean RemovePoint(int index) {
		return mzRing_RemovePoint(m_ptr, index) == 1;
	}

	/**
	 * @brief 是顺时针还是逆时针。
	 */
	public final boolean getIsClockwise() {
		// Returns true only when the native result is 1; any other value, including an error code,
		// yields false.
		return mzRing_IsClockwise(m_ptr) == 1;
	}

	/**
	 * @brief 环面积。
	 */
	private static native double mzRing_GetArea(long ptr);

	public final double getArea() {
		return mzRing_GetArea(m_ptr);
	}

	/*
	 * @brief 是否有效。
	 */
	@Override
	public final boolean getIsAvailable() {
		// Uses the ring's own native validity check in place of the one inherited from the path.
		return mzRing_IsAvailable(m_ptr) == 1;
	}

	private static native long mzRing_Create();

	private static native long mzRing_CreateI(int type);

	private static native int mzRing_AddNewSegment(long ptr, int type);

	private static native int mzRing_AddPoint(long ptr, long _pt);

	private static native int mzRing_AddPoint_ByXY(long ptr, double dX, double dY);

	private static native int mzRing_InsertPoint(long ptr, int idx, long _pt);

	private static native int mzRing_UpdatePoint(long ptr, int idx, long _pt);

	private static native int mzRing_RemovePoint(long ptr, int idx);

	// 是否为顺时针
	private static native int mzRing_IsClockwise(long ptr);

	// 是否有效
	private static native int mzRing_IsAvailable(long ptr);

};
