/*
 * Holds the native handle of a hit-test result and whether this wrapper disposes of it.
 */
package com.lorvetec.api.geometry;

/**
 * @brief 命中测试结果。
 */
public class mzHitInfos {
	private long m_ptr = 0;

	private boolean m_bDispose = false;

	public mzHitInfos(long ptr, boolean bDispose) {
		m_ptr = ptr;
		m_bDispose = bDispose;
	}
};
