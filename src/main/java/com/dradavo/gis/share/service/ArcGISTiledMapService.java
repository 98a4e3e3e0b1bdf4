/*
 * Builds a short layer-configuration JSON string from the JSON description of an ArcGIS REST tiled
 * map service. The response and URL are stored by the constructor. getConfig loads the body into
 * httpContent, and then fills the name, extent and spatial reference through getters that each
 * parse that text again. getMapConfig and getLods read the same httpContent, so they depend on
 * getConfig having run first. main fetches a "?f=pjson" description and prints the config.
 */
package com.dradavo.gis.share.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArcGISTiledMapService
{

	Logger log = Logger.getLogger(ArcGISTiledMapService.class);
	static final String SERVICE_TYPE = "esri.layers.ArcGISTiledMapServiceLayer";
	/**
	 * Written into S_TYPE by getConfig.
	 */
	String TYPE = "ESRI_TILE";
	private HttpRespons hr;
	private String httpStr;
	
	/**
	 * Raw JSON body of the service description; it stays null until getConfig sets it.
	 */
	private String httpContent;
	
	public ArcGISTiledMapService (HttpRespons hr,String httpStr)
	{
		this.hr = hr;
		this.httpStr = httpStr;
	}
	
	public String getConfig(){
		
		String json="{}";
		JSONObject jsonObj = JSON.parseObject(json);
		Map pMap = new HashMap();
		
		//serviceInfo json
		// The other getters parse httpContent, which is set only here, so getConfig has to be
		// called first.
		httpContent = hr.getContent();
		//获取服务名称，和服务的要素图层名称一致
		pMap.put("OBJECTID", "");
		// The name is the second-to-last segment of the request path; it is computed twice and
		// used for both S_NAME and S_LAYERNAME.
		pMap.put("S_NAME", getLayerName(hr.getPath()));
		pMap.put("S_TYPE", this.TYPE);
		pMap.put("S_LAYERNAME", getLayerName(hr.getPath()));
		pMap.put("S_URL", httpStr);
		pMap.put("S_VISIBILITY", true);
		pMap.put("S_WKID", getWkid());
		// The extent string is "xmin,ymin,xmax,ymax" taken from initialExtent.
		pMap.put("S_MAXEXTENT", getMaxExtent());
		
		jsonObj.putAll(pMap);
		
		return jsonObj.toString();
	}
	
	
	/**
	 * 获取文档范围
	 * @return
	 */
	public String getMaxExtent(){

		StringBuffer sbuffer = new StringBuffer();
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// JSONObject.parseObject is the same static parser as JSON.parseObject.
		jsonObj = JSONObject.parseObject(jsonObj.getString("initialExtent"));
		sbuffer.append(jsonObj.get("xmin")).append(",").append(jsonObj.get("ymin"))
		.append(",").append(jsonObj.get("xmax")).append(",").append(jsonObj.get("ymax"));
		log.debug(sbuffer.toString());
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
		// wkid is preferred and the wkt text is used when it is absent; null comes back when both
		// are missing.
		if(null == wkid) wkid = jsonObj.get("wkt");
		log.debug(wkid);
		return wkid;
	}
	

	/**
	 * 获取要素数据集名称，即通过http获取到的结果去掉最后的mapserver
	 * @return
	 */
	public String getLayerName(String httpStr){
		if(httpStr == null || "".equals(httpStr))return "";
		int lastPos = httpStr.lastIndexOf("/");
		// The parameter shadows the field. "/services/A/B/MapServer" drops "/MapServer" and then
		// returns "B".
		httpStr = httpStr.substring(0,lastPos);
		lastPos = httpStr.lastIndexOf("/");
		httpStr = httpStr.substring(lastPos+1);
		log.debug(httpStr);
		return httpStr;
	}
	
	/**
	 * 获取分层信息
	 * @return
	 */
	public Object getLods(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		jsonObj = JSON.parseObject(jsonObj.getString("tileInfo"));
		// Returns a text fragment, "mapLods : " plus the lods array as JSON and a trailing comma,
		// rather than parsed data; a tileInfo without lods throws here.
		String mapLods = "mapLods : " + jsonObj.get("lods").toString()+",";
		return mapLods;
	}
	
	public Object getMapConfig(){
		JSONObject jsonObj = JSONObject.parseObject(httpContent);
		// Requires httpContent, which only getConfig sets.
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
		// Centre is the midpoint of initialExtent, e.g. ymin -10 and ymax 30 give centerY 10.
		double centerX = (xmax+xmin)/2.0;
		double centerY = (ymax+ymin)/2.0;
		pMap.put("centerX", centerX);
		pMap.put("centerY", centerY);
		
		return JSON.toJSONString(pMap);
	}
	
	public static void main( String[] args )throws Exception
	{
		HttpRequest request = new HttpRequest();	
		String httpAddress = args.length > 0 ? args[0] : "http://192.168.1.164:8399/arcgis/rest/services/GDLY/GDLY_XZQH/MapServer";
		// "?f=pjson" requests the JSON description that getConfig parses.
		HttpRespons hr = request.sendGet(httpAddress+"?f=pjson");
		ArcGISTiledMapService arcgisTile = new ArcGISTiledMapService(hr,httpAddress);
		System.out.println(arcgisTile.getConfig());
        
     }
}
