/*
 * REST service that takes comma-separated region codes and returns the part of a maximum extent
 * rectangle that lies outside their union, as URL-encoded WKT. calculateScope loads each code's
 * stored geometry from FS_GIS_ZQEXTENT and builds the maximum extent. It asks a remote geometry
 * service to union the region geometries and then to subtract that union from the extent. It
 * converts the first result ring set to a WKT POLYGON. getMaxExtent fills the static wkid that
 * union and difference send as "sr", so it must run before them. postGeometry separately posts WKT
 * to a transShape endpoint through ConnectionUtil.
 */
package com.dradavo.gis.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.Config;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.util.ConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;

@Service("shapeService")
public class ShapeService {
	@Resource(name="baseService")
	private BaseService baseDataService;
	
	@POST
	@Path("/calculateScope/{scopeIds}")
	public String calculateScope(@PathParam("scopeIds") String scopeIds){
		String []scopes = scopeIds.split(",");
		String geometries = getGeometryByScopeIds(scopes);
		// Called before union so that the static wkid is set when union and difference send it.
		String maxGeometries = getMaxExtent();
		
		String geometry = union(geometries);
		
		// union returns null when no response map was parsed and "" for no codes; both give "".
		if(geometry == null || geometry.equals("")){
			return "";
		}
		String wktPolygon = "";
		// Only the first geometry from the difference is converted; an empty list gives "".
		ArrayList geometryMap =difference(maxGeometries, geometry);
		if(geometryMap == null || geometryMap.isEmpty()){
			return "";
		}
		// The first geometry is expected to be a JSON object parsed as a HashMap holding "rings".
		Map geoMap = (HashMap)geometryMap.get(0);
		wktPolygon = ConvertGeoToWkt(geoMap);
		
		try {
			// Encoded because the result is meant to travel as a URL path segment; if encoding
			// fails, the raw WKT is returned.
			wktPolygon = URLEncoder.encode(wktPolygon,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return wktPolygon;
		
	}
	
	public String getGeometryByScopeIds(String[] scopeCodes) {
		if(scopeCodes.length == 0){
			return "" ;
		}
		// Builds the IN list with each code quoted and single quotes doubled, so codes 36 and a'b
		// give " I_ZQCODE IN ('36','a''b')".
		String whereStr = " I_ZQCODE IN (";
		for (String code : scopeCodes) {
			whereStr += "'"+code.replace("'", "''")+"',";
		}
		whereStr = whereStr.substring(0, whereStr.length() - 1);
		whereStr += ")";
		QueryFilter queryFilter=new QueryFilter();
		queryFilter.setWhereString(whereStr);
		List<RowBase> list = new ArrayList<RowBase>();
		
		//将查询的对象放入list<RowBase>
		try {
			list = baseDataService.getEntityList("FS_GIS_ZQEXTENT", queryFilter);
		} catch (ServiceException e) {
			// Query failures surface as an unchecked IllegalStateException that wraps the
			// ServiceException.
			throw new IllegalStateException(e);
		}
	
		List<JSONObject> geometryList = new ArrayList<JSONObject>();
		//取list<RowBase>中的C_extent字段值
		for (RowBase rowBase : list) {
			String geometryStr =  rowBase.getByFieldName("C_EXTENT").toString();
			JSONObject geometryObj =  JSON.parseObject(geometryStr);
			geometryList.add(geometryObj);
		};
		
		// Wraps the parsed extents in a geometry-collection object, e.g.
		// {geometryType:esriGeometryPolygon,geometries:[{...},{...}]}, which is the form union
		// posts as "geometries".
		String geometry =  "{geometryType:esriGeometryPolygon,geometries:"+
		JSON.toJSONString(geometryList)+"}";

		return geometry;
	}

	/**
	 * Static, so the value is shared by every instance; union and difference read whatever the
	 * last getMaxExtent call stored.
	 */
	public static String wkid;
	
	public String getMaxExtent() {
		String maxExtent = Config.getMaxExtent();
		wkid = Config.getWkid();
		// When Config supplies both values, the FS_ZT_SERVICE table is not read.
		if((maxExtent !=null) && (wkid !=null)){
			
		}else{
			List<RowBase> list = new ArrayList<RowBase>();
			
			try {
				// If the query fails, the list stays empty and the values from Config are kept.
				list = baseDataService.getEntityList("FS_ZT_SERVICE", new QueryFilter());
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			for (RowBase rowBase : list) {
				
				// Each row with both fields set overwrites the pair. The loop stops at the first
				// row whose values are non-empty and not the text "null"; otherwise the last
				// non-null pair remains.
				if((rowBase.getByFieldName("S_MAXEXTENT")!=null) && (rowBase.getByFieldName("S_WKID")!=null)){
					maxExtent =  rowBase.getByFieldName("S_MAXEXTENT").toString();
					wkid = rowBase.getByFieldName("S_WKID").toString();
				};
				if(maxExtent !=null && !maxExtent.equals("") && !maxExtent.equals("null")&& wkid != null && !wkid.equals("")&& !wkid.equals("null")){
					break;
				};
				
			}	
		}
		
		// Expects "xmin,ymin,xmax,ymax"; for "0,0,10,5" the ring runs (0,0),(0,5),(10,5),(10,0)
		// and back to (0,0), which closes the rectangle.
		String[] extent = maxExtent.split(",");
		String geometry =  "{rings:[[["+extent[0]+","+extent[1]+"],"
							+"["+extent[0]+","+extent[3]+"],"
							+"["+extent[2]+","+extent[3]+"],"
							+"["+extent[2]+","+extent[1]+"],"
							+"["+extent[0]+","+extent[1]+"]"
							+"]]";
		String geometryStr = geometry + ",spatialReference:{wkid : "+wkid+"}}" ;
		// Parsing and re-serialising turns the unquoted keys into standard JSON before it is
		// wrapped as a one-element geometries array.
		JSONObject geometryObj =  JSON.parseObject(geometryStr);
        String maxGeometries =  "{geometryType:esriGeometryPolygon,geometries:["+geometryObj.toString()+"]}";
        
		return maxGeometries;
        
	}

	/**
	 * Posts the extent as "geometries" and the union as "geometry" to the service's /difference
	 * operation. It returns the response's "geometries" list, or null when no response map was
	 * parsed.
	 */
	public ArrayList difference(String  maxGeometries,String geometry) {
				
		HttpClient client = new DefaultHttpClient(); 
		String geometryServiceUrl = Config.getGeometryServiceUrl();
		HttpPost request = new HttpPost(geometryServiceUrl + "/difference");
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
        params.add(new BasicNameValuePair("f", "json")); 

		params.add(new BasicNameValuePair("geometries", maxGeometries)); 
        params.add(new BasicNameValuePair("geometry", geometry));
        params.add(new BasicNameValuePair("sr", wkid)); 

        ObjectMapper objMapper = new ObjectMapper();
        Map resultMap = null;
        //创建返回对象集合
        ArrayList geometryMap = new ArrayList();
        
        try { 
            HttpEntity entity = new UrlEncodedFormEntity(params,"utf-8"); 
            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            resultMap = objMapper.readValue(response.getEntity().getContent(), Map.class);
            // The geometries are read only on HTTP 200; any other status with a parsed body
            // returns the empty list created above.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            	geometryMap = (ArrayList)resultMap.get("geometries");
            }
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A new client is created per call, so its connection manager is shut down every time.
            client.getConnectionManager().shutdown();
        }

        if(resultMap == null || resultMap.size() == 0){
        	return null;
        }else{
        	 return geometryMap;
        } 
   }
	
	// 将面几何的rings转换为WKT格式的POLYGON
	public String ConvertGeoToWkt(Map geometry){
		// Each ring becomes a parenthesised point list; rings [[[0,0],[0,5],[10,5],[0,0]]] give
		// "POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,0.0 0.0))", since the coordinates pass through
		// double.
		ArrayList rings = (ArrayList)geometry.get("rings");
		String wktPolygon = "POLYGON(";
		
		for (int i=0; i<rings.size(); i++) {
			ArrayList pointList = (ArrayList)rings.get(i);
			
			wktPolygon+="(";
			for (int j=0; j<pointList.size();j++) {
				ArrayList point = (ArrayList)pointList.get(j);
				double x = Double.parseDouble(point.get(0).toString());
				double y = Double.parseDouble(point.get(1).toString());
				wktPolygon += x +" "+ y +",";
			}
			// Removes the comma after the last point of the ring.
			wktPolygon = wktPolygon.substring(0,wktPolygon.length()-1);
			wktPolygon+="),";
		}
		// Removes the comma after the last ring.
		wktPolygon = wktPolygon.substring(0,wktPolygon.length()-1);
		wktPolygon+=")";
		
		return wktPolygon;
	}
	
	/**
	 * Posts the collection to the service's /Union operation and wraps the single result under
	 * "geometry" (singular), the form difference sends as its "geometry" parameter.
	 */
	public String union(String geometries) {
		if(geometries.equals("")){
			return "";
		}
		HttpClient client = new DefaultHttpClient(); 
		String geometryServiceUrl = Config.getGeometryServiceUrl();
		HttpPost request = new HttpPost(geometryServiceUrl + "/Union");
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
        params.add(new BasicNameValuePair("f", "json")); 
        params.add(new BasicNameValuePair("geometries", geometries)); 
        params.add(new BasicNameValuePair("sr", wkid)); 

        ObjectMapper objMapper = new ObjectMapper();
        Map resultMap = null;
        String geometry = "";
        try { 
            HttpEntity entity = new UrlEncodedFormEntity(params,"utf-8"); 
            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            resultMap = objMapper.readValue(response.getEntity().getContent(), Map.class);
  
            // On a non-200 status with a parsed body, the method returns "", which calculateScope
            // treats as no result.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            	geometry = "{geometryType:esriGeometryPolygon,geometry:"+JSON.toJSONString(resultMap.get("geometry"))+"}";
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        if(resultMap == null || resultMap.size() == 0){
        	return null;
        }else{
        	 return geometry;
        } 
       
   }
	
	public String postGeometry (String wktPolygon) {
		String shpName = "";
		try {
			// If encoding fails, the WKT is sent unencoded.
			wktPolygon = URLEncoder.encode(wktPolygon,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			// The encoded WKT is appended to the path, so its length grows with the number of
			// polygon points.
			String geturl = "/ws/RestService/transShape/"+wktPolygon;
			HttpURLConnection conn = ConnectionUtil.getConnection(geturl, "POST");
			conn.connect();
			conn.usingProxy();
			InputStream inputStream = conn.getInputStream();
			shpName = ConnectionUtil.getResponseFromInputStreamBytes(inputStream);
			return shpName;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
