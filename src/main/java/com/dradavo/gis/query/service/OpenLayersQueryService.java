/*
 * Turns a page of feature query results into HTML for a map client. Each feature yields a popup,
 * rendered from a popup template, and a flat attribute map; all the attribute maps together are
 * rendered through a result-list template. processResult hands everything to creatResult, which
 * calls getPopTemplate once per feature and getItemTemplate once at the end, then stores both
 * outputs in the caller's map. Both template methods find their FreeMarker directory relative to
 * the web application root, which they locate through the class loader, and each builds a fresh
 * Configuration on every call.
 */
package com.dradavo.gis.query.service;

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

public class OpenLayersQueryService implements IQueryService {

    Logger logger = Logger.getLogger(OpenLayersQueryService.class);

    /**
     * The query type is not used; every result list is handled the same way.
     */
    @Override
    public void processResult(Map map, List<RowBase> results,
                              PageInfo resultPageInfo, Map templateInfo, String queryType)
            throws IOException {
        creatResult(map, results, resultPageInfo, templateInfo);
    }

    /**
     * Every element of results must be a Feature whose attributes object is a dom4j Element, or
     * the casts throw. On return, map holds "popMap", keyed "pop0", "pop1" and so on by position
     * in results, and "items", the rendered list HTML.
     */
    public void creatResult(Map map, List<RowBase> results,
                            PageInfo resultPageInfo, Map templateInfo) throws IOException {

        List itemList = new ArrayList();
        Map popMap = new HashMap();
        for (int i = 0; i < results.size(); i++) {

            Feature feature = (Feature) results.get(i);
            Field[] fields = feature.getFields();
            Element attributes = (Element) feature.getAttributes();
            HashMap currentObjects = feature.getCurrentObjects();
            HashMap attributeObj = new HashMap();
            List rowlist = new ArrayList();
            // Each popup row is a map with "key" and "value". The first row always carries the
            // layer name under a fixed label; the concatenation turns a null layer name into the
            // text "null".
            Map layerNameMap = new HashMap();
            layerNameMap.put("key", "图层名称");
            layerNameMap.put("value", feature.getLayerName() + "");
            rowlist.add(layerNameMap);
            // The fid is an XML attribute of the feature element, not a child element, so the loop
            // below never sees it.
            String fid = attributes.attributeValue("fid");
            attributeObj.put("fid", fid);
            Iterator iterator = attributes.elementIterator();
            while (iterator.hasNext()) {
                Element nodeAttributes = (Element) iterator.next();
                String key = nodeAttributes.getName();

                // Geometry children are skipped regardless of case, so neither the popup nor the
                // attribute map gets the_geom or THE_GEOM.
                if (!"THE_GEOM".equals(key.toUpperCase())) {
                    String value = nodeAttributes.getText();

                    // A child with no matching field descriptor keeps this new Field, so whether
                    // it is shown depends on that class's default for getCanShow.
                    Field field = new Field();

                    // The scan does not stop at the first hit, so when several fields match by
                    // name or alias, the last one wins.
                    for (int idx = 0; idx < fields.length; idx++) {
                        Field f = fields[idx];
                        if (f.getFieldName().equals(key)
                                || f.getFieldAliasName().equals(key)) {
                            field = f;
                        }
                    }
                    // 添加对于枚举值显示替换操作
                    if (currentObjects.containsKey(key + "_DESC")) {
                        // 特殊枚举值处理
                        value = (String) currentObjects.get(key + "_DESC");
                    }

                    // The popup uses the alias as its label and the possibly substituted
                    // description as its value. The attribute map always receives the raw element
                    // text.
                    if (field.getCanShow()) {
                        Map key_value = new HashMap();
                        String keyAlias = field.getFieldAliasName();
                        key_value.put("key", keyAlias);
                        key_value.put("value", value);
                        rowlist.add(key_value);
                    }
                    attributeObj.put(key, nodeAttributes.getText());
                }
            }

            // Extra values are copied in afterwards, so they overwrite element values with the
            // same key and also add the _DESC entries.
            Set<String> keys = currentObjects.keySet(); // 额外的其他属性
            for (String key : keys) {
                attributeObj.put(key, currentObjects.get(key));
            }
            // Replacing the values of existing keys does not change the map's structure, so the
            // iteration is not disturbed. Null becomes an empty string; any other value becomes
            // its toString form.
            Set<String> attributeObjKeys = attributeObj.keySet();
            for (String key : attributeObjKeys) {
                String attr = "";
                if (attributeObj.get(key) != null) {
                    attr = attributeObj.get(key).toString();
                }
                attributeObj.put(key, attr);
            }

            itemList.add(attributeObj);
            String popupHtml = getPopTemplate(rowlist, templateInfo);
            popMap.put("pop" + i, popupHtml);
            // After this the Feature has no field descriptors, so passing it through here again
            // would find none to match.
            feature.setFields(null); // 释放空间  清空
        }
        String items = getItemTemplate(itemList, resultPageInfo, templateInfo);

        map.put("popMap", popMap);
        map.put("items", items);
    }

    /**
     * Renders the attribute maps with the template named by "resultTemplate", exposing them as
     * "result" and the page's row count as "resultCount". Returns an empty string when
     * templateInfo is null or the name is empty or the text "null".
     */
    public String getItemTemplate(List itemList, PageInfo resultPageInfo,
                                  Map templateInfo) throws IOException {

        if (templateInfo == null) {
            return "";
        }

        Configuration configuration = new Configuration();
        String templateName = templateInfo.get("resultTemplate").toString();
        if (templateName.equals("") || templateName.equals("null")) {
            return "";
        }

        // 模版的ClassLoader读取路径的问题。

        String path = "";
        try {
            // The class loader root is the classes directory, and keeping what precedes "WEB-INF"
            // gives the web application root: "/srv/app/WEB-INF/classes/" becomes "/srv/app/". If
            // the URI cannot be parsed, the path stays empty and templatePath is used on its own.
            path = QueryController.class.getClassLoader().getResource("")
                    .toURI().getPath();
        } catch (URISyntaxException e2) {
            e2.printStackTrace();
        }
        path = path.split("WEB-INF")[0];

        String templatePath = templateInfo.get("templatePath").toString();
        File template = new File(path + templatePath);
        configuration.setDirectoryForTemplateLoading(template);
        // If loading fails, the IOException goes to the caller.
        Template temp = configuration.getTemplate(templateName, "utf-8");
        Map root = new HashMap();
        root.put("result", itemList);
        root.put("resultCount", resultPageInfo.getRowCount());
        StringWriter writer = new StringWriter();

        try {
            temp.process(root, writer);
        } catch (TemplateException e) {
            throw new IOException(e);
        }
        return writer.toString();
    }

    /**
     * Uses the same loading steps as getItemTemplate, but it is keyed by "popTemplate" and exposes
     * one feature's label/value rows as "item".
     */
    public String getPopTemplate(List rowlist, Map templateInfo) throws IOException {

        if (templateInfo == null) {
            return "";
        }

        Configuration configuration = new Configuration();

        String templateName = templateInfo.get("popTemplate").toString();
        if (templateName.equals("") || templateName.equals("null")) {
            return "";
        }

        //模版的ClassLoader读取路径的问题。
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

        StringWriter writer = new StringWriter();

        try {
            temp.process(root, writer);
        } catch (TemplateException e) {
            throw new IOException(e);
        }
        return writer.toString();
    }
}
