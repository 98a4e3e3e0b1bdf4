/*
 * Turns query result features into HTML fragments rendered with FreeMarker templates and writes
 * them into the caller's map. processResult takes the identify path when queryType is "IDENTIFY"
 * in any case, and the structured-query path otherwise. Both paths enrich each feature's own
 * attribute map with layer id, layer name, table name and every currentObjects entry, build
 * key/value popup rows from the fields that may be shown, and render one popup per feature plus
 * one item list for all features. The identify path also renders one combined popup over all
 * features. Each render method reads its template name and template directory from templateInfo,
 * and resolves the directory against the part of the class-path root that comes before "WEB-INF".
 */
package com.dradavo.gis.query.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.gis.Feature;
import com.dradavo.gis.query.IQueryService;
import com.dradavo.gis.query.QueryController;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger; every call builds its own lists and maps and writes results
 * only into the map passed in.
 */
public class ArcgisQueryService implements IQueryService {
	Logger logger = Logger.getLogger(ArcgisQueryService.class);

	@Override
	public void processResult(Map map, List<RowBase> results,
			PageInfo resultPageInfo, Map templateInfo, String queryType) throws IOException {
		
		// Calling equalsIgnoreCase on the literal means a null queryType falls through to the
		// query path instead of throwing.
		if ("IDENTIFY".equalsIgnoreCase(queryType)) {
			creatIdentifyResult(map, results, resultPageInfo, templateInfo);
		} else {
			creatQueryResult(map, results, resultPageInfo, templateInfo);
		}
	
	}

