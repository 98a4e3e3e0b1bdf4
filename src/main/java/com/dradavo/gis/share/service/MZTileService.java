/*
 * Builds layer configuration from a tile server's flat JSON description, which holds MinX, MinY,
 * MaxX, MaxY, SRID, BeginLevel and EndLevel keys. getConfig produces the 2D config, and
 * get3DConfig produces a variant with a shortened URL, a local path, opacity and a search flag.
 * Both reload httpContent from the response before calling getters, and each getter parses that
 * text again. The layer name is the text after the last "=" in the service URL. getMapConfig also
 * reads httpContent, so one of the two config methods must run first.
 */
package com.dradavo.gis.share.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MZTileService
{

	Logger log = Logger.getLogger(MZTileService.class);
	final static String  SERVICE_TYPE = "MZTile";
	/**
	 * Static final, so this.TYPE in both config methods reads this constant.
	 */
	final static String  TYPE = "MZ_IMAGE";
	private String httpStr;
	private HttpRespons hr;
	
	private String httpContent;
	
	public MZTileService (HttpRespons hr,String httpStr)
	{
		this.httpStr=httpStr;
		this.hr = hr;
	}
	
	public String getConfig(){
		Map pMap = new HashMap();
		
		//serviceInfo json

		httpContent = hr.getContent();
		//获取服务名称，和服务的要素图层名称一致
		pMap.put("OBJECTID", "");
		// Unlike the ArcGIS classes, the name comes from the stored URL and not from the response
		// path.
		pMap.put("S_NAME", getLayerName());
		pMap.put("S_TYPE", this.TYPE);
		pMap.put("S_LAYERNAME", getLayerName());
		pMap.put("S_URL", httpStr);
		pMap.put("S_VISIBILITY", true);
		
		// The level range is read from the service instead of being fixed.
		pMap.put("S_MINLEVEL", getBeginLevel());
		pMap.put("S_MAXLEVEL", getEndLevel());
		pMap.put("S_MAXEXTENT", getMaxExtent());

		return JSON.toJSONString(pMap);
	}
	
	public String get3DConfig(){
		Map pMap = new HashMap();
		
		//serviceInfo json
		httpContent = hr.getContent();

		pMap.put("OBJECTID", "");
		pMap.put("S_NAME", getLayerName());
		pMap.put("S_TYPE", this.TYPE);
		pMap.put("S_LAYERNAME", getLayerName());
		// The URL is cut at "/map_tile_server" (see getHttpUrl), whereas getConfig keeps the full
		// address.
		pMap.put("S_URL", getHttpUrl());
		pMap.put("S_LOCAL", getLocalPath(getLayerName()));
		pMap.put("S_OPACITY", 1);
		pMap.put("S_VISIBILITY", true);
		pMap.put("S_MINLEVEL", getBeginLevel());
		pMap.put("S_MAXLEVEL", getEndLevel());
		pMap.put("S_MAXEXTENT", getMaxExtent());
		pMap.put("S_SEARCHENABLE", false);

		return JSON.toJSONString(pMap);
	}
	
	private String getHttpUrl(){
		StringBuffer httpUrl = new StringBuffer();
		String [] https = this.httpStr.split("/map_tile_server");
		httpUrl.append(https[0]);
		return httpUrl.toString();
	}

	public String getLocalPath(String layerName){
		String localPath = "C:\\NewGlobalData\\images\\"+layerName;
		return localPath;
	}
	/**
	 * 获取文档范围
	 * @return
	 */
	public String getMaxExtent(){

		StringBuffer sbuffer = new StringBuffer();
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// The extent keys sit at the top level of the description; missing keys are appended as
		// "null".
		sbuffer.append(jsonObj.get("MinX")).append(",").append(jsonObj.get("MinY"))
		.append(",").append(jsonObj.get("MaxX")).append(",").append(jsonObj.get("MaxY"));
		log.debug(sbuffer.toString());
		return sbuffer.toString();
	}
	
	/**
	 * 坐标系，换成要传回去的格式
	 * @return
	 */
	public Object getWkid(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// Parsing through toString accepts SRID as a JSON number or as a string, but a missing key
		// throws.
		int srid = Integer.parseInt(jsonObj.get("SRID").toString());
		log.debug(srid);
		return srid;
	}
	
	/**
	 * 获取图层名称，即地址中最后一个=之后的部分
	 * @return
	 */
	public String getLayerName(){
		if(httpStr == null || "".equals(httpStr))return "";
		// Example: "...?tile_name=ABC" gives "ABC"; with no "=", lastIndexOf is -1 and the whole
		// URL comes back.
		int lastPos = httpStr.lastIndexOf("=");
		String layerName = httpStr.substring(lastPos+1);
		log.debug(layerName);
		return layerName;
	}
	
	/**
	 * 获取分层信息
	 * @return
	 */
	public Object getLods(){
		// Always empty; no level data is read from this service.
		return "";
		
	}
	
	/**
	 * 最小级别
	 * @return
	 */
	public Object getBeginLevel(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		// BeginLevel may be a number or numeric text, and a missing key throws.
		int BeginLevel = Integer.parseInt(jsonObj.get("BeginLevel").toString());
		log.debug(BeginLevel);
		return BeginLevel;
	}
	
	/**
	 * 最大级别
	 * @return
	 */
	public Object getEndLevel(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		int EndLevel = Integer.parseInt(jsonObj.get("EndLevel").toString());
		log.debug(EndLevel);
		return EndLevel;
	}
	
	public Object getMapConfig(){
		JSONObject jsonObj = JSON.parseObject(httpContent);
		Map pMap = new HashMap();
		pMap.put("wkid", getWkid());
		// The start level is 12 here, whereas the ArcGIS classes use 0.
		pMap.put("level",12);
		pMap.put("initExtent", getMaxExtent());
		pMap.put("fullExtent", getMaxExtent());
		
		// Centre is the midpoint of the Min/Max keys, e.g. MinX 100 and MaxX 120 give centerX 110.
		double xmin = Double.parseDouble(jsonObj.get("MinX").toString());
		double xmax = Double.parseDouble(jsonObj.get("MaxX").toString());
		double ymin = Double.parseDouble(jsonObj.get("MinY").toString());
		double ymax = Double.parseDouble(jsonObj.get("MaxY").toString());
		double centerX = (xmax+xmin)/2.0;
		double centerY = (ymax+ymin)/2.0;
		pMap.put("centerX", centerX);
		pMap.put("centerY", centerY);
		
		return JSON.toJSONString(pMap);
	}
	public static void main( String[] args )throws Exception
	{
		HttpRequest request = new HttpRequest();	
		String httpAddress = args.length > 0 ? args[0] : "http://192.168.1.170:8012/map_tile_server?tile_name=SYLYXZQH";
		// No query is appended; the service address itself returns the JSON description.
		HttpRespons hr = request.sendGet(httpAddress);
		MZTileService mzTile = new MZTileService(hr,httpAddress);
		System.out.println(mzTile.getConfig());
        
     }
}
