/*
 * Computes map geometry for administrative regions. getExtentList pairs dictionary rows with
 * shapefile features by region code to build extent rows. calculateScope, exposed as a JAX-RS
 * POST, loads the stored extents for the given region codes and merges them through a remote
 * geometry service's union operation. It then subtracts the merged shape from the maximum extent
 * through the service's difference operation and returns the remainder both as JSON and as
 * URL-encoded WKT. getMaxExtent sets the static wkid that union and difference send as the spatial
 * reference, so it must run before them.
 */
package com.dradavo.gis.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.Config;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.service.BaseService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;

@Service("geometryService")
public class GeometryService {
    Logger logger = Logger.getLogger(getClass());

    @Resource(name = "baseService")
    private BaseService baseDataService;

    /**
     * Written by getMaxExtent and read by union and difference. Because it is static, all
     * instances and concurrent requests share the last value written.
     */
    public static String wkid;

    public GeometryService() {
    }

    /**
     * 将tzq表数据与shp编码对应，算出各级编码相对应的范围 并存入表中供最大范围计算使用
     *
     * @param zdDataList 　字典表
     * @param extentDataList　shp数据
     * @return
     */
    public List<RowBase> getExtentList(List<RowBase> zdDataList, List<RowBase> extentDataList) {
        List<RowBase> list = new ArrayList<RowBase>();
        for (RowBase zdRow : zdDataList) {
            RowBase row = new RowBase();
            String zqCode_zd = zdRow.getByFieldName("C_ZQCODE").toString();
            for (RowBase extentRow : extentDataList) {
                Feature feature = (Feature) extentRow;
                Map attributes = (Map) feature.getAttributes();

                // Builds a JSON-like string from the geometry's text form: "rings=" becomes
                // "rings:", the final character (the closing brace) is dropped, and a
                // spatialReference entry with the feature's wkid and the closing braces is
                // appended.
                String geometry = feature.getGeometry().toString().replace("rings=", "rings:");
                String wkid = feature.getWkid().toString();
                String geometryStr = geometry.substring(0, geometry.length() - 1) + ",spatialReference : {wkid : " + wkid + "}}".replaceAll("=", ":");


                String zqCode_sv = attributes.get("CODE").toString();

                if (zqCode_sv.equals(zqCode_zd)) {
                    int I_ZQID = Integer.parseInt(zdRow.getByFieldName("L_ID").toString());
                    int I_PARID = Integer.parseInt(zdRow.getByFieldName("L_PARID").toString());
                    String I_ZQCODE = zqCode_sv;
                    String I_ZQNAME = zdRow.getByFieldName("C_ZQNAME").toString();
                    String C_EXTENT = geometryStr;
                    int I_VERSION = 1;
                    int I_LEVEL = Integer.parseInt(zdRow.getByFieldName("L_JB").toString());
                    row.setValue("I_ZQID", I_ZQID);
                    row.setValue("I_PARID", I_PARID);
                    row.setValue("I_ZQCODE", I_ZQCODE);
                    row.setValue("I_ZQNAME", I_ZQNAME);
                    row.setValue("C_EXTENT", C_EXTENT);
                    row.setValue("I_VERSION", I_VERSION);
                    row.setValue("I_LEVEL", I_LEVEL);
                    list.add(row);
                }
            }
        }
        return list;
    }

