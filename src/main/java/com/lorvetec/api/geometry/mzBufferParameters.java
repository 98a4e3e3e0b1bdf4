/*
 * Java wrapper for a native buffer-parameters object: the constructor asks the JNI library for a
 * new handle, and GetHandle exposes it.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 缓冲区分析参数。
 */
public class mzBufferParameters {
	static {
		System.loadLibrary("jni");
	}

	private long m_ptr = 0;

	/**
	 * @brief 默认参数。
	 */
	public mzBufferParameters() {
		m_ptr = mzBufferParameters_Create();
	}

	public final long GetHandle() {
		return m_ptr;
	}

	private static native long mzBufferParameters_Create();
};
