/*
 * Wraps a native coordinate-transformation object that is reached through a long handle, and
 * nearly every public method passes that handle to a matching private native function. The
 * no-argument constructor creates and owns a native object, while the two-argument constructor
 * adopts an existing handle and lets the caller decide whether dispose destroys it. The expected
 * order is setCoordinateSystem first, then transform or transformPoints2D, then dispose. The
 * corrected X and Y are written to native code as a pair, so each setter reads back the other
 * value and sends both.
 */
package com.lorvetec.api.spatialreference;

import com.lorvetec.api.geometry.mzGeometry;

public class mzCoordinateTransform {
	/**
	 * Native handle; an owning dispose destroys the object and resets this to zero.
	 */
	private long m_pCoorTransform = 0;
	/**
	 * Length of the parameter array that setCoordinateSystem always sends to native code.
	 */
	private static int TRANSFORMPARAMCOUNT = 7;
	/**
	 * Decides whether dispose destroys the native object; it stays true for the no-argument
	 * constructor.
	 */
	private boolean m_bDispose = true;

    public mzCoordinateTransform()
	{
    	m_pCoorTransform = mzCoordinateTransformation_Create();
	};
	
	/**
	 * Adopts an existing handle; pass false for bDispose when another owner destroys that object,
	 * so that dispose here leaves it alive.
	 */
	public mzCoordinateTransform(long hCoorTransform, boolean bDispose)
	{
		m_pCoorTransform = hCoorTransform;
		m_bDispose = bDispose;
	}
	
	/**
	 * Raw handle for passing to other native wrappers; after an owning dispose it is zero.
	 */
	public final long GetHandle()
	{
		return m_pCoorTransform;
	}
	
	
	/// <summary>
	/// 释放资源
	/// </summary>
	
	public final void dispose() {
	   dispose(true);
	}

	/// <summary>
	/// 是否已经被销毁了
	/// </summary>
	private boolean m_disposed = false;

	/// <summary>
	/// 释放资源
	/// </summary>
	/// <param name="disposing">是否是调用dispose方法，如果不是则是析构方法</param>
	
	protected void dispose(boolean disposing) {
	   // The flag makes repeated calls harmless, so the native destroy runs at most once; the
	   // disposing argument does not change what happens.
	   if (!m_disposed) {
	     // 释放非托管资源
	     if(m_bDispose)
	     {
	    	 mzCoordinateTransformation_Destroy(m_pCoorTransform);
	    	 m_pCoorTransform = 0;
	     }
	   }
	   // Set even for non-owning wrappers, so later dispose calls do nothing.
	   m_disposed = true;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
	}
	
	public final double getCorrectedX()
	{
		return mzCoordinateTransformation_GetCorrectedX(m_pCoorTransform);
	}
	
	public final void setCorrectedX(double value)
	{
		// Native code stores both values at once, so the current Y is re-sent; with the pair at
		// (1,2), setCorrectedX(5) sends (5,2).
		mzCoordinateTransformation_SetCorrectedValue(m_pCoorTransform, value, getCorrectedY());
	}
	
	public final double getCorrectedY()
	{
		return mzCoordinateTransformation_GetCorrectedY(m_pCoorTransform);
	}
	
	public final void setCorrectedY(double value)
	{
		// Same pairing as setCorrectedX: with the pair at (1,2), setCorrectedY(7) sends (1,7).
		mzCoordinateTransformation_SetCorrectedValue(m_pCoorTransform, getCorrectedX(), value);
	}
	
	public final int getSrcCoordSystem()
	{
		return mzCoordinateTransformation_GetSrcCoordinateSystem(m_pCoorTransform);
	}
	
	public final int getDesCoordSystem()
	{
		return mzCoordinateTransformation_GetDesCoordinateSystem(m_pCoorTransform);
	}
	
