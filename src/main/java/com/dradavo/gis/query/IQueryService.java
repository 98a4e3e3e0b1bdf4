package com.dradavo.gis.query;

import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.RowBase;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Implementations add template output into the caller's map in place rather than returning a new
 * one.
 */
public interface IQueryService {
	/**
	 * 查询结果处理
	 * 
	 * @param map
	 * @param results
	 * @param resultPageInfo
	 * @param templateInfo
	 * @param queryType
	 * @throws IOException
	 */
	public void processResult(Map map, List<RowBase> results,
			PageInfo resultPageInfo, Map templateInfo, String queryType)
			throws IOException;

}
