/*
 * Groups stateless static entry points for spatial analysis over geometry wrappers: distance,
 * buffering, overlay operations, topology set operations, relation tests, in-place transforms and
 * hit testing. Each public method first rejects null geometry or set arguments with a neutral
 * value (null, false, -1 or a plain return). It then passes the inputs' native handles to a
 * matching private native function. A returned handle of 0 maps to null. Any other returned handle
 * is wrapped in a new object with the dispose flag true: single geometries through
 * mzGeometry.CreateGeometry, and geometry sets or hit lists through their constructors.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 用于分析 mzGeometry 对象的空间关系。
 */
public class mzSpatialAnylize {
	/**
	 * These distance mode codes are passed unchanged as Distance's type argument; the Java side
	 * does not validate them.
	 */
	public final static int mzDistanceNearest = 1; // 最小
	public final static int mzDistanceFarest = 2; // 最大
	public final static int mzDistanceAverage = 3; // 平均

	// 命中模式
	public final static int mzHitTestSimple = 0x001;
	/**
	 * These hit-test mode codes each occupy their own bit (1, 2, 4) and are forwarded unchanged as
	 * HitTest's mode.
	 */
	public final static int mzHitTestVertex = 0x002;
	public final static int mzHitTestBoundary = 0x004;

	/**
	 * @brief 两个要素的空间距离。
	 * @param[in] geometry0：输入要素
	 * @param[in] geometry1：输入要素
	 * @param[in] type：mzDistanceNearest，mzDistanceFarest，mzDistanceAverage。
	 * 			mzDistanceNearest为两个要素最近点距离，mzDistanceFarest为两个要素最远点距离，
	 * 			mzDistanceAverage为两个要素平均距离。
	 * @return 两个要素距离。
	 */
	static public double Distance(final mzGeometry geometry0, final mzGeometry geometry1, int type) {
		if (geometry0 == null || geometry1 == null) {
			// A null input gives -1 in place of a distance, so callers must test for it before
			// using the value as a length.
			return -1;
		}
		// The type code is handed to native code as is; an unknown code is not caught here.
		return mzSpatialAnylize_Distance(geometry0.GetHandle(), geometry1.GetHandle(), type);
	}

	/**
	 * @brief 做要素的缓冲区。
	 *
	 * @param[in] geo：被创建要素。
	 * @param[in] param：缓冲区构造参数。
	 * @param[in] dWidth：缓冲区宽度。
	 * @return mzGeometry：做完缓冲区分析后的要素。
	 */
	static public mzGeometry Buffer(final mzGeometry geo, final mzBufferParameters param, double dWidth) {
		if (geo == null || param == null) {
			return null;
		}
		// The width goes to native code without a range check, so zero or negative widths are left
		// to the native side.
		long pBuffer = mzSpatialAnylize_Buffer(geo.GetHandle(), param.GetHandle(), dWidth);
		// A 0 handle means no buffer was produced. Otherwise the factory builds the wrapper, with
		// true as the dispose flag, as the constructors use for objects they allocate.
		return (pBuffer == 0) ? null : mzGeometry.CreateGeometry(pBuffer, true);
	}

