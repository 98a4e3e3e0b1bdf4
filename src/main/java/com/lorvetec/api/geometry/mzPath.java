/*
 * Abstract geometry for point sequences. Subclasses must implement segment and point editing by
 * index and report availability, while handle ownership comes from mzGeometry.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 路径（由点构成的线），mzRing的基类。
 */
public abstract class mzPath extends mzGeometry {

	public mzPath(long ptr, boolean bDispose) {
		super(ptr, bDispose);
	}

	public abstract boolean AddNewSegment(int type);

	public abstract boolean AddPoint(final mzPoint point);

	public abstract boolean AddPoint(double x, double y);

	public abstract boolean InsertPoint(int index, final mzPoint point);

	public abstract boolean UpdatePoint(int index, final mzPoint point);

	public abstract boolean RemovePoint(int index);

	public abstract boolean getIsAvailable();
};
