/*
 * Turns a paged selection result into a map of rendered FreeMarker output. processResult unpacks a
 * list holding the rows at index 0 and a PageInfo at index 1, and creatResult renders one popup
 * per row and one listing for the whole page. Both render methods look for templates under the
 * part of the class-path root before "WEB-INF", joined with the caller's templatePath. Each render
 * call builds a fresh Configuration and loads its template again. Template processing errors reach
 * the caller as IOException.
 */
package com.dradavo.gis.query;

import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.RowBase;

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

import org.apache.log4j.Logger;

public class AdoQueryService {

	Logger logger = Logger.getLogger(AdoQueryService.class);
	
	public Map processResult(String tableName,List<Object> features,
			Map templateInfo) throws IOException {


		// A null or empty list gives null. Otherwise index 0 must hold the rows and index 1 the
		// PageInfo, and a one-element list makes get(1) throw.
		if(features == null || features.size() == 0) return null;
		List<RowBase> results = (List<RowBase>) features.get(0);
		PageInfo resultPageInfo = (PageInfo) features.get(1);
		Map map = null;

		// A page with no rows leaves the map null, so the caller gets no pageInfo either.
		if (results != null && !results.isEmpty()) {		
			map = creatResult(tableName, results, resultPageInfo, templateInfo);
			map.put("pageInfo", resultPageInfo);
		}
		return map;
	}

	
	public Map creatResult(String tableName,List<RowBase> results,PageInfo resultPageInfo,
			Map templateInfo) throws IOException {
		Map map = new HashMap();
		map.put("results", results);
		List itemList = new ArrayList();
		Map popMap = new HashMap();
		for (int i = 0; i < results.size(); i++) {
			RowBase row = results.get(i);
			HashMap originalObjects = row.getOriginalObjects();
			originalObjects.put("tableName", tableName);
			itemList.add(originalObjects);
			// Keys follow row order on the page, so the third row's popup goes under "pop2". Each
			// row renders separately, so a page of N rows loads the popup template N times.
			popMap.put("pop" + i, getPopTemplate(originalObjects, templateInfo));
		}
		String items = getItemTemplate(itemList, resultPageInfo, templateInfo);
		map.put("popMap", popMap);
		map.put("items", items);
		return map;
	}

	/**
	 * 返回查询结果
	 * 
	 * @param itemList
	 * @param resultPageInfo
	 * @param templateInfo
	 * @return
	 * @throws IOException 
	 */
	public String getItemTemplate(List itemList, PageInfo resultPageInfo,
			Map templateInfo) throws IOException {

		if (templateInfo == null) {
			return "";
		}
		Configuration configuration = new Configuration();
		String templateName = templateInfo.get("resultTemplate").toString();
		// Both an empty name and the literal text "null" mean no template, and the listing comes
		// back as an empty string.
		if(templateName.equals("") || templateName.equals("null")) return "";
		String path = "";
		try {
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		// Keeps only what precedes the first "WEB-INF", so "/app/WEB-INF/classes/" becomes
		// "/app/". A path without "WEB-INF" is kept whole.
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = resolveTemplateDir(path, templatePath);
		configuration.setDirectoryForTemplateLoading(template);
		// If loading fails, the IOException goes to the caller.
		Template temp = configuration.getTemplate(templateName, "utf-8");
		Map root = new HashMap();
		root.put("result", itemList);
		// 查询结果总数
		root.put("resultCount", resultPageInfo.getRowCount());
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			// Wrapping keeps IOException as the only checked exception callers handle.
			throw new IOException(e);
		}
		return writer.toString();
	}

	/**
	 * 获取弹出框模板
	 * 
	 * @param result
	 * @param templateInfo
	 * @return
	 * @throws IOException
	 */
	public String getPopTemplate(Map result, Map templateInfo)
			throws IOException {

		if (templateInfo == null) {
			return "";
		}
		Configuration configuration = new Configuration();
		String templateName = templateInfo.get("popTemplate").toString();

		if (templateName.equals("") || templateName.equals("null"))
			return "";
		String path = "";
		try {
			path = QueryController.class.getClassLoader().getResource("")
					.toURI().getPath();
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
		path = path.split("WEB-INF")[0];
		String templatePath = templateInfo.get("templatePath").toString();
		File template = resolveTemplateDir(path, templatePath);
		configuration.setDirectoryForTemplateLoading(template);
		Template temp = configuration.getTemplate(templateName, "utf-8");
		Map root = new HashMap();
		root.put("result", result);
		StringWriter writer = new StringWriter();
		try {
			temp.process(root, writer);
		} catch (TemplateException e) {
			throw new IOException(e);
		}
		return writer.toString();
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, before the prefix
	 * check. Path.startsWith compares whole name elements, so "/app2" does not count as inside
	 * "/app". The two strings are joined as they are: "/app/" plus "templates" gives
	 * "/app/templates", while "../other" resolves to "/other" and throws.
	 */
	private File resolveTemplateDir(String basePath, String templatePath)
			throws IOException {
		File baseDir = new File(basePath).getCanonicalFile();
		File dir = new File(basePath + templatePath).getCanonicalFile();
		if (!dir.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Template path is outside the application directory: "
					+ templatePath);
		}
		return dir;
	}

}
