/*
 * Tests ServiceCapability's service listings and descriptions, and the share/service classes that
 * turn a map service's answer into configuration JSON, using answers from the local map server.
 * Each configuration class has a main that prints its JSON for an address. run and printed capture
 * System.out while a main runs and parse what was printed, so every main is checked through its
 * printed output. The last test builds the classes directly from a fetched answer and reads their
 * map configurations, including the centre derived from an extent.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;
import com.dradavo.gis.query.ServiceCapability;
import com.dradavo.gis.share.service.ArcGISDynamicMapService;
import com.dradavo.gis.share.service.ArcGISTiledMapService;
import com.dradavo.gis.share.service.ArcGISWMSService;
import com.dradavo.gis.share.service.MZTileService;
import com.dradavo.gis.share.service.OpenLayersWMSService;
import com.dradavo.gis.share.service.OpenLayersWMSService_bak;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * ServiceCapability and the share/service configuration records, from the stand-in's answers.
 */
public class ServiceDescriptionTest extends GisTestBase {

    /**
     * Base addresses of the ArcGIS REST, Mapzone and GeoServer WMS endpoints on the local server.
     */
    static final String ARCGIS = "http://127.0.0.1:8091/arcgis/rest/services";
    static final String MAPZONE = "http://127.0.0.1:8091/mapzone";
    static final String GEOSERVER_WMS = "http://127.0.0.1:8091/geoserver/wms";

    /**
     * An instance field, so JUnit's new instance per test method gives each test its own
     * ServiceCapability.
     */
    ServiceCapability capability = new ServiceCapability();

    @Test
    public void arcgisServicesAndTheirDescriptions() {
        // The listing holds 3 services in order, the third being the image service.
        JSONArray services = JSON.parseArray(capability.getArcgisServices(ARCGIS));
        assertEquals(3, services.size());
        assertEquals("ImageServer", services.getJSONObject(2).getString("type"));

        JSONObject tiled = JSON.parseObject(capability.getArcgisCapability(ARCGIS, "Basemap", "MapServer"));
        assertEquals("ESRI_TILE", tiled.getString("type"));
        // The tiled Basemap is described by its tile origin as "x,y" and its 6 display levels.
        assertEquals("116.0,30.0", tiled.getString("origin"));
        assertEquals(6, tiled.getJSONArray("displayLevels").size());
        JSONObject dynamic = JSON.parseObject(capability.getArcgisCapability(ARCGIS, "Demo", "MapServer"));
        assertEquals("ESRI_DYNAMIC_SERVICE", dynamic.getString("type"));
        assertEquals("[0,1]", dynamic.getString("layerIds"));
        // The dynamic Demo service lists its layer ids and an extent as "xmin,ymin,xmax,ymax".
        assertEquals("116.0,28.0,118.0,30.0", dynamic.getString("extent"));
        JSONObject image = JSON.parseObject(capability.getArcgisCapability(ARCGIS, "Imagery", "ImageServer"));
        assertEquals("ESRI_IMAGE", image.getString("type"));
        assertEquals("Imagery", image.getString("layerName"));
    }

    @Test
    public void mapzoneServicesAndTheirDescriptions() {
        JSONArray services = JSON.parseArray(capability.getMapzoneServices(MAPZONE));
        assertEquals("DemoMap", services.getJSONObject(0).getString("name"));
        assertEquals("TileService", services.getJSONObject(1).getString("type"));

        JSONObject dynamic = JSON.parseObject(capability.getMapzoneCapability(MAPZONE, "DemoMap", "DynamicService"));
        assertEquals("MZ_DYNAMIC_SERVICE", dynamic.getString("type"));
        // The Mapzone description gives wkid as a string, and a tile service is typed MZ_IMAGE
        // with its extent and a maxLevel of 5.
        assertEquals("4326", dynamic.getString("wkid"));
        JSONObject tile = JSON.parseObject(capability.getMapzoneCapability(MAPZONE, "DemoTile", "TileService"));
        assertEquals("MZ_IMAGE", tile.getString("type"));
        assertEquals("116.0,28.0,118.0,30.0", tile.getString("extent"));
        assertEquals(5, tile.getIntValue("maxLevel"));
    }

    /** what a main prints for its arguments */
    private static JSONObject printed(Runnable main) {
        // System.out is swapped for a buffer and restored in finally even when the main throws.
        // The whole output is then parsed as a single JSON object, so a main that prints anything
        // else fails the parse. The buffer is decoded with the platform charset.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return JSON.parseObject(buffer.toString());
    }

    /**
     * Matches the signature of a static main that throws Exception, so a method reference such as
     * ArcGISDynamicMapService::main fits. Runnable cannot throw checked exceptions.
     */
    private interface Main {
        void main(String[] args) throws Exception;
    }

