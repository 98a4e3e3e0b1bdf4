package com.dradavo.gis.query;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.service.BaseService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("adoqueryController")
public class AdoQueryController {

	Logger logger = Logger.getLogger(AdoQueryController.class);
	
	@Resource(name = "baseService")
	BaseService dataService;
	/**
	 * Gets the query result.
	 *
	 * @param tableName
	 *            the table name
	 * @param queryFilter
	 *            the query filter
	 * @param templateInfo
	 *            the template info
	 * @param pageInfo
	 *            the page info
	 * @throws IOException
	 * @throws ServiceException
	 */
	public Map query(String tableName,QueryFilter queryFilter , Map templateInfo,PageInfo pageInfo) throws IOException,
	ServiceException {
		// pageSelect's result is a two-element list, the rows first and then the PageInfo, which
		// processResult unpacks by position.
		List<Object> results = dataService.pageSelect(tableName, queryFilter, pageInfo);
		AdoQueryService adoQuery = new AdoQueryService();
		// Returns null when no rows come back, so callers must handle a null map rather than an
		// empty one.
		Map map = adoQuery.processResult(tableName, results, templateInfo);
		return map;
	}
	
}
