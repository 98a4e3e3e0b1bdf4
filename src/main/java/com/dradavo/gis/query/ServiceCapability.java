/*
 * Queries map servers over HTTP and turns their responses into JSON strings that describe layers
 * for a client map. Two kinds of backend are handled: ArcGIS REST endpoints, which are asked for
 * JSON, and a server that exposes mapzone and map_tile_server endpoints answering in XML and JSON.
 * The list methods return name/type pairs that a caller passes back to the matching capability
 * method, which returns one flat map of layer settings. Each method creates its own
 * DefaultHttpClient and shuts its connection manager in finally, so calls share no state but the
 * logger.
 */
package com.dradavo.gis.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless apart from the logger, so one instance can serve any number of calls; each method
 * opens and closes its own HTTP client.
 */
public class ServiceCapability {
	
	/**
	 * Used only by the two debug lines in getMapzoneServices.
	 */
	Logger logger = Logger.getLogger(ServiceCapability.class);
	
	/**
	 * 获取arcgis服务列表
	 * @param serviceUrl
	 * @return
	 */
	public String getArcgisServices(String serviceUrl){
		// A fresh client per call, released in the finally block, which runs on every exit
		// including the early return of null.
		HttpClient client=new DefaultHttpClient();
		// Newline characters anywhere in the URL are removed before the request is built.
		serviceUrl=serviceUrl.replaceAll("\n", "");
		HttpPost request = new HttpPost(serviceUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent as a form body, f=json makes the REST endpoint answer in JSON, which the parse
		// below expects.
		params.add(new BasicNameValuePair("f", "json"));
		List<Map> results = new ArrayList<Map>();
		Map resultMap = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"utf-8");
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			// Nested objects come back from fastjson as JSONObject and arrays as JSONArray, which
			// is why the cast to JSONArray below holds.
			resultMap = JSON.parseObject(response.getEntity().getContent(),Map.class);
			// An error key makes this throw ServiceException, but the catch below wraps it, so
			// callers only ever see IllegalStateException.
			if(resultMap != null && resultMap.get("error") != null){//有错误
				Object errorObj = resultMap.get("error");
				throw new ServiceException(errorObj.toString());
			}else{
				// A null or empty body gives null, which differs from the "[]" returned when the
				// body has no services key.
				if(resultMap == null || resultMap.size() == 0){
					return null;
				}else{
					if(resultMap.containsKey("services")){
						JSONArray arr = (JSONArray)resultMap.get("services");
						for (int i = 0; i < arr.size(); i++) {
							// Only name and type of each service are kept, e.g.
							// {"name":"Base","type":"MapServer"}, ready to pass to
							// getArcgisCapability.
							Map serviceMap = (Map)arr.get(i);
							Map layer = new HashMap();
							layer.put("name", serviceMap.get("name"));
							layer.put("type", serviceMap.get("type"));
							
							results.add(layer);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return JSON.toJSONString(results);
	}
	
	/**
	 * 获取arcgis服务图层详细信息
	 * @param serviceUrl
	 * @return
	 */
	public String getArcgisCapability(String serviceUrl,String name,String type){
		HttpClient client=new DefaultHttpClient();
		StringBuffer urlBuf = new StringBuffer();
		// For serviceUrl ".../services", name "Base" and type "MapServer" this gives
		// ".../services/Base/MapServer"; the trailing segment picks the branch below.
		urlBuf.append(serviceUrl).append("/").append(name).append("/").append(type);
		String httpUrl=urlBuf.toString().replaceAll("\n", "");
		HttpPost request = new HttpPost(httpUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("f", "json"));
		Map results = new HashMap();
		Map resultMap = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"utf-8");
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			resultMap = JSON.parseObject(response.getEntity().getContent(),Map.class);
			if(resultMap != null && resultMap.get("error") != null){//有错误
				Object errorObj = resultMap.get("error");
				throw new ServiceException(errorObj.toString());
			}else{
				if(resultMap == null || resultMap.size() == 0){
					return null;
				}else{
					// Any URL that ends in neither MapServer nor ImageServer leaves results empty,
					// so the method returns "{}".
					if(httpUrl.endsWith("/MapServer")){
						// Every "/MapServer" is removed, then the last path segment becomes the
						// layer name: ".../services/Base/MapServer" gives "Base".
						String url = httpUrl.replaceAll("/MapServer", "");
						String layerName_en = url.substring(url.lastIndexOf("/") + 1);
						// With no fullExtent or spatialReference in the response, the
						// NullPointerException is wrapped like any other failure.
						Map fullExtent = (Map)resultMap.get("fullExtent");
						StringBuffer extentBuf = new StringBuffer();
						// Builds "xmin,ymin,xmax,ymax", e.g. 100, 20, 110, 30 gives
						// "100,20,110,30".
						extentBuf.append(fullExtent.get("xmin")).append(",")
							.append(fullExtent.get("ymin")).append(",")
							.append(fullExtent.get("xmax")).append(",")
							.append(fullExtent.get("ymax"));
						Map spatialReference = (Map)resultMap.get("spatialReference");
						// The presence of tileInfo alone decides between the tiled and the dynamic
						// settings.
						if(resultMap.containsKey("tileInfo")){//为切片数据
							Map tileInfo = (Map)resultMap.get("tileInfo");
							Map origin = (Map)tileInfo.get("origin");
							List lods = (List)tileInfo.get("lods");
							List lodsArr = new ArrayList();
							// Only the level numbers are kept; lods with levels 0, 1 and 2 give
							// displayLevels [0,1,2].
							for (int i = 0; i < lods.size(); i++) {
								Map tempLods = (Map)lods.get(i);
								lodsArr.add(tempLods.get("level"));
							}
							results.put("layerName", layerName_en);
							results.put("type", "ESRI_TILE");
							results.put("url", httpUrl);
							results.put("visible", true);
							results.put("opacity", 1);
							results.put("firstDpi", tileInfo.get("dpi"));
							// Joined as "x,y", e.g. an origin of -400 and 400 gives "-400,400".
							results.put("origin", (origin.get("x")) + "," + (origin.get("y")));
							results.put("wkid", spatialReference.get("wkid"));
							results.put("displayLevels", lodsArr.toArray());
							results.put("extent", extentBuf.toString());
						}else{//为动态服务
							List layers = (List)resultMap.get("layers");
							List layerIds = new ArrayList();
							// The ids are the positions 0 to n-1 in the layers array, not any id
							// field of the layers; three layers give [0,1,2].
							for (int i = 0; i < layers.size(); i++) {
								layerIds.add(i);
							}
							results.put("layerName", layerName_en);
							results.put("type", "ESRI_DYNAMIC_SERVICE");
							results.put("url", httpUrl);
							results.put("visible", true);
							results.put("opacity", 1);
							results.put("layerIds", layerIds);
							results.put("wkid", spatialReference.get("wkid"));
							results.put("extent", extentBuf.toString());
						}
					}else if(httpUrl.endsWith("/ImageServer")){
						// Same name and extent rules as the MapServer branch, without tiling or
						// layer ids.
						String url = httpUrl.replaceAll("/ImageServer", "");
						String layerName_en = url.substring(url.lastIndexOf("/") + 1);
						Map fullExtent = (Map)resultMap.get("fullExtent");
						StringBuffer extentBuf = new StringBuffer();
						extentBuf.append(fullExtent.get("xmin")).append(",")
							.append(fullExtent.get("ymin")).append(",")
							.append(fullExtent.get("xmax")).append(",")
							.append(fullExtent.get("ymax"));
						Map spatialReference = (Map)resultMap.get("spatialReference");
						results.put("layerName", layerName_en);
						results.put("type", "ESRI_IMAGE");
						results.put("url", httpUrl);
						results.put("visible", true);
						results.put("opacity", 1);
						results.put("wkid", spatialReference.get("wkid"));
						results.put("extent", extentBuf.toString());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return JSON.toJSONString(results);
	}	
	
	
	
	
	/**
	 * 获取图新服务列表
	 * @param serviceUrl
	 * @return
	 */
	public String getMapzoneServices(String serviceUrl){
		logger.debug("请求地址: "+ serviceUrl);
		logger.debug("请求参数: --------");
		HttpClient client = null;
		HttpPost request;
		StringEntity entity;
		String result="";
		List<Map> results = new ArrayList<Map>();
		try {
			//enumMapName
			client = new DefaultHttpClient();
			// The first request posts a fixed form body to the mapzone endpoint to list dynamic
			// map names.
			request =new HttpPost(serviceUrl+"/mapzone");
			entity = new StringEntity("OPERATION=ENUMMAPNAME&VERSION=1.0.0&USERNAME=Anonymous&PASSWORD=123");
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);	
			HttpResponse response =client.execute(request);
			// A non-200 status throws DataException, which the generic catch wraps in
			// IllegalStateException.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new DataException(response.getStatusLine().getReasonPhrase());
			else{
				result=EntityUtils.toString(response.getEntity());
				// An empty body returns "" at once, so the tile query below is never made.
				if(result.equals("")||result==null){
					return "";
				}else{
					Document doc = DocumentHelper.parseText(result);
					Element rootElt =doc.getRootElement();
					//读取动态图层信息
					Iterator layerIter = rootElt.elementIterator("MapNameGroup");
					while (layerIter.hasNext()) {
						Element layerEl = (Element) layerIter.next();
						String name = layerEl.elementText("MapAlias");
						Map layer = new HashMap();
						layer.put("name", name);
						layer.put("type", "DynamicService");
						
						results.add(layer);
					}	
				}
			}
			
			//getTilelNames
			client.getConnectionManager().shutdown();
			client = new DefaultHttpClient();
			request=new HttpPost(serviceUrl+"/map_tile_server");
			entity=new StringEntity("");
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);
			response =client.execute(request);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new DataException(response.getStatusLine().getReasonPhrase());
			else{
				result=EntityUtils.toString(response.getEntity());
				// An empty tile response returns just the dynamic entries gathered so far.
				if(result.equals("")||result==null){
					return JSON.toJSONString(results);
				}else{
					JSONObject jsonObj = JSON.parseObject(result);
					// Server is read as an array of plain strings, each one a tile service name.
					JSONArray arr = jsonObj.getJSONArray("Server");
					for(int i=0;i<arr.size();i++){
						Map layer = new HashMap();
						layer.put("name", arr.getString(i));
						layer.put("type", "TileService");	
						
						results.add(layer);
					}
				}
			}			
		} catch (ClientProtocolException e) {
			// A ClientProtocolException is printed and the method goes on to return whatever
			// entries were collected before it.
			e.printStackTrace();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return JSON.toJSONString(results);
	}
	

	/**
	 * 获取图新服务详细信息
	 * @param serviceUrl
	 * @param name
	 * @param type
	 * @return
	 */
	public String getMapzoneCapability(String serviceUrl, String name, String type) {
		HttpClient client = null;
		HttpGet request;
		String result="";
		List params;
		Map results = new HashMap();
		try {
			//服务类型是动态图层时
			client = new DefaultHttpClient();
			// Only the exact value "DynamicService" takes this branch; any other type, including
			// null, is treated as a tile service.
			if("DynamicService".equals(type)){
				params= new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("OPERATION", "Getlayers"));
				params.add(new BasicNameValuePair("FORMAT", "text/xml"));
				params.add(new BasicNameValuePair("MapName", name));
				params.add(new BasicNameValuePair("VERSION", "1.0.0"));
				params.add(new BasicNameValuePair("Session", ""));
				// The form entity is used only to encode the pairs into a UTF-8 query string such
				// as OPERATION=Getlayers&FORMAT=text%2Fxml&MapName=..., which is appended to the
				// GET URL.
				String paramStr = EntityUtils.toString(new UrlEncodedFormEntity(params,"utf-8"));
				request =new HttpGet(serviceUrl+"/mapzone?"+paramStr);
				HttpResponse response=client.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)		
					throw new DataException(response.getStatusLine().getReasonPhrase());
				else{
					result=EntityUtils.toString(response.getEntity());	
					if(result.equals("")||result==null){
						return "";
					}else{
						Document doc = DocumentHelper.parseText(result);
						Element rootElt = doc.getRootElement();
						// SRID and Bound are read as child texts of the root; SRID feeds both wkid
						// and the params string.
						String srid = rootElt.elementText("SRID");
						String bound =rootElt.elementText("Bound");
						results.put("layerName", name);
						results.put("type", "MZ_DYNAMIC_SERVICE");
						results.put("url", serviceUrl + "/mapzone");
						results.put("visible", true);
						results.put("opacity", 1);
						results.put("wkid", srid);
						// params and options are stored as strings in a JavaScript object-literal
						// form, not as nested JSON; name "Roads" and SRID 4326 give
						// "{format:'image/png',transparent:true,mapName:'Roads',SRID:4326,showLayersByID:'0'}".
						results.put("params", "{format:\'image/png\',transparent:true,mapName:\'"+ name +"\',SRID:" + srid + ",showLayersByID:\'0\'}");
						// Fixed for every dynamic layer, whatever the server reports.
						results.put("options","{isBaseLayer:false,visibility:false,singleTile : true,maxResolution : 0.0000429153442382813,minResolution : 5.36441802978515E-06}");
					}
				}
			}else{//瓦片图层
				params= new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("FORMAT", "application/json"));
				params.add(new BasicNameValuePair("tile_name", name));
				params.add(new BasicNameValuePair("Session", ""));
				String paramStr = EntityUtils.toString(new UrlEncodedFormEntity(params,"utf-8"));
				request =new HttpGet(serviceUrl+"/map_tile_server?"+paramStr);
				HttpResponse response=client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result=EntityUtils.toString(response.getEntity());
					if(result.equals("")||result==null){
						return "";
					}else{
						JSONObject resultObj = JSON.parseObject(result);

						String firstDpi = resultObj.getString("FirstDPI");
						results.put("layerName", name);
						results.put("type", "MZ_IMAGE");
						// Here url is the bare service URL, whereas the dynamic branch appends
						// /mapzone.
						results.put("url", serviceUrl);
						results.put("visible", true);
						results.put("opacity", 1);
						results.put("firstDpi", firstDpi);
						// Origin is joined as "x,y" from the OrginX and OrginY keys as the server
						// returns them, e.g. "-180,90".
						results.put("origin", (resultObj.get("OrginX")) + "," + (resultObj.get("OrginY")));
						results.put("wkid", resultObj.get("SRID"));
						results.put("minLevel", resultObj.get("BeginLevel"));
						results.put("maxLevel", resultObj.get("EndLevel"));
						// Extent order is MinX,MinY,MaxX,MaxY, matching the ArcGIS branches.
						results.put("extent", new StringBuffer().append(resultObj.get("MinX")).append(",").append(resultObj.get("MinY")).append(",")
								.append(resultObj.get("MaxX")).append(",").append(resultObj.get("MaxY")).toString());
					}
				} else {
					throw new DataException(response.getStatusLine().getReasonPhrase());
				}
			}
			
		} catch (ClientProtocolException e) {
			// As in getMapzoneServices, this failure is printed and the partly filled map is still
			// returned as JSON.
			e.printStackTrace();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return JSON.toJSONString(results);
	}
}