	/**
	 * @brief 做要素裁剪。
	 * @param[in] geo：被裁剪要素。
	 * @param[in] envelope：用来裁剪的GeoEnvelope对象。
	 * @param[in] tol：裁剪容限。
	 * @return geo：裁剪后的要素。
	 */
	static public mzGeometry Clip(final mzGeometry geo, final mzGeometry envelope, double tol) {
		if (geo == null || envelope == null) {
			return null;
		}
		// The envelope argument can be any mzGeometry; its handle is passed without checking that
		// it really is an envelope.
		long pGeoResult = mzSpatialAnylize_Clip(geo.GetHandle(), envelope.GetHandle(), tol);
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 做要素切割。
	 *
	 * @return 切割后返回要素集（可能是一个或者多个要素）。
	 *
	 * @param[in] geo：被裁剪要素。
	 * @param[in] cutter：用来裁剪的要素或GeoEnvelope对象。
	 * @param[in] tol：切割容限。
	 */
	static public mzGeometrySet Cut(final mzGeometry geo, final mzGeometry cutter, double tol) {
		if (geo == null || cutter == null) {
			return null;
		}
		long pGeoSetResult = mzSpatialAnylize_Cut(geo.GetHandle(), cutter.GetHandle(), tol);
		// The result is a set rather than one geometry, because a cut may leave several pieces; a
		// 0 handle still becomes null.
		return (pGeoSetResult == 0) ? null : new mzGeometrySet(pGeoSetResult, true);
	}

	/**
	 * @brief 做面（Polygon）相交。 如果两个要素相交，则返回相交部分点、线、面中的一种或其组合要素集。
	 *
	 * @param[in] geo0：输入要素。
	 * @param[in] geo1:输入要素。
	 * @param[in] tol：操作容限。
	 */
	static public mzGeometrySet Intersect(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return null;
		}
		// As with Cut, the result is a geometry set, because the overlap can mix points, lines and
		// areas.
		long pGeoSetResult = mzSpatialAnylize_Intersect(geo0.GetHandle(), geo1.GetHandle(), tol);
		return (pGeoSetResult == 0) ? null : new mzGeometrySet(pGeoSetResult, true);
	}

	/**
	 * @brief 作要素的并（Union）操作。
	 *
	 * @param[in] geo0：输入要素。
	 * @param[in] geo1:输入要素。
	 * @param[in] tol：操作容限。
	 * @return geo：做几何并的要素。
	 */
	static public mzGeometry Union(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return null;
		}
		long pGeoResult = mzSpatialAnylize_Union(geo0.GetHandle(), geo1.GetHandle(), tol);
		// The union comes back as a single geometry wrapped with the dispose flag true, or as null
		// for a 0 handle.
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 作要素的差（Difference）操作。
	 *
	 * @param[in] geo0：输入要素。
	 * @param[in] geo1:输入要素。
	 * @param[in] tol：操作容限。
	 * @return geo：做几何差的要素。此要素由geo0减去与geo1重合的部分形成。
	 */
	static public mzGeometry Difference(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return null;
		}