	/**
	 * Identify结果包装（选中多个要素时的弹出气泡）
	 * 
	 * @param map
	 * @param results
	 * @param resultPageInfo
	 * @param templateInfo
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void creatIdentifyResult(Map map,List<RowBase> results, PageInfo resultPageInfo, Map templateInfo) throws IOException {
		// The feature's attribute map is changed in place, and that same map object goes into
		// itemList, popLayers and the popup model, so later changes in the loop are seen by all
		// three.
		List itemList = new ArrayList();
		Map sPopMap = new HashMap();
		Map mPopMap = new HashMap();
		List popFeatures = new ArrayList();
		List popLayers = new ArrayList();
		for (int i = 0; i < results.size(); i++) {
			// Every element must be a Feature; any other RowBase subtype throws ClassCastException
			// here.
			Feature feature = (Feature) results.get(i);
			Field[] fields = feature.getFields();
			Map attributes = (Map) feature.getAttributes();
			HashMap currentObjects = feature.getCurrentObjects();
			// 补充layerid 、layername
			String layerId = feature.getLayerId();
			String layerName = feature.getLayerName();
			String tableName = feature.gettableName();
			if (null != layerId) {
				attributes.put("layerId", layerId);
			}
			if (null != layerName) {
				attributes.put("layerName", layerName);
			}
			if (null != tableName) {
				attributes.put("tableName", tableName);
			}
			// currentObjects entries are stored as strings, with null becoming "", and they
			// overwrite same-named attributes, including the layerId, layerName and tableName just
			// set.
			Set<String> keys = currentObjects.keySet();
			for (String key : keys) {
				String attr = "";
				if (currentObjects.get(key) != null) {
					attr = currentObjects.get(key).toString();
				}
				attributes.put(key, attr);
			}

			
			logger.debug("result = " + JSON.toJSONString(attributes));
		
			itemList.add(attributes);
			List popupList = new ArrayList();
			// The layer-name row is skipped when the name is null, empty or the text "null"; when
			// present it is always the first row.
			if (feature.getLayerName() != null
					&& !feature.getLayerName().equals("")
					&& !feature.getLayerName().equals("null")) {
				Map layerNameMap = new HashMap();
				layerNameMap.put("key", "图层名称");
				layerNameMap.put("value", feature.getLayerName() + "");
				popupList.add(layerNameMap);
			}

			for (int idx = 0; idx < fields.length; idx++) {
				Field field = fields[idx];
				// Only fields marked showable get a row, labelled with the alias; e.g. field name
				// "ROAD NAME" is looked up as "ROADNAME", and if that is null the alias with
				// spaces removed is tried; if both are null, no row is added.
				if (field.getCanShow()) {
					Map rowItem = new HashMap();
					String keyAlias = field.getFieldAliasName();
					String key = field.getFieldName().replaceAll(" ", "");
					String value = "";
					// FieldName 获取不到，根据fieldAliasName再取一次
					if (attributes.get(key) == null) {
						key = field.getFieldAliasName().replaceAll(" ", "");
					}
					if (attributes.get(key) != null) {
						value = attributes.get(key) + "";
						// A matching "_DESC" entry in currentObjects replaces the raw value shown
						// in the row, while the attribute map keeps the raw value.
						if (currentObjects.containsKey(key + "_DESC")) {
							value = (String) currentObjects.get(key + "_DESC");
						}
						rowItem.put("key", keyAlias);
						rowItem.put("value", value);
						popupList.add(rowItem);
					}
				}
			}

			// Turns every attribute value into its string form, with null becoming "", so
			// templates see only strings; each put reuses a key already present.
			Set<String> attributesKeys = attributes.keySet();
			for (String key : attributesKeys) {
				String attr = "";
				if (attributes.get(key) != null) {
					attr = attributes.get(key).toString();
				}
				attributes.put(key, attr);
			}

			// After this, the feature holds null fields, so any later reader of this feature
			// cannot use them.
			feature.setFields(null);
			popFeatures.add(popupList);
			popLayers.add(attributes);
			
			// Popups are keyed "pop0", "pop1", … by the feature's index in results.
			sPopMap.put("pop" + i, getPopTemplate(popupList, attributes, templateInfo));
		}

		// The combined popup always goes under "pop0", and it is rendered even when results is
		// empty.
		mPopMap.put("pop0",getIdentifyPopTemplate(popFeatures, popLayers, templateInfo));
		
		String items = getItemTemplate(itemList, resultPageInfo, templateInfo);
		// Writes the keys sPopMap, mPopMap and items; the query path writes no mPopMap.
		map.put("sPopMap", sPopMap);
		map.put("mPopMap", mPopMap);
		map.put("items", items);
	}

	/**
	 * 结构化查询结果包装
	 * 
	 * @param map
	 * @param results
	 * @param resultPageInfo
	 * @param templateInfo
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void creatQueryResult(Map map, List<RowBase> results,
			PageInfo resultPageInfo, Map templateInfo) throws IOException {
		// Follows the same per-feature steps as the identify path but collects no combined popup;
		// it logs each result at info level rather than debug.
		List itemList = new ArrayList();
		Map sPopMap = new HashMap();

		for (int i = 0; i < results.size(); i++) {
			Feature feature = (Feature) results.get(i);
			Field[] fields = feature.getFields();
			Map attributes = (Map) feature.getAttributes();
			HashMap currentObjects = feature.getCurrentObjects();
			// 补充layerid 、layername
			String layerId = feature.getLayerId();
			String layerName = feature.getLayerName();
			String tableName = feature.gettableName();
			if (null != layerId) {
				attributes.put("layerId", layerId);
			}
			if (null != layerName) {
				attributes.put("layerName", layerName);
			}
			if (null != tableName) {
				attributes.put("tableName", tableName);
			}
			Set<String> keys = currentObjects.keySet();
			for (String key : keys) {
				String attr = "";
				if (currentObjects.get(key) != null) {
					attr = currentObjects.get(key).toString();
				}
				attributes.put(key, attr);
			}
			
			logger.info("result = " + JSON.toJSONString(attributes));

			itemList.add(attributes);
			List popupList = new ArrayList();
			if (feature.getLayerName() != null
					&& !feature.getLayerName().equals("")
					&& !feature.getLayerName().equals("null")) {
				Map layerNameMap = new HashMap();
				layerNameMap.put("key", "图层名称");
				layerNameMap.put("value", feature.getLayerName() + "");
				popupList.add(layerNameMap);
			}
			for (int idx = 0; idx < fields.length; idx++) {
				Field field = fields[idx];
				if (field.getCanShow()) {
					Map rowItem = new HashMap();
					String keyAlias = field.getFieldAliasName();
					String key = field.getFieldName().replaceAll(" ", "");
					String value = "";
					// FieldName 获取不到，根据fieldAliasName再取一次
					if (attributes.get(key) == null) {
						key = field.getFieldAliasName().replaceAll(" ", "");
					}
					if (attributes.get(key) != null) {
						value = attributes.get(key) + "";
						if (currentObjects.containsKey(key + "_DESC")) {
							value = (String) currentObjects.get(key + "_DESC");
						}
						rowItem.put("key", keyAlias);
						rowItem.put("value", value);
						popupList.add(rowItem);
					}
				}
			}

			Set<String> attributesKeys = attributes.keySet();
			for (String key : attributesKeys) {
				String attr = "";
				if (attributes.get(key) != null) {
					attr = attributes.get(key).toString();
				}
				attributes.put(key, attr);
			}
			
			// The popup is rendered before the fields are cleared; both orders give the same
			// result, because the rows are already built.
			sPopMap.put("pop" + i,
					getPopTemplate(popupList, attributes, templateInfo));

			feature.setFields(null);
		}

		String items = getItemTemplate(itemList, resultPageInfo, templateInfo);
		map.put("sPopMap", sPopMap);
		map.put("items", items);
	}

	/**
	 * 结果item的html
	 * 
	 * @param itemList
	 * @param resultPageInfo
	 * @param templateInfo
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public String getItemTemplate(List itemList, PageInfo resultPageInfo,
			Map templateInfo) throws IOException {
		// A null templateInfo, or a resultTemplate of "" or "null", returns "" without touching
		// the file system.
		if (templateInfo == null) {
			return "";
		}
		Configuration configuration = new Configuration();

		// 模板名称
		String templateName = templateInfo.get("resultTemplate").toString();
		if (templateName.equals("") || templateName.equals("null")) {
			return "";
		}
		// 模板文件的路径
		String path = "";
		try {
			// getResource("") gives the class-path root; splitting at the first "WEB-INF" keeps
			// what comes before it, e.g. "/srv/app/WEB-INF/classes/" becomes "/srv/app/". If the
			// URI is malformed, path stays "" and templatePath is used on its own.
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = new File(path + templatePath);
		// FreeMarker throws IOException here if the directory does not exist.
		configuration.setDirectoryForTemplateLoading(template);

		// Templates are read as UTF-8; if loading fails, the IOException goes to the caller.
		Template temp = configuration.getTemplate(templateName, "utf-8");

		Map root = new HashMap();
		root.put("result", itemList);
		// resultCount comes from resultPageInfo's row count, not from the size of itemList, so it
		// can describe more rows than this page holds.
		root.put("resultCount", resultPageInfo.getRowCount());
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			// Wrapping TemplateException lets callers handle a single checked exception type.
			throw new IOException(e);
		}

		return writer.toString();
	}

	/**
	 * 气泡弹窗的html
	 * 
	 * @param popupList
	 * @param attributeObj
	 * @param templateInfo
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public String getPopTemplate(List popupList, Map attributeObj,
			Map templateInfo) throws IOException {
		// Renders one feature's popup from popTemplate, exposing the rows as "item" and the
		// string-valued attribute map as "attributes".
		if (templateInfo == null) {
			return "";
		}
		Configuration configuration = new Configuration();
		// 模板名称
		String templateName = templateInfo.get("popTemplate").toString();
		if (templateName.equals("") || templateName.equals("null")) {
			return "";
		}

		// 模板文件的路径
		String path = "";
		try {
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = new File(path + templatePath);
		configuration.setDirectoryForTemplateLoading(template);

		Template temp = configuration.getTemplate(templateName, "utf-8");

		Map root = new HashMap();
		root.put("item", popupList);
		root.put("attributes", attributeObj);
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			throw new IOException(e);
		}
		return writer.toString();
	}

	/**
	 * 气泡弹窗的html（Identify选择多个要素）
	 * 
	 * @param features
	 * @param layers
	 * @param templateInfo
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public String getIdentifyPopTemplate(List features, List layers, Map templateInfo) throws IOException {
		// Uses the same popTemplate as the single popups; the empty "item" and "attributes" let
		// that template's references resolve, while "layers" and "features" carry the per-feature
		// attribute maps and row lists, aligned by index.
		if (templateInfo == null) {
			return "";
		}
		Configuration configuration = new Configuration();
		// 模板名称
		String templateName = templateInfo.get("popTemplate").toString();
		if (templateName.equals("") || templateName.equals("null")) {
			return "";
		}
		// 模板文件的路径
		String path = "";
		try {
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = new File(path + templatePath);
		configuration.setDirectoryForTemplateLoading(template);
		Template temp = configuration.getTemplate(templateName, "utf-8");
		Map root = new HashMap();
		root.put("item", new ArrayList<Map>());
		root.put("attributes", new HashMap());		
		root.put("layers", layers);
		root.put("features", features);
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			throw new IOException(e);
		}
		return writer.toString();
	}
}