    /**
     * 根据其他范围和最大范围算出新的范围（开放到[范围到最大范围]的区域）
     *
     * @param scopeIds
     * @return
     */
    @POST
    @Path("/calculateScope/{scopeIds}")
    public String calculateScope(@PathParam("scopeIds") String scopeIds) {
        // An empty scopeIds still splits into one empty code, so the query runs with IN ('')
        // instead of returning early.
        String[] scopes = scopeIds.split(",");
        String geometries = getGeometryByScopeIds(scopes);

        // Must come before union and difference, because it sets the wkid they send.
        String maxGeometries = getMaxExtent();

        // union returns null when the service reply could not be read and an empty string on a
        // non-200 status; both end the call here.
        String geometry = union(geometries);

        if (geometry == null || geometry.equals("")) return "";

        ArrayList geometryMap = difference(maxGeometries, geometry);
        if (geometryMap == null || geometryMap.isEmpty()) return "";

        String geoString = geometryMap.get(0).toString();
        // The difference result holds maps parsed by Jackson, whose toString puts "=" between key
        // and value. Only "rings=" is rewritten, and toJSONString then quotes the whole text as
        // one JSON string literal.
        geoString = geoString.replaceAll("rings=", "rings:");
        geoString = JSON.toJSONString(geoString);

        Map geoMap = (HashMap) geometryMap.get(0);

        String wktPolygon = ConvertGeoToWkt(geoMap);

        try {
            wktPolygon = URLEncoder.encode(wktPolygon, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return geoString + "JSONWKT" + wktPolygon;
    }

    /**
     * Expects "rings" to hold a list of rings, each a list of [x, y] points. The trailing comma is
     * cut after each ring's last point and after the last ring. Values pass through double, so one
     * ring [[0,0],[1,0],[0,1],[0,0]] gives "POLYGON((0.0 0.0,1.0 0.0,0.0 1.0,0.0 0.0))".
     */
    public String ConvertGeoToWkt(Map geometry) {
        ArrayList rings = (ArrayList) geometry.get("rings");

        String wktPolygon = "POLYGON(";

        for (int i = 0; i < rings.size(); i++) {

            ArrayList pointList = (ArrayList) rings.get(i);
            wktPolygon = wktPolygon + "(";
            for (int j = 0; j < pointList.size(); j++) {
                ArrayList point = (ArrayList) pointList.get(j);
                double x = Double.parseDouble(point.get(0).toString());
                double y = Double.parseDouble(point.get(1).toString());

                wktPolygon = wktPolygon + x + " " + y + ",";
            }
            wktPolygon = wktPolygon.substring(0, wktPolygon.length() - 1);
            wktPolygon = wktPolygon + "),";
        }

        wktPolygon = wktPolygon.substring(0, wktPolygon.length() - 1);
        wktPolygon = wktPolygon + ")";

        return wktPolygon;
    }

    /**
     * 根据范围Ids获取范围数据
     *
     * @param scopeCodes 区划编码
     * @return String
     */
    public String getGeometryByScopeIds(String[] scopeCodes) {
        if (scopeCodes.length == 0) {
            return "";
        }
        String whereStr = " I_ZQCODE IN (";

        for (String code : scopeCodes) {
            // 转义单引号，防止SQL注入
            whereStr += "'" + code.replace("'", "''") + "',";
        }

        whereStr = whereStr.substring(0, whereStr.length() - 1);
        whereStr += ")";

        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString(whereStr);

        List<RowBase> list = new ArrayList<RowBase>();
        try {
            list = baseDataService.getEntityList("FS_GIS_ZQEXTENT", queryFilter);
        } catch (ServiceException e) {
            throw new IllegalStateException(e);
        }

        List<JSONObject> geometryList = new ArrayList<JSONObject>();

        for (RowBase rowBase : list) {
            String geometryStr = rowBase.getByFieldName("C_EXTENT").toString();
            JSONObject geometryObj = JSON.parseObject(geometryStr);
            geometryList.add(geometryObj);
        }

        String geometry1 = "{geometryType:esriGeometryPolygon,geometries:" + JSON.toJSONString(geometryList) + "}";
        return geometry1;
    }

    /**
     * 获取最大范围
     *
     * @return String
     */
    public String getMaxExtent() {
        // The configured values are used when both exist; otherwise the FS_ZT_SERVICE rows are
        // scanned.
        String maxExtent = Config.getMaxExtent();
        wkid = Config.getWkid();
        if (maxExtent == null || wkid == null) {
            List<RowBase> list = new ArrayList<RowBase>();
            try {
                list = baseDataService.getEntityList("FS_ZT_SERVICE", new QueryFilter());
            } catch (ServiceException e) {
                e.printStackTrace();
            }

            // The loop stops at the first row whose values are both present and neither empty nor
            // "null". A row whose values are present but blank is overwritten by later rows.
            for (RowBase rowBase : list) {
                if (rowBase.getByFieldName("S_MAXEXTENT") != null && rowBase.getByFieldName("S_WKID") != null) {
                    maxExtent = rowBase.getByFieldName("S_MAXEXTENT").toString();
                    wkid = rowBase.getByFieldName("S_WKID").toString();
                }
                if (maxExtent != null && !maxExtent.equals("") && !maxExtent.equals("null")
                        && wkid != null && !wkid.equals("") && !wkid.equals("null")) {
                    break;
                }
            }
        }

        // maxExtent is read as xmin,ymin,xmax,ymax. For example, "0,0,10,5" gives the closed
        // clockwise ring [[0,0],[0,5],[10,5],[10,0],[0,0]], with the first point repeated at the
        // end.
        String[] extent = maxExtent.split(",");

        String geometry =
                "{rings:[[["
                        + extent[0] + "," + extent[1] + "],"
                        + "[" + extent[0] + "," + extent[3] + "],"
                        + "[" + extent[2] + "," + extent[3] + "],"
                        + "[" + extent[2] + "," + extent[1] + "],"
                        + "[" + extent[0] + "," + extent[1] + "]"
                        + "]]";
        String geometryStr = geometry + ",spatialReference:{wkid : " + wkid + "}}";

        JSONObject geometryObj = JSON.parseObject(geometryStr);

        String maxGeometries = "{geometryType:esriGeometryPolygon,geometries:[" + geometryObj.toString() + "]}";
        return maxGeometries;
    }

    /**
     * Posts the max extent and the merged geometry to the service's /difference endpoint as form
     * fields f, geometries, geometry and sr. The body is parsed whatever the status. Returns null
     * if nothing could be parsed or the reply is an empty object, an empty list on a non-200
     * status, and the reply's "geometries" list otherwise.
     */
    public ArrayList difference(String maxGeometries, String geometry) {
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
        ArrayList geometryMap = new ArrayList();
        HttpResponse response = null;
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
            request.setEntity(entity);
            response = client.execute(request);
            resultMap = objMapper.readValue(response.getEntity().getContent(), Map.class);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                geometryMap = (ArrayList) resultMap.get("geometries");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each call builds its own client and shuts down its connection manager here, even
            // after an exception.
            client.getConnectionManager().shutdown();
        }
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        return geometryMap;
    }

    /**
     * Posts all region geometries to the service's /Union endpoint and wraps the returned
     * "geometry" as {geometryType:esriGeometryPolygon,geometry:...}. Returns "" for empty input or
     * a non-200 status, and null when the reply could not be read or is empty.
     */
    public String union(String geometries) {
        if (geometries.equals("")) return "";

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
        HttpResponse response = null;
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
            request.setEntity(entity);
            response = client.execute(request);
            resultMap = objMapper.readValue(response.getEntity().getContent(), Map.class);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                geometry = "{geometryType:esriGeometryPolygon,geometry:" + JSON.toJSONString(resultMap.get("geometry")) + "}";
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        return geometry;

    }
}
