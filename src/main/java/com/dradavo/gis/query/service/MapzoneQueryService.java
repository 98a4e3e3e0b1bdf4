/*
 * Turns query result features, whose attributes arrive as dom4j XML elements, into HTML fragments
 * rendered with FreeMarker templates in the caller's map. Each child element becomes a name/text
 * attribute pair, and children named GEOMETRY or GEOMETRY_C, in any case, are dropped. The
 * identify path builds popup rows in configured field order and renders only one combined popup
 * under "pop0". The query path walks the XML children in document order, matches each child to a
 * configured field, and renders one popup per feature as "pop0", "pop1", …. Both paths write
 * popMap and items, and they load templates from the directory before "WEB-INF" on the class path.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Holds only a logger; each call builds its own collections, so calls do not share state.
 */
public class MapzoneQueryService implements IQueryService{
	Logger logger = Logger.getLogger(MapzoneQueryService.class);

	@Override
	public void processResult(Map map, List<RowBase> results,PageInfo resultPageInfo, Map templateInfo, String queryType) throws IOException {
		// A null queryType, or any value other than "IDENTIFY" ignoring case, selects the
		// structured-query path.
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
	private void creatIdentifyResult(Map map, List<RowBase> results,
			PageInfo resultPageInfo, Map templateInfo) throws IOException {
		
		List itemList = new ArrayList();
		Map popMap = new HashMap();
		List popFeatures = new ArrayList();
		List popLayers = new ArrayList();
		for (int i = 0; i < results.size(); i++) {
			Feature feature = (Feature) results.get(i);
			Field[] fields = feature.getFields();			
			// getAttributes must return a dom4j Element here; a new HashMap is filled from its
			// child elements, and a repeated child name keeps the last text.
			Element attributeE = (Element) feature.getAttributes();
			Map attributes = new HashMap();
			Iterator iterator = attributeE.elementIterator();
			while (iterator.hasNext()) {
				Element nodeAttributes = (Element) iterator.next();
				String key = nodeAttributes.getName();
				// Uppercasing first makes the geometry exclusion case-insensitive, e.g.
				// "geometry_c" is dropped too.
				if (!"GEOMETRY_C".equals(key.toUpperCase()) && !"GEOMETRY".equals(key.toUpperCase())) {
					// 属性列表去掉GEOMETRY_C字段
					attributes.put(key, nodeAttributes.getText());
				}
			}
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
			// currentObjects values are stored as strings and override XML attributes or layer
			// metadata with the same name.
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
			// The layer-name row appears only for a name that is non-empty and not the text
			// "null".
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
				// Rows follow the order of the fields array; the lookup uses the field name with
				// spaces removed, then the alias with spaces removed, and a "_DESC" entry replaces
				// the shown value.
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

			// Turns every attribute value into a string, with null becoming "", before the maps
			// reach the templates.
			Set<String> attributesKeys = attributes.keySet();
			for (String key : attributesKeys) {
				String attr = "";
				if (attributes.get(key) != null) {
					attr = attributes.get(key).toString();
				}
				attributes.put(key, attr);
			}

			feature.setFields(null);
			popFeatures.add(popupList);
			popLayers.add(attributes);
		}

		// Unlike the query path, no per-feature popup is rendered; popFeatures and popLayers share
		// indexes, and the combined popup is stored as "pop0".
		popMap.put("pop0", getIdentifyPopTemplate(popFeatures, popLayers, templateInfo));
		
		String items = getItemTemplate(itemList, resultPageInfo, templateInfo);
		map.put("popMap", popMap);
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
	private void creatQueryResult(Map map, List<RowBase> results,PageInfo resultPageInfo, Map templateInfo) throws IOException {
		
		List itemList = new ArrayList();
		Map popMap = new HashMap();

		for (int i = 0; i < results.size(); i++) {
		
			Feature feature = (Feature) results.get(i);
			Field[] fields = feature.getFields();			
			Element attributes = (Element) feature.getAttributes();
			HashMap currentObjects = feature.getCurrentObjects();
			HashMap attributeObj = new HashMap();

			List rowlist = new ArrayList();
			// The layer-name row is always added here, so a null name shows as the text "null".
			Map layerNameMap = new HashMap();
			layerNameMap.put("key", "图层名称");
			layerNameMap.put("value", feature.getLayerName() + "");
			rowlist.add(layerNameMap);
			Iterator iterator = attributes.elementIterator();

			while (iterator.hasNext()) {
				Element nodeAttributes = (Element) iterator.next();
				String key = nodeAttributes.getName();
				// 属性列表去掉GEOMETRY_C字段
				if (!"GEOMETRY_C".equals(key.toUpperCase()) && !"GEOMETRY".equals(key.toUpperCase())) {					
					String value= nodeAttributes.getText();
					
					// A blank Field is the fallback when no configured field has this exact name
					// or alias; when several match, the last one wins, and spaces are not removed
					// as they are in the identify path.
					Field field = new Field();
					for(int idx =0; idx < fields.length; idx ++){
						Field f = fields[idx];
						if(f.getFieldName().equals(key) || f.getFieldAliasName().equals(key)){
							field = f;
						}
					}
					// The "_DESC" text changes only the popup row; attributeObj still receives the
					// raw element text below.
					if (currentObjects.containsKey(key + "_DESC")) {
						value = (String) currentObjects.get(key + "_DESC");
					}
					//查询结果字段显示控制
					if(field.getCanShow()){	
						Map key_value = new HashMap();
						String keyAlias = field.getFieldAliasName();
						key_value.put("key", keyAlias);
						key_value.put("value", value);					
						rowlist.add(key_value);
					}					
					
					attributeObj.put(key, nodeAttributes.getText());
				}
			}

			// Raw currentObjects values overwrite same-named XML attributes, and the loop that
			// follows turns them into strings, with null becoming "".
			Set<String> keys = currentObjects.keySet();
			for (String key : keys) {
				attributeObj.put(key, currentObjects.get(key));
			}

			Set<String> attributeObjKeys = attributeObj.keySet();
			for (String key : attributeObjKeys) {
				String attr = "";
				if (attributeObj.get(key) != null) {
					attr = attributeObj.get(key).toString();
				}
				attributeObj.put(key, attr);
			}

			itemList.add(attributeObj);
			String popupHtml = getPopTemplate(rowlist, attributeObj, templateInfo);
			popMap.put("pop" + i, popupHtml);
	
			feature.setFields(null);
		}

		// The item list is rendered once over all features' attribute maps after the loop.
		String items = getItemTemplate(itemList, resultPageInfo, templateInfo);
		map.put("popMap", popMap);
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
	private String getItemTemplate(List itemList, PageInfo resultPageInfo,
			Map templateInfo) throws IOException {
		// Returns "" when templateInfo is null or resultTemplate is "" or "null"; otherwise
		// templatePath is appended to the application root found before "WEB-INF".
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
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = new File(path + templatePath);
		configuration.setDirectoryForTemplateLoading(template);

		// If the template cannot be loaded, the IOException goes to the caller.
		Template temp = configuration.getTemplate(templateName, "utf-8");

		Map root = new HashMap();
		root.put("result", itemList);
		// resultCount is the page info's total row count, not the number of items rendered.
		root.put("resultCount", resultPageInfo.getRowCount());
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			// Template errors are wrapped so callers see only IOException.
			throw new IOException(e);
		}

		return writer.toString();
	}
	
	/**
	 * 气泡弹窗的html
	 * 
	 * @param rowlist
	 * @param attributeObj
	 * @param templateInfo
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private String getPopTemplate(List rowlist, Map attributeObj,Map templateInfo) throws IOException {
		// Renders a single feature's popup from popTemplate, with rows as "item" and string
		// attributes as "attributes".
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
		root.put("item", rowlist);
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
	private String getIdentifyPopTemplate(List features, List layers, Map templateInfo) throws IOException {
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
		// The model holds only "layers" and "features", index-aligned lists of attribute maps and
		// popup rows.
		Map root = new HashMap();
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