		// Argument order matters: the result is geo0 minus its overlap with geo1, so swapping the
		// arguments changes the result.
		long pGeoResult = mzSpatialAnylize_Difference(geo0.GetHandle(), geo1.GetHandle(), tol);
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 传入一个多边形要素集，将要素集中的要素进行相邻拓扑要素相交操作，返回所有交集的并集要素。
	 * @return geo：做几何合并的要素。
	 * @param[in] geoSet：输入几何要素集。
	 * @param[in] tol：操作容限。
	 */
	static public mzGeometry PolygonTopoIntersect(final mzGeometrySet geoSet, double tol) {
		if (geoSet == null) {
			return null;
		}
		// Only the set itself is checked for null; an empty set still goes to native code, and a 0
		// result comes back as null.
		long pGeoResult = mzSpatialAnylize_PolygonTopoIntersect(geoSet.GetHandle(), tol);
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 传入一个多边形要素集，将要素集中的要素进行相邻拓扑要素并操作，返回所有相邻要素的并集要素。
	 * @return geo：做几何独立要素拓扑并的要素。
	 * @param[in] geoSet：输入几何要素集。
	 * @param[in] tol：操作容限。
	 */
	static public mzGeometry PolygonTopoUnion(final mzGeometrySet geoSet, final double tol) {
		if (geoSet == null) {
			return null;
		}
		// The tolerance is final here but is forwarded exactly like the double in
		// PolygonTopoIntersect.
		long pGeoResult = mzSpatialAnylize_PolygonTopoUnion(geoSet.GetHandle(), tol);
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 传入一个多边形要素集或外链集，将要素集中的要素与外链集内得要素进行相邻拓扑面要素与封闭面的差， 返回所有相邻面与面的差并集要素图层。
	 *
	 * @param[in] geoSet0：输入几何要素集。
	 * @param[in] geoSet1：输入几何要素集，边界面。
	 * @param[in] tol：操作容限。
	 */
	static public mzGeometry PolygonTopoDifference(final mzGeometrySet geoSet0, final mzGeometrySet geoSet1,
			final double tol) {
		if (geoSet0 == null || geoSet1 == null) {
			return null;
		}

		// Both sets are required; geoSet1 supplies the boundary polygons that are subtracted.
		long pGeoResult = mzSpatialAnylize_PolygonTopoDifference(geoSet0.GetHandle(), geoSet1.GetHandle(), tol);
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 判断两个几何要素是否在空间位置上相等。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsEquals(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			// Null inputs give false, so a false result does not tell "not equal" apart from
			// "missing geometry"; the other predicates below follow the same rule.
			return false;
		}

		// Only a native result of exactly 1 means true; zero, negative or any other code becomes
		// false.
		return mzSpatialAnylize_IsEquals(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两个几何要素是否在空间位置上相交。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsIntersect(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}

		return mzSpatialAnylize_IsIntersect(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断geo0是否完全包含geo1。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsContains(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}
		// Here geo0 is the container and geo1 the contained geometry; IsWithin uses the same pair
		// in reverse roles.
		return mzSpatialAnylize_IsContains(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两个几何要素的空间位置关系是否为离散型。即两个要素完全分离且不相交。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsDisjoint(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}
		return mzSpatialAnylize_IsDisjoint(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两个几何要素的空间位置关系是否为邻接。即两个要素的两两外部边界有重合线段，但不相交。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsTouches(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}
		// Touching means the boundaries meet without the interiors intersecting, so this can be
		// false while IsIntersect is true for the same pair.
		return mzSpatialAnylize_IsTouches(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两个几何要素的空间位置关系是类型为相交。此函数只针对两个要素类型不同，其中至少有一个要素为线类型，也即直观意义上的两个要素类型不同的相交。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsCrosses(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}
		// This test is meant for pairs of different types, at least one of them a line; the types
		// are not checked before the native call.
		return mzSpatialAnylize_IsCrosses(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两要素的空间位置关系geo0是否包含于geo1。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsWithin(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}

		// Here geo0 is tested as lying inside geo1, the reverse roles of IsContains.
		return mzSpatialAnylize_IsWithin(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两要素的空间位置关系geo0是否都有一部分侵入geo1内部，但又不完全包含。此函数只针对两个面类型的要素。
	 *
	 * @param[in] geo0：输入几何面要素。
	 * @param[in] geo1：输入几何面要素。
	 * @param[in] tol：操作容限。
	 */
	static public boolean IsOverlaps(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			return false;
		}

		// This test is meant for two area geometries; the types are not checked before the native
		// call.
		return mzSpatialAnylize_IsOverlaps(geo0.GetHandle(), geo1.GetHandle(), tol) == 1;
	}

	/**
	 * @brief 判断两要素的空间位置关系方法是判断DE9IM模型。
	 *
	 * @param[in] geo0：输入几何要素。
	 * @param[in] geo1：输入几何要素。
	 * @param[in] tol：操作容限。
	 */
	static public String Relation(final mzGeometry geo0, final mzGeometry geo1, double tol) {
		if (geo0 == null || geo1 == null) {
			// Null inputs give null rather than an empty matrix string, so callers should check
			// the result before reading the DE-9IM pattern.
			return null;
		}
		return mzSpatialAnylize_Relation(geo0.GetHandle(), geo1.GetHandle(), tol);
	}

	/**
	 * @brief 对要素进行移动操作。
	 * @param[in] geo：进行移动的要素。
	 * @param[in] dDistanceX：在X轴方向的移动距离。
	 * @param[in] dDistanceY：在Y轴方向的移动距离。
	 */
	static public void Move(mzGeometry geo, double dDistanceX, double dDistanceY) {
		if (geo == null) {
			return;
		}

		// Nothing is returned; the shift is applied through geo's own handle, so any change lands
		// on the object that was passed in.
		mzSpatialAnylize_Move(geo.GetHandle(), dDistanceX, dDistanceY);
	}

	/**
	 * @brief 对传入的要素进行旋转操作。
	 * @param[in] geo：被旋转的要素。
	 * @param[in] x：旋转点的X坐标值。
	 * @param[in] y：旋转点的Y坐标值。
	 * @param[in] dAngle：旋转角度。
	 */
	static public void Rotate(mzGeometry geo, double x, double y, double dAngle) {
		if (geo == null) {
			return;
		}

		// The rotation is about the point (x, y), and the angle goes to native code as given, with
		// no unit conversion here.
		mzSpatialAnylize_Rotate(geo.GetHandle(), x, y, dAngle);
	}

	/**
	 * @brief 对要素进行按比例尺放大缩小。
	 * @param[in] geo：输入要素。
	 * @param[in] originx：缩放基点X。
	 * @param[in] originy：缩放基点Y。
	 * @param[in] dSx：X轴方向缩放比例。
	 * @param[in] dSy：y轴方向缩放比例。
	 * @param[in] asRadio：表示是否使用比例，true表示放大或缩小的比例值，false表示使用像素值。
	 */
	static public void Scale(mzGeometry geo, double originx, double originy, double dSx, double dSy, boolean asRadio) {
		if (geo == null) {
			return;
		}

		// asRadio selects whether dSx and dSy are ratios (true) or pixel amounts (false); it is
		// forwarded unchanged.
		mzSpatialAnylize_Scale(geo.GetHandle(), originx, originy, dSx, dSy, asRadio);
	}

	/**
	 * @brief 对传入的要素作对称操作。
	 * @param[in] geo：被对称操作的要素。
	 * @param[in] x1：对称轴线第一点的X坐标值。
	 * @param[in] y1：对称轴线第一点的Y坐标值。
	 * @param[in] x2：对称轴线第二点的X坐标值。
	 * @param[in] y2：对称轴线第二点的Y坐标值。
	 */
	static public void Mirror(mzGeometry geo, double x1, double y1, double x2, double y2) {
		if (geo == null) {
			return;
		}

		// The mirror axis is the line through (x1, y1) and (x2, y2); two identical points are not
		// rejected here.
		mzSpatialAnylize_Mirror(geo.GetHandle(), x1, y1, x2, y2);
	}

	/**
	 * @brief 根据拓扑相邻关系合并多边形
	 *
	 * @param[in] pConcatenateLine 多边形搜索边界线.
	 * @param[in] pGeoSet 成员多边形集合
	 * @param[in] aryPolygonID 成员多边形.
	 * @return 成功返回合并多边形的初始多边形ID（<0为内环；>0为外环）
	 */
	static public int[] ConcatenatePolygon(final mzGeometry pConcatenateLine, final mzGeometrySet pGeoSet,
			int[] aryPolygonID) {
		if (pConcatenateLine == null || pGeoSet == null) {
			return null;
		}

		// aryPolygonID is not null-checked and goes to native code as given. The native array is
		// returned as is, with negative IDs marking inner rings and positive IDs outer rings.
		int[] arrResult = mzSpatialAnylize_ConcatenatePolygon(pConcatenateLine.GetHandle(), pGeoSet.GetHandle(),
				aryPolygonID);

		return arrResult;
	}

	/**
	 * @brief 对传入的要素进行简化操作。由于在做要素相交、要素合并操作时可能产生直线的交错，需要对要素进行简化操作形成最终的结果。
	 * @return 简化后的要素。
	 * @param[in] geo：被简化的要素。
	 */
	static public mzGeometry Simplify(mzGeometry geo) {
		if (geo == null) {
			return null;
		}
		// Unlike the overlay operations, this takes no tolerance; a 0 handle means nothing was
		// produced and maps to null.
		long pGeoResult = mzSpatialAnylize_Simplify(geo.GetHandle());
		return (pGeoResult == 0) ? null : mzGeometry.CreateGeometry(pGeoResult, true);
	}

	/**
	 * @brief 命中测试。
	 * @param[in] geo：被命中的要素。
	 * @param[in] pt：被命中的位置，不能为空。
	 * @param[in] tol：命中容限。
	 * @param[in] mode：命中模式。
	 * 						1.mzHitTestSimple，先根据所在图层的显示对象确定possibleHitTest，
	 * 							再使用MapGIS造点的基础方法进行命中。仅以点作为命中条件判断。
	 * 						2.mzHitTestVertex 顶点命中模式。
	 * 						4.mzHitTestBoundary 边界命中模式。
	 * @return 返回分析的命中要素列表。
	 */
	static public mzHitInfos HitTest(mzGeometry geo, mzGeometry pt, double tol, int mode) {
		if (geo == null || pt == null) {
			return null;
		}
		// The mode is one of the mzHitTest codes above, passed unchanged; pt can be any geometry
		// handle, not a checked point type.
		long lHitInfosResult = mzSpatialAnylize_HitTest(geo.GetHandle(), pt.GetHandle(), tol, mode);
		// A 0 handle becomes null; otherwise a new mzHitInfos wrapper is created with the dispose
		// flag true.
		return (lHitInfosResult == 0) ? null : new mzHitInfos(lHitInfosResult, true);
	}

	/**
	 * These are the native counterparts of the public methods. Each takes raw handles and returns
	 * an int status where 1 means true, a handle where 0 means none, or a plain value.
	 */
	private static native double mzSpatialAnylize_Distance(long pGeo1, long pGeo2, int mode);

	private static native long mzSpatialAnylize_Buffer(long pGeo, long pBufferParameters, double dWidth);

	private static native long mzSpatialAnylize_Clip(long pGeo, long pEnvelope, double tol);

	private static native long mzSpatialAnylize_Cut(long pGeo, long pCutter, double tol);

	private static native long mzSpatialAnylize_Intersect(long pGeo1, long pGeo2, double tol);

	private static native long mzSpatialAnylize_Union(long pGeo1, long pGeo2, double tol);

	private static native long mzSpatialAnylize_Difference(long pGeo1, long pGeo2, double tol);

	private static native long mzSpatialAnylize_PolygonTopoIntersect(long pGeoSet, double tol);

	private static native long mzSpatialAnylize_PolygonTopoUnion(long pGeoSet, double tol);

	private static native long mzSpatialAnylize_PolygonTopoDifference(long pGeoSet1, long pGeoSet2, double tol);

	private static native int mzSpatialAnylize_IsEquals(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsIntersect(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsContains(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsDisjoint(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsTouches(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsCrosses(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsWithin(long pGeo1, long pGeo2, double tol);

	private static native int mzSpatialAnylize_IsOverlaps(long pGeo1, long pGeo2, double tol);

	private static native String mzSpatialAnylize_Relation(long pGeo1, long pGeo2, double tol);

	private static native void mzSpatialAnylize_Move(long pGeo, double dDistanceX, double dDistanceY);

	private static native void mzSpatialAnylize_Rotate(long pGeo, double dAsisX, double dAsisY, double dAngle);

	private static native void mzSpatialAnylize_Scale(long pGeo, double dOriginX, double dOriginY, double dSx,
			double dSy, boolean asRadio);

	private static native void mzSpatialAnylize_Mirror(long pGeo, double dAsisX1, double dAsisY1, double dAsisX2,
			double dAsisY2);

	private static native int[] mzSpatialAnylize_ConcatenatePolygon(long pConcatenateLine, long pGeoSet,
			int[] aryPolygonID);

	private static native long mzSpatialAnylize_Simplify(long pGeo);

	private static native long mzSpatialAnylize_HitTest(long pGeo, long ppt, double dTolerance,
			int emHitTestMode);
};
