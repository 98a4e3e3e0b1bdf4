/*
 * Builds a flat layer-configuration JSON string from the JSON description of an ArcGIS REST map
 * service. The constructor only stores the HTTP response and the service URL. getConfig copies the
 * response body into httpContent, and then calls getLayerName, getWkid, getvisibleLayers and
 * getMaxExtent, each of which parses httpContent again. getMapConfig builds a separate view
 * description with a centre point from the same content. main fetches the service's "?f=pjson"
 * description and prints the result of getConfig.
 */
package com.dradavo.gis.share.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArcGISDynamicMapService
{

	Logger logger = Logger.getLogger(ArcGISDynamicMapService.class);
	static final String SERVICE_TYPE = "esri.layers.ArcGISDynamicMapServiceLayer";
	/**
	 * Written into S_TYPE by getConfig.
	 */
	String TYPE = "ESRI_DYNAMIC_SERVICE";
	private String httpStr;
	private HttpRespons hr;
	
	/**
	 * Holds the raw JSON body of the service description and is null until getConfig runs.
	 */
	private String httpContent;
	
	public ArcGISDynamicMapService (HttpRespons hr,String httpStr)
	{
		this.httpStr=httpStr;
		this.hr = hr;
	}
	
	public String getConfig(){
		
		// Starts from an empty JSON object that is filled all at once by putAll at the end.
		String json="{}";
		JSONObject jsonObj = JSON.parseObject(json);
		Map pMap = new HashMap();
		
		//serviceInfo json
		// getConfig must run before the other getters, since they all parse httpContent and it is
		// only set here.
		httpContent = hr.getContent();
		//解析字符串，获取serviceinfo信息
		logger.debug(httpContent);
		//获取服务名称，和服务的要素图层名称一致
		String layerName = getLayerName(hr.getPath());
		//坐标系
		Object wkid = getWkid();
		//构造3d服务的url，删除末尾地址
		int lastPos = httpStr.lastIndexOf("/");
		// Drops the last path segment and removes "rest/", e.g.
		// ".../arcgis/rest/services/A/B/MapServer" becomes ".../arcgis/services/A/B". replaceAll
		// takes a regex, but "rest/" has no special characters.
		String httpStr3D = httpStr.substring(0, lastPos).replaceAll("rest/", "");
		pMap.put("OBJECTID", "");
		pMap.put("S_NAME", layerName);
		pMap.put("S_TITLE",layerName);
		pMap.put("S_TYPE", this.TYPE);
		pMap.put("S_LAYERNAME", layerName);
		pMap.put("S_CHECKED",true);
		pMap.put("S_URL", httpStr);
		pMap.put("S_URL3D", httpStr3D);
		
		// The local path is the fixed folder plus the layer name taken from the request path.
		pMap.put("S_LOCAL", "C:\\NewGlobalData\\WMS\\"+layerName);
		pMap.put("S_OPACITY", 1.0);
		
		pMap.put("S_VISIBILITY", true);
		// Comma-separated ids of every entry in the service's "layers" array.
		pMap.put("S_LAYERS", getvisibleLayers());
		
		pMap.put("S_WKID", wkid);
		// If spatialReference had no wkid, getWkid returns the wkt value, and that text is what
		// follows the "EPSG:" prefix.
		pMap.put("S_CRS", "EPSG:"+wkid);
		
		pMap.put("S_MAXEXTENT", getMaxExtent());
		// The level range 1 to 18 is fixed here and is not read from the service.
		pMap.put("S_MINLEVEL", 1);
		pMap.put("S_MAXLEVEL", 18);
		pMap.put("S_SEARCHENABLE", false);
		
		jsonObj.putAll(pMap);
		return jsonObj.toString();
	}
	
	
	/**
	 * 获取可见图层
	 * @return
	 */
	public String getvisibleLayers(){
		
		// Needs a non-empty "layers" array: a missing array makes the loop throw, and an empty one
		// leaves "" so the substring below gets index -1 and throws.
		JSONObject jsonObj = JSON.parseObject(httpContent);
		JSONArray layerArray = jsonObj.getJSONArray("layers");
		String layers = "";
		for(Object layer:layerArray){
			JSONObject layerObj = (JSONObject)layer;
			String id = layerObj.getString("id");
			layers+=id+",";
		}
		// Strips the trailing comma, e.g. ids 0, 1, 3 give "0,1,3," and then "0,1,3".
		layers = layers.substring(0,layers.length()-1);
		return layers;
	}
	
	/**
	 * 获取文档范围
	 * @return
	 */
	public String getMaxExtent(){

		StringBuffer sbuffer = new StringBuffer();
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// initialExtent is turned back into text and parsed again to get its own object.
		jsonObj = JSON.parseObject(jsonObj.getString("initialExtent"));
		// Order is xmin,ymin,xmax,ymax; a missing key is appended as the text "null".
		sbuffer.append(jsonObj.get("xmin")).append(",").append(jsonObj.get("ymin"))
		.append(",").append(jsonObj.get("xmax")).append(",").append(jsonObj.get("ymax"));
		logger.debug(sbuffer.toString());
		return sbuffer.toString();
	}
	
	/**
	 * 坐标系
	 * @return
	 */
	public Object getWkid(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		jsonObj = JSON.parseObject(jsonObj.getString("spatialReference"));
		Object wkid = jsonObj.get("wkid");
		// Falls back to the wkt text when there is no wkid, and returns null when both are
		// missing.
		if(null == wkid) wkid = jsonObj.get("wkt");
		logger.debug(wkid);
		return wkid;
	}
	
	/**
	 * 获取要素数据集名称，即通过http获取到的结果去掉最后的mapserver
	 * @return
	 */
	public String getLayerName(String httpStr){
		if(httpStr == null || "".equals(httpStr))return "";
		int lastPos = httpStr.lastIndexOf("/");
		// The parameter shadows the httpStr field; callers pass hr.getPath(). Example:
		// "/arcgis/rest/services/A/B/MapServer" loses "/MapServer", and the segment after the new
		// last slash, "B", is returned.
		httpStr = httpStr.substring(0,lastPos);
		lastPos = httpStr.lastIndexOf("/");
		httpStr = httpStr.substring(lastPos+1);
		logger.debug(httpStr);
		return httpStr;
	}
	
	public Object getMapConfig(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// Reads httpContent, so getConfig must already have run.
		JSONObject initialExtent = JSON.parseObject(jsonObj.getString("initialExtent"));
		
		Map pMap = new HashMap();
		pMap.put("wkid", getWkid());
		pMap.put("level",0);
		pMap.put("initExtent", getMaxExtent());
		pMap.put("fullExtent", getMaxExtent());
		
		double xmin = initialExtent.getDouble("xmin");
		double xmax = initialExtent.getDouble("xmax");
		double ymin = initialExtent.getDouble("ymin");
		double ymax = initialExtent.getDouble("ymax");
		// Centre is the midpoint of initialExtent, e.g. xmin 10 and xmax 30 give centerX 20;
		// initExtent and fullExtent are both that same extent.
		double centerX = (xmax+xmin)/2.0;
		double centerY = (ymax+ymin)/2.0;
		pMap.put("centerX", centerX);
		pMap.put("centerY", centerY);
		
		return JSON.toJSONString(pMap);
	}
	
	
	public static void main( String[] args )throws Exception
	{
		HttpRequest request = new HttpRequest();	
		String httpAddress = args.length > 0 ? args[0] : "http://192.168.1.171:6080/arcgis/rest/services/XJ/xjxb/MapServer";
		// "?f=pjson" asks the service for its JSON description, which getConfig parses.
		HttpRespons hr = request.sendGet(httpAddress+"?f=pjson");
		
		ArcGISDynamicMapService arcgisDynamic = new ArcGISDynamicMapService(hr,httpAddress);
		System.out.println(arcgisDynamic.getConfig());
        
     }
}
