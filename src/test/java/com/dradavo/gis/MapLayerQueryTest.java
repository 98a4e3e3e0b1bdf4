/*
 * Tests map-layer queries made through QueryController.query and the services behind it, against
 * the local map server that GisTestBase starts. The query helper builds the request's "data" JSON
 * from a table name, raw query-parameter JSON and a page, with captions and result and popup
 * templates. Responses are checked for paging counts, results, rendered item text and popups for
 * the ArcGis, Mapzone and OpenLayers layer types. Further tests call WFSService paging with
 * captions, the geometry buffer operation and GeometryService zone extents directly.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.query.QueryController;
import com.dradavo.gis.service.GeometryService;
import com.dradavo.gis.service.WFSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /gis/query.do and WFSService against the map-server stand-in.
 */
public class MapLayerQueryTest extends GisTestBase {

    @Autowired
    QueryController queryController;

    @Autowired
    WFSService wfsService;

    @Autowired
    GeometryService geometryService;

    @Autowired
    BaseService baseService;

    /** the query.do answer for a table, its query parameters and a page */
    private JSONObject query(String tableName, String queryParam, int pageIndex, int pageSize) throws Exception {
        // serveRequest binds the request to RequestContextHolder for code that reads the current
        // request. GisTestBase resets that binding after each test.
        MockHttpServletRequest request = serveRequest();
        // tableName is quoted, but queryParam is spliced in unquoted, so callers pass a JSON
        // object as text. A comma-separated tableName queries several layers.
        request.setParameter("data", "{\"tableName\":\"" + tableName + "\",\"queryParam\":" + queryParam
                + ",\"pageInfo\":{\"pageIndex\":" + pageIndex + ",\"pageSize\":" + pageSize + "},\"isAddCaptionField\":true,"
                + "\"templateInfo\":{\"resultTemplate\":\"queryResult.ftl\",\"popTemplate\":\"queryPop.ftl\",\"templatePath\":\"template/\"}}");
        MockHttpServletResponse response = new MockHttpServletResponse();
        queryController.query(request, response);
        // The response body is used as the failure message, so an error page shows up in the test
        // report.
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return JSON.parseObject(response.getContentAsString());
    }

    @Test
    public void arcgisLayerQueryWithPagingAndCaptions() throws Exception {
        // Page 2 with a page size of 1 over the two rows where LANDUSE_TY is '1' returns only the
        // second match, P003, while rowCount still reports the full 2.
        JSONObject answer = query("PARCELS", "{\"GIS_TYPE\":\"ArcGis\",\"where\":\"LANDUSE_TY = '1'\"}", 2, 1);
        assertEquals(2, answer.getJSONObject("pageInfo").getIntValue("rowCount"));
        JSONArray results = answer.getJSONArray("results");
        assertEquals(1, results.size());
        assertEquals("P003", results.getJSONObject(0).getJSONObject("attributes").getString("PARCEL_NO"));
        assertTrue(answer.getString("items"), answer.getString("items").contains("共 2 条"));
        // For ArcGis a plain query places its popups under sPopMap. The other types use popMap,
        // and an ArcGis identify uses mPopMap. The popup is expected to show the caption 住宅用地 and
        // the label 宗地号.
        String popup = answer.getJSONObject("sPopMap").getString("pop0");
        assertTrue(popup, popup.contains("住宅用地") && popup.contains("宗地号"));

        // JSONObject.size counts keys, so a where that matches nothing is expected to yield an
        // empty object, not an object with an empty results list.
        assertEquals("a where that matches nothing", 0, query("PARCELS", "{\"GIS_TYPE\":\"ArcGis\",\"where\":\"OWNER = '无'\"}", 1, 10).size());
    }

    @Test
    public void mapzoneLayerIsPagedByTheServer() throws Exception {
        // Excluding code 360201 leaves 2 zones. Page 2 of size 1 holds one of them.
        JSONObject answer = query("MZ_ZONES", "{\"GIS_TYPE\":\"Mapzone\",\"where\":\"CODE <> '360201'\"}", 2, 1);
        assertEquals(2, answer.getJSONObject("pageInfo").getIntValue("rowCount"));
        assertEquals(1, answer.getJSONArray("results").size());
        assertTrue(answer.getJSONObject("popMap").getString("pop0").contains("浮梁县"));
    }

    @Test
    public void openLayersLayerShowsOnlyShownFields() throws Exception {
        JSONObject answer = query("GS_PARCELS", "{\"GIS_TYPE\":\"OpenLayers\",\"where\":\"PARCEL_NO = 'P002'\"}", 1, 10);
        String popup = answer.getJSONObject("popMap").getString("pop0");
        // The popup shows the parcel number but not the owner 李四, because only fields marked as
        // shown are rendered. Features are identified in the items text by a fid of the form
        // layer.number.
        assertTrue(popup, popup.contains("P002") && !popup.contains("李四"));
        assertTrue(answer.getString("items"), answer.getString("items").contains("fid: GS_PARCELS.2"));
    }

