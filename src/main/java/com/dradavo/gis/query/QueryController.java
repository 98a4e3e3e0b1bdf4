/*
 * Serves /gis/query.do by parsing a JSON "data" parameter into table names, query params, paging
 * and optional template info. It then runs pageSelect and writes a map of results, page info and
 * optionally rendered templates through BaseController's output methods. pageSelect opens the
 * first non-empty table, applies per-table data authorization to multi-table IDENTIFY queries, and
 * pages features in memory, or uses the server's own page for Mapzone. It also attaches each
 * table's fields and name to its features. Rendering is chosen by GIS_TYPE, with ArcGIS as the
 * fallback. calculateGeoBuffer separately issues an HTTP GET and returns the root text of the XML
 * reply.
 */
package com.dradavo.gis.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.core.util.StringUtils;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.interceptor.IDbSelectInterceptor;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.data.interceptor.InterceptorRegister;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.interceptor.DataAuthInterceptor;
import com.dradavo.gis.query.service.ArcgisQueryService;
import com.dradavo.gis.query.service.MapzoneQueryService;
import com.dradavo.gis.query.service.OpenLayersQueryService;
import com.dradavo.gis.service.WFSService;
import com.dradavo.safe.controller.BaseController;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

/**
 * 查询服务控制类.
 */
@Controller
@RequestMapping("/gis")
public class QueryController extends BaseController {
	Logger logger = Logger.getLogger(QueryController.class);

	@Autowired
	WFSService dataServiceWfs;

	@Autowired
	BaseService baseService;

	/**
	 * Returns the ITable behind the service's handle for that name.
	 */
	private ITable openTable(String tableName) throws ServiceException {
		return this.baseService.openTable(tableName).getTable();
	}

	/**
	 * Gets the query result.
	 *
	 * @param req
	 *            the req
	 * @param res
	 *            the res
	 * @throws IOException
	 * @throws ServiceException
	 */
	@RequestMapping("/query.do")
	@ResponseBody
	public void query(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServiceException {

		// The JSON must carry queryParam, pageInfo and isAddCaptionField objects; templateInfo is
		// optional.
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);

		String tableName = jsonObj.getString("tableName");

		Map queryParam = jsonObj.getJSONObject("queryParam").toJavaObject(
				Map.class);

		PageInfo pageInfo = jsonObj.getJSONObject("pageInfo").toJavaObject(
				PageInfo.class);

		boolean isAddCaptionField = jsonObj.getBoolean("isAddCaptionField");

		// 空间查询条件
		if (queryParam.get("where") == null) {
			// An absent "where" is stored as an empty string before the filter receives the
			// params.
			queryParam.put("where", "");
		}

		Map templateInfo = null;
		if (jsonObj.getJSONObject("templateInfo") != null) {
			templateInfo = jsonObj.getJSONObject("templateInfo").toJavaObject(
					Map.class);
		}

		FeatureQueryFilter fq = new FeatureQueryFilter();
		fq.setAddCaptionField(isAddCaptionField);
		fq.setQueryParams(queryParam);

		Map map = new HashMap();
		// This call sits outside the try, so its ServiceException leaves the method instead of
		// going to OutputError.
		List<Object> features = pageSelect(tableName, fq, pageInfo);

		try {
			// When pageSelect finds nothing, an empty map is still written.
			if (features != null) {
				List<RowBase> results = (List<RowBase>) features.get(0);
				map.put("results", results);
				PageInfo resultPageInfo = (PageInfo) features.get(1);
				map.put("pageInfo", resultPageInfo);
				// A third element, when present, is passed on as allFeatures.
				if (features.size() > 2) {
					map.put("allFeatures", features.get(2));
				}

				// Templates render only for a non-empty page with templateInfo present. Any
				// GIS_TYPE other than Mapzone or the GeoServer value, including none, uses the
				// ArcGIS service.
				if (results != null && results.size() > 0
						&& templateInfo != null) {
					String gisType = (String) queryParam.get("GIS_TYPE");
					logger.info("开始解析模板...");

					IQueryService queryService = null;
					if (GisServerType.Mapzone.equals(gisType)) {
						queryService = new MapzoneQueryService();
						queryService.processResult(map, results,
								resultPageInfo, templateInfo,
								(String) queryParam.get("queryType"));
					} else if (GisServerType.GeoServer.equals(gisType)) {
						queryService = new OpenLayersQueryService();
						queryService.processResult(map, results,
								resultPageInfo, templateInfo,
								(String) queryParam.get("queryType"));
					} else {
						queryService = new ArcgisQueryService();
						queryService.processResult(map, results,
								resultPageInfo, templateInfo,
								(String) queryParam.get("queryType"));
					}

					logger.debug("模板解析完成.");
				}

				// Any exception from rendering or output is reported through OutputError with its
				// message.
				this.OutputData(map, res);
			} else {
				this.OutputData(map, res);
			}
		} catch (Exception ex) {
			this.OutputError(ex.getMessage(), res);
		}
	}