	/// <summary>
    /// 坐标变换
    /// </summary>
    /// <param name="lstPoints">需要变换的坐标数组</param>
    /// <returns>变换后的坐标数组</returns>
    public final double[] transformPoints2D(double[] lstPoints)
    {
    	// The count is the number of doubles in the array, not the number of points; for x,y pairs
    	// it is twice the point count.
    	long lCount = lstPoints.length;
    	double[] d_xy = mzCoordinateTransformation_TransformPoints2D(m_pCoorTransform, lCount, lstPoints);
         return d_xy;
    }
	/// <summary>
	/// 设置坐标系统
	/// </summary>
	/// <param name="nSrcId">原始坐标系统</param>
	/// <param name="nDstId">目标坐标系统</param>
	/// <param name="arrTransformParams">坐标变换的参数</param>
	/// <returns>true,false</returns>
	/// <remarks>坐标变换参数,7个double类型的数组,依次是:水平坐标X方向平移,y方向平移,z方向偏移,x方向旋转,y方向旋转,z方向旋转,坐标系统的比例</remarks>
	public final boolean setCoordinateSystem(int nSrcId, int nDstId, double[] arrTransformParams)
	{
		// Unfilled slots stay 0.0, so a null array or a short one such as {10,20} is sent as
		// {10,20,0,0,0,0,0}.
		double[] pTempParams = new double[TRANSFORMPARAMCOUNT];
		for(int i=0;i<TRANSFORMPARAMCOUNT;i++)
			pTempParams[i] = 0.0;
		if(arrTransformParams != null)
		{
			for(int i=0;i<arrTransformParams.length;i++)
				pTempParams[i] = arrTransformParams[i];
		}
		return mzCoordinateTransformation_SetCoordinateSystem(m_pCoorTransform, nSrcId, nDstId, pTempParams);
	}
	
	/// <summary>
	/// 坐标变换
	/// </summary>
	/// <param name="pt">变换的点</param>
	/// <returns>true,false</returns>
	/// <remarks>点的X和Y将被变换</remarks>
	public final boolean transform(double[] pt) 
	{
		// Per the remark, X and Y in pt are changed in place, and the boolean reports whether the
		// native transform succeeded.
		return mzCoordinateTransformation_transformByPt(m_pCoorTransform, pt);
	}
	
	/// <summary>
	/// 坐标变换
	/// </summary>
	/// <param name="geo">变换的几何对象</param>
	/// <returns>true,false</returns>
	/// <remarks>几何对象的所有坐标将被变换.</remarks>
	public final boolean transform(mzGeometry geo)
	{
		// A null geometry returns false without calling native code.
		if( geo == null )
			return false;
		return mzCoordinateTransformation_transformByGeo(m_pCoorTransform, geo.GetHandle());
	}
	
	private native long mzCoordinateTransformation_Create();
	private native void mzCoordinateTransformation_Destroy(long hCoordinateTransformation);
	private native void mzCoordinateTransformation_SetCorrectedValue(long hCoordinateTransformation, double x, double y);
	private native double mzCoordinateTransformation_GetCorrectedX(long hCoordinateTransformation);
	private native double mzCoordinateTransformation_GetCorrectedY(long hCoordinateTransformation);
	private native int mzCoordinateTransformation_GetDesCoordinateSystem(long hCoordinateTransformation);
	private native int mzCoordinateTransformation_GetSrcCoordinateSystem(long hCoordinateTransformation);
	private native double[] mzCoordinateTransformation_TransformPoints2D(long hCoordinateTransformation, long nCount, double[] pPoint);
	private native boolean mzCoordinateTransformation_SetCoordinateSystem(long hCoordinateTransformation, int nSrcId, int nDstId, double[] arrTransformParams);
	private native boolean mzCoordinateTransformation_transformByPt(long hCoordinateTransformation, double[] pPTx);
	private native boolean mzCoordinateTransformation_transformByGeo(long hCoordinateTransformation, long geometry);
}