    @Test
    public void identifyOverSeveralLayers() throws Exception {
        // The geometry is a point given as {x,y} text inside a JSON string, and queryType IDENTIFY
        // searches every listed layer at that point.
        String point = "\"geometry\":\"{x:116.3,y:28.3}\",\"queryType\":\"IDENTIFY\"";
        JSONObject arcgis = query("ZONES,PARCELS", "{\"GIS_TYPE\":\"ArcGis\"," + point + "}", 1, 10);
        JSONArray results = arcgis.getJSONArray("results");
        // ArcGis answers one result per layer hit, each tagged with its tableName, so both ZONES
        // and PARCELS appear.
        assertEquals(2, results.size());
        List<String> tables = new ArrayList<String>();
        for (int i = 0; i < results.size(); i++) {
            tables.add(results.getJSONObject(i).getString("tableName"));
        }
        assertTrue(tables.toString(), tables.contains("ZONES") && tables.contains("PARCELS"));
        assertTrue(arcgis.getJSONObject("mPopMap").getString("pop0").contains("P001"));

        JSONObject mapzone = query("MZ_ZONES,MZ_PARCELS", "{\"GIS_TYPE\":\"Mapzone\"," + point + "}", 1, 10);
        assertEquals(2, mapzone.getJSONObject("pageInfo").getIntValue("rowCount"));
        assertTrue(mapzone.getJSONObject("popMap").getString("pop0").contains("昌江区"));
    }

    @Test
    public void wfsServiceGivesCaptionsUnderTheShortName() throws Exception {
        FeatureQueryFilter filter = new FeatureQueryFilter();
        // With the filter on OWNER = '张三', both the table and the entity list come back with
        // exactly one row.
        filter.getQueryParams().put("where", "OWNER = '张三'");
        assertEquals(1, wfsService.getDataTable("GS_PARCELS", filter).size());
        assertEquals(1, wfsService.getEntityList("GS_PARCELS", filter).size());

        filter = new FeatureQueryFilter();
        filter.setAddCaptionField(true);
        // An empty where selects all 3 parcels. A page size of 2 returns the first two features
        // while pageInfo is filled with a rowCount of 3.
        filter.getQueryParams().put("where", "");
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageSize(2);
        List<Object> page = wfsService.pageSelect("GS_PARCELS", filter, pageInfo);
        List<Feature> features = (List<Feature>) page.get(0);
        assertEquals(3, pageInfo.getRowCount());
        assertEquals(2, features.size());
        // With captions on, the description of LANDUSE_TY is held under LANDUSE_TY_DESC in each
        // feature's current values.
        assertEquals("住宅用地", features.get(0).getCurrentObjects().get("LANDUSE_TY_DESC"));
        assertEquals("商业用地", features.get(1).getCurrentObjects().get("LANDUSE_TY_DESC"));
        assertTrue(features.get(0).getFields().length == 3);
    }

    @Test
    public void geoBufferIsComputedByTheService() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("OPERATION", "Buffer");
        params.put("GEOMETRY", "POINT (116 28)");
        // A buffer of distance 1 around a point approximates a unit circle, so its area is checked
        // against π with a tolerance of 0.05 to allow for the polygon approximation.
        params.put("DISTANCE", 1);
        String buffer = queryController.calculateGeoBuffer("http://127.0.0.1:8091/mapzone/mapzone", params);
        assertEquals(Math.PI, new WKTReader().read(buffer).getArea(), 0.05);
        // Sent to an endpoint whose answer is not XML, the buffer call returns null instead of
        // throwing.
        assertNull("an answer that is not XML", queryController.calculateGeoBuffer("http://127.0.0.1:8091/arcgis/rest/services", params));
    }

    @Test
    public void zoneExtentsFromALayerQuery() throws Exception {
        FeatureQueryFilter filter = new FeatureQueryFilter();
        filter.getQueryParams().put("where", "CODE = '360202'");
        List<RowBase> zones = baseService.openTable("ZONES").getTable().getEntityList(filter);
        // The dictionary row supplies the zone code, ids, name and level that getExtentList pairs
        // with the layer row having the same code.
        RowBase dictionary = new RowBase();
        dictionary.setValue("C_ZQCODE", "360202");
        dictionary.setValue("L_ID", 2);
        dictionary.setValue("L_PARID", 1);
        dictionary.setValue("C_ZQNAME", "珠山区");
        dictionary.setValue("L_JB", 3);
        List<RowBase> dictionaryRows = new ArrayList<RowBase>();
        dictionaryRows.add(dictionary);

        List<RowBase> extents = geometryService.getExtentList(dictionaryRows, zones);
        assertEquals(1, extents.size());
        JSONObject extent = JSON.parseObject((String) extents.get(0).getByFieldName("C_EXTENT"));
        assertEquals(4326, extent.getJSONObject("spatialReference").getIntValue("wkid"));
        // The extent is a rectangle in ArcGIS JSON with wkid 4326. Its ring has 5 points: 4
        // corners plus the first corner repeated to close it.
        assertEquals(5, extent.getJSONArray("rings").getJSONArray(0).size());
        assertEquals("360202", extents.get(0).getByFieldName("I_ZQCODE"));
    }
}