	public List<Object> pageSelect(String tableName, QueryFilter queryFilter,
			PageInfo pageInfo) throws ServiceException {

		// The filter must be a FeatureQueryFilter, since its query params drive every branch
		// below.
		FeatureQueryFilter featureQueryFilter = (FeatureQueryFilter) queryFilter;
		String gisType = (String) featureQueryFilter.getQueryParams().get(
				"GIS_TYPE");

		if (GisServerType.Mapzone.equals(gisType)) {
			// Mapzone pages on the server: with pageIndex 3 and pageSize 20, StartFeature is 40
			// and MAXFEATURE is 20.
			int startIndex = (pageInfo.getPageIndex() - 1)
					* pageInfo.getPageSize();
			featureQueryFilter.getQueryParams().put("StartFeature", startIndex);
			featureQueryFilter.getQueryParams().put("MAXFEATURE",
					pageInfo.getPageSize());
		}

		// 只读一个tableName
		String[] tableNames = tableName.split(",");

		List<Feature> list = null;
		ITable iTable = null;
		// Only the first non-empty name is opened, so ",roads,rivers" runs the whole select
		// through "roads". If every name is empty, iTable stays null.
		if (tableNames != null && tableNames.length > 0) {
			for (int tabIdx = 0; tabIdx < tableNames.length; tabIdx++) {
				if (StringUtils.isNotEmpty(tableNames[tabIdx])) {
					iTable = openTable(tableNames[tabIdx]);
					break;
				}
			}
		}

		// With a single name the select runs with the isSetAfterAuth flag true. With several it
		// runs with the flag false, and getFeaturesByAuth later sets it true before calling the
		// data-auth interceptor table by table.
		if (tableNames.length == 1) {
			featureQueryFilter.setisSetAfterAuth(true);
			list = iTable.pageSelect(queryFilter, pageInfo);
		} else {
			featureQueryFilter.setisSetAfterAuth(false);
			list = iTable.pageSelect(featureQueryFilter, pageInfo);
		}

		if (list != null && list.size() != 0) {
			String queryType = (String) featureQueryFilter.getQueryParams()
					.get("queryType");
			List<Feature> authlist = list;
			// With several names queryType must not be null. Queries other than IDENTIFY keep the
			// list without per-table authorization.
			if (tableNames.length > 1 && queryType.equals("IDENTIFY")) {
				authlist = getFeaturesByAuth(list, tableNames, queryFilter);
			}

			List<Object> results = null;
			if (GisServerType.Mapzone.equals(gisType)) {
				// The total comes from one GetFeatureCount select per non-empty name, each summing
				// the Integer at index 0: counts 12 and 30 give rowCount 42.
				int rowCount = 0;
				featureQueryFilter.getQueryParams().put("OPERATION",
						"GetFeatureCount");
				if (tableNames != null && tableNames.length > 0) {
					for (int tabIdx = 0; tabIdx < tableNames.length; tabIdx++) {
						if (!StringUtils.isEmpty(tableNames[tabIdx])) {
							featureQueryFilter.getQueryParams().put(
									"TABLENAME", tableNames[tabIdx]);
							List countList = iTable.pageSelect(
									featureQueryFilter, pageInfo);
							if (countList.size() > 0) {
								rowCount += ((Integer) countList.get(0)).intValue();
							}
						}
					}

				}
				results = getFeaturesWithMapzone(rowCount, authlist, pageInfo);
			} else {
				results = getFeaturesByPageIndex(authlist, pageInfo);
			}

			// Index 0 holds the features of the requested page.
			List<Feature> features = (List<Feature>) results.get(0);
			if (tableNames.length == 1) {
				for (Feature feature : features) {
					Field[] fields = iTable.getFields();
					feature.setFields(fields);
					feature.settableName(tableName);
				}
			} else {

				// A feature belongs to table i when its layerId is i as text or the table name
				// itself. Empty names still take up an index, so in ",roads" the table roads is
				// layer "1". Reassigning tableName only changes the local variable.
				for (int i = 0; i < tableNames.length; i++) {
					if (!StringUtils.isEmpty(tableNames[i])) {
						iTable = openTable(tableNames[i]);
						for (Feature feature : features) {
							if (feature.getLayerId().equals(i + "")
									|| tableNames[i].equals(feature
											.getLayerId())) {
								Field[] fields = iTable.getFields();
								feature.setFields(fields);
								tableName = tableNames[i];
								feature.settableName(tableName);
							}
						}
					}
				}
			}

			return results;
		}

		// No features from the select gives null, which query turns into an empty map.
		return null;
	}