    private static JSONObject run(Main main, String... args) {
        return printed(() -> {
            try {
                main.main(args);
            } catch (Exception e) {
                // Checked exceptions from a main are rethrown unchecked so that they surface as a
                // test error.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void eachMainPrintsTheConfigurationOfTheGivenAddress() {
        JSONObject dynamic = run(ArcGISDynamicMapService::main, ARCGIS + "/Demo/MapServer");
        assertEquals("Demo", dynamic.getString("S_NAME"));
        JSONObject tiled = run(ArcGISTiledMapService::main, ARCGIS + "/Basemap/MapServer");
        assertEquals("116.0,28.0,118.0,30.0", tiled.getString("S_MAXEXTENT"));
        // The WMS name is expected to be the service name taken from the address path, Demo, with
        // the type OGC_WMS.
        JSONObject wms = run(ArcGISWMSService::main, "http://127.0.0.1:8091/arcgis/services/Demo/MapServer/WMSServer");
        assertEquals("OGC_WMS", wms.getString("S_TYPE"));
        assertEquals("the service's name", "Demo", wms.getString("S_NAME"));
        JSONObject imageWms = run(ArcGISWMSService::main, "http://127.0.0.1:8091/arcgis/services/Imagery/ImageServer/WMSServer");
        assertTrue(imageWms.toJSONString(), imageWms.toJSONString().contains("Imagery"));
        JSONObject tile = run(MZTileService::main, MAPZONE + "/map_tile_server?tile_name=DemoTile");
        assertEquals("DemoTile", tile.getString("S_NAME"));
        // OpenLayersWMSService takes the layer and the CRS as extra arguments, while the _bak
        // variant takes only the WMS address and lists the server's layers, which include
        // GS_ZONES.
        JSONObject openLayers = run(OpenLayersWMSService::main, GEOSERVER_WMS, "GS_PARCELS", "EPSG:4326");
        assertTrue(openLayers.getString("S_PARAMS"), openLayers.getString("S_PARAMS").contains("GS_PARCELS"));
        JSONObject openLayersBak = run(OpenLayersWMSService_bak::main, GEOSERVER_WMS);
        assertTrue(openLayersBak.toJSONString(), openLayersBak.toJSONString().contains("GS_ZONES"));

        // a WMS 1.1 style answer: an unnamed group layer, no CRS element, a BoundingBox with SRS
        String capabilities = "<WMT_MS_Capabilities><Capability><Request><GetMap><Format>image/png</Format></GetMap></Request>"
                + "<Layer><Layer><Title>group</Title></Layer><Layer><Name>B</Name><SRS>EPSG:4326</SRS>"
                + "<BoundingBox SRS=\"EPSG:4326\" minx=\"116\" miny=\"28\" maxx=\"118\" maxy=\"30\"/></Layer></Layer>"
                + "</Capability></WMT_MS_Capabilities>";
        // Built directly from a literal WMS 1.1 capabilities document wrapped in HttpRespons, so
        // no request is sent. The unnamed group layer is expected to be skipped and the named
        // layer B to appear in S_PARAMS.
        String olderWms = new OpenLayersWMSService_bak(new HttpRespons(capabilities, "/wms"), GEOSERVER_WMS).getConfig();
        assertTrue(olderWms, JSON.parseObject(olderWms).getString("S_PARAMS").contains("layers :'B',"));
    }

    @Test
    public void mapConfigurationsCenterOnTheExtent() throws Exception {
        HttpRequest http = new HttpRequest();
        String demo = ARCGIS + "/Demo/MapServer";
        // The test calls getConfig before reading getMapConfig. The centre is the midpoint of the
        // extent 116..118 by 28..30, giving 117 and 29.
        ArcGISDynamicMapService dynamicService = new ArcGISDynamicMapService(http.sendGet(demo + "?f=pjson"), demo);
        dynamicService.getConfig();
        JSONObject dynamic = JSON.parseObject((String) dynamicService.getMapConfig());
        assertEquals(117.0, dynamic.getDoubleValue("centerX"), 1e-9);
        assertEquals(29.0, dynamic.getDoubleValue("centerY"), 1e-9);

        String basemap = ARCGIS + "/Basemap/MapServer";
        ArcGISTiledMapService tiledService = new ArcGISTiledMapService(http.sendGet(basemap + "?f=pjson"), basemap);
        tiledService.getConfig();
        assertEquals(4326, JSON.parseObject((String) tiledService.getMapConfig()).getIntValue("wkid"));

        String tileAddress = MAPZONE + "/map_tile_server?tile_name=DemoTile";
        MZTileService tile = new MZTileService(http.sendGet(tileAddress), tileAddress);
        // The 3D configuration is expected to mention the tile name, and the map centre is taken
        // from the same 28..30 extent.
        assertTrue(tile.get3DConfig().contains("DemoTile"));
        assertEquals(29.0, JSON.parseObject((String) tile.getMapConfig()).getDoubleValue("centerY"), 1e-9);

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("LAYERS", "GS_PARCELS");
        request.setParameter("CRS", "EPSG:4326");
        // OpenLayersWMSService reads LAYERS and CRS from the request. The full extent reported is
        // the one expected for GS_PARCELS from the capabilities answer.
        OpenLayersWMSService wms = new OpenLayersWMSService(http.sendGet(GEOSERVER_WMS + "?request=GetCapabilities&service=WMS"),
                GEOSERVER_WMS, request);
        JSONObject wmsMap = JSON.parseObject((String) wms.getMapConfig());
        assertEquals("116.2,28.2,117.4,28.7", wmsMap.getString("fullExtent"));
    }
}