	/**
	 * Groups features by the same layer match as pageSelect and runs every registered
	 * DataAuthInterceptor on each group with its table. The groups, as they stand after the
	 * interceptors run, are joined in table order. Features matching no table are dropped.
	 */
	private List<Feature> getFeaturesByAuth(List<Feature> features,
			String[] tableNames, QueryFilter queryFilter)
			throws ServiceException {
		FeatureQueryFilter featureQueryFilter = (FeatureQueryFilter) queryFilter;
		featureQueryFilter.setisSetAfterAuth(true);
		List<Feature> listEntity = new ArrayList<>();
		ITable iTable = null;
		for (int i = 0; i < tableNames.length; i++) {
			if (!StringUtils.isEmpty(tableNames[i])) {
				iTable = openTable(tableNames[i]);

				List<Feature> list = new ArrayList<>();
				for (Feature feature : features) {
					if (feature.getLayerId().equals(i + "")
							|| tableNames[i].equals(feature.getLayerId())) {
						list.add(feature);
					}
				}
				if (list.size() > 0) {
					for (IDbSelectInterceptor item : InterceptorRegister.dbSelectInterceptor) {
						if (item instanceof DataAuthInterceptor) {
							item.afterDbSelectOption(iTable,
									featureQueryFilter, DbSelectType.PageSelect,
									list, null);
						}
					}
					listEntity.addAll(list);
				}
			}
		}
		return listEntity;
	}

	/**
	 * Pages in memory and sets rowCount to the full size. For example, 45 features with page 3 and
	 * size 20 take indices 40 to 44, which is 5 features with rowCount 45. A page past the end
	 * gives an empty list. The given PageInfo is changed in place and returned.
	 */
	@SuppressWarnings("rawtypes")
	private List<Object> getFeaturesByPageIndex(List list, PageInfo pageInfo) {
		int pageIndex = pageInfo.getPageIndex();
		int pageSize = pageInfo.getPageSize();
		pageInfo.setRowCount(list.size());
		int beginIndex = (pageIndex - 1) * pageSize;
		int endIndex = pageIndex * pageSize;
		List<Feature> features = new ArrayList<>(); // 返回的结果集
		for (int i = beginIndex; i < endIndex; i++) {
			if (i < list.size()) {
				Feature feature = (Feature) list.get(i);
				features.add(feature);
			}
		}

		List<Object> results = new ArrayList<>();
		results.add(features);
		results.add(pageInfo);

		return results;

	}

	/**
	 * The list is already the server's page, so up to pageSize items are taken from its start.
	 * rowCount is the summed count, or the list size when that count is 0.
	 */
	private List<Object> getFeaturesWithMapzone(Integer rowCount, List list,
			PageInfo pageInfo) {
		int pageSize = pageInfo.getPageSize();
		pageInfo.setRowCount(rowCount);

		if (rowCount == 0) {
			pageInfo.setRowCount(list.size());
		}

		List<Feature> features = new ArrayList<>(); // 返回的结果集
		for (int i = 0; i < pageSize; i++) {
			if (i < list.size()) {
				Feature feature = (Feature) list.get(i);
				features.add(feature);
			}
		}

		List<Object> results = new ArrayList<>();
		results.add(features);
		results.add(pageInfo);

		return results;
	}

	/**
	 * Calls the buffer service with the given parameters and returns the text
	 * of the response's root element.
	 */
	public String calculateGeoBuffer(String url, Map calculateParam) {

		StringBuffer httpUrl = new StringBuffer();
		Set set = calculateParam.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			String value = null;
			if (calculateParam.get(key) != null) {

				try {
					value = URLEncoder.encode(calculateParam.get(key)
							.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				httpUrl.append(key).append("=").append(value);

				if (it.hasNext()) {
					httpUrl.append("&");
				}
			}
		}

		HttpClient client = new DefaultHttpClient();
		// A Session parameter is always appended with an empty value.
		String httpGetUrl = url + "?" + httpUrl.toString() + "&Session=";
		logger.debug(httpGetUrl);
		HttpGet request = new HttpGet(httpGetUrl);
		String result = "";
		try {
			HttpResponse response = client.execute(request);
			// A status other than 200 leaves result empty, so the method returns null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client and shuts down its connection manager, whatever the
			// outcome.
			client.getConnectionManager().shutdown();
		}

		Document doc = null;
		if (!result.equals("") && result != null) {
			try {
				// external entities and DTDs are not resolved
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				doc = reader.read(new StringReader(result));
			} catch (DocumentException | SAXException e) {
				// a body that is not XML gives null, as an empty one does
				e.printStackTrace();
				return null;
			}

			// dom4j's getText returns only the root element's own text, not the text of its child
			// elements.
			Element rootElt = doc.getRootElement(); // 获取根节点
			String results = rootElt.getText();
			return results;
		}
		return null;
	}
}
