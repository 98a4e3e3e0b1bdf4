/*
 * Tests GeometryService and ShapeService scope calculation, the scope client over a JAX-RS
 * endpoint, and shapefile output. calculateScope answers with two parts joined by "JSONWKT": a
 * JSON-encoded string holding rings, and URL-encoded WKT. The wkt helper decodes the second part
 * for area and containment checks.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.dradavo.core.Config;
import com.dradavo.gis.service.GeometryService;
import com.dradavo.gis.service.ScopeClient;
import com.dradavo.gis.service.ShapeService;
import com.dradavo.joint.resouces.model.ScopeDataModel;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The scope a user may see: the maximum extent less the union of the zones' extents.
 */
public class ScopeGeometryTest extends GisTestBase {

    @Autowired
    GeometryService geometryService;

    @Autowired
    ShapeService shapeService;

    private static Geometry wkt(String encoded) throws Exception {
        // The WKT part comes URL-encoded, so it is decoded as UTF-8 before parsing.
        return new WKTReader().read(URLDecoder.decode(encoded, "UTF-8"));
    }

    @Test
    public void scopeIsTheMaximumExtentLessTheZones() throws Exception {
        String[] answer = geometryService.calculateScope("360201,360202").split("JSONWKT");
        // The first part is a JSON string whose content uses '=' where JSON needs ':'. It is
        // unwrapped, the signs are replaced, and the result is parsed again.
        assertTrue(answer[0], JSON.parseObject(JSON.parseObject(answer[0], String.class).replace("=", ":")).containsKey("rings"));
        Geometry scope = wkt(answer[1]);
        // Worked area: the 4 x 4 extent from the settings is 16, and removing two disjoint 1 x 1
        // zones leaves 16 - 2 = 14.
        assertEquals("the 4 x 4 settings extent less two 1 x 1 zones", 14.0, scope.getArea(), 1e-9);
        assertTrue(scope.covers(new WKTReader().read("POINT (115.5 27.5)")));
        // The point 116.5 28.5 lies inside a removed zone, so the scope must not contain it.
        assertTrue(!scope.contains(new WKTReader().read("POINT (116.5 28.5)")));

        assertEquals(14.0, wkt(shapeService.calculateScope("360201,360202")).getArea(), 1e-9);
    }

    @Test
    public void withoutSettingsTheMaximumExtentComesFromTheServices() throws Exception {
        // Empty map.maxExtent and map.wkid properties are expected to make Config.getMaxExtent()
        // null, which sends the scope calculation to the services' own extent: 2 x 2 = 4, less one
        // zone = 3.
        System.setProperty("map.maxExtent", "");
        System.setProperty("map.wkid", "");
        try {
            assertEquals(Config.getMaxExtent(), null);
            assertEquals("the 2 x 2 service extent less one zone", 3.0,
                    wkt(shapeService.calculateScope("360201")).getArea(), 1e-9);
        } finally {
            // The properties are cleared in finally so the remaining tests see the configured 4 x
            // 4 extent again.
            System.clearProperty("map.maxExtent");
            System.clearProperty("map.wkid");
        }
    }

    @Test
    public void scopeClientCallsTheWebService() throws Exception {
        // Publishes the autowired geometryService as a CXF JAX-RS endpoint on a local port so that
        // ScopeClient reaches it over HTTP. The server is destroyed in finally to free the port.
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress("http://127.0.0.1:18080/app/ws/GeometryService");
        factory.setServiceBean(geometryService);
        Server server = factory.create();
        try {
            ScopeDataModel zone = new ScopeDataModel();
            zone.setCode("360203");
            String answer = new ScopeClient().getGeometryStr("http://127.0.0.1:18080/app", Collections.singletonList(zone));
            assertEquals(14.0, wkt(answer.split("JSONWKT")[1]).getArea(), 1e-9);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void postGeometryWritesAShapefile() throws Exception {
        String name = shapeService.postGeometry("POLYGON ((116 28, 118 28, 118 30, 116 30, 116 28))");
        Path dir = Paths.get(Config.get("stub.shape.dir"));
        assertTrue(Files.exists(dir.resolve(name + ".shx")) && Files.exists(dir.resolve(name + ".dbf")));
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(dir.resolve(name + ".shp")));
        // Shapefile header: the file code 9994 is big-endian at offset 0. The fields from offset
        // 32 on are little-endian, hence the byte-order switch before reading them.
        assertEquals(9994, shp.getInt(0));
        shp.order(ByteOrder.LITTLE_ENDIAN);
        // Offset 32 holds shape type 5, polygon. The bounding box starts at 36 as xmin, ymin,
        // xmax, ymax in doubles, so 60 = 36 + 3 * 8 holds ymax, 30.
        assertEquals("polygon", 5, shp.getInt(32));
        assertEquals(116.0, shp.getDouble(36), 0);
        assertEquals(30.0, shp.getDouble(60), 0);
        // Offset 148 is the 100-byte file header, plus the 8-byte record header, plus shape type
        // 4, bounding box 32 and part count 4. It holds the point count: 4 corners plus the
        // closing point make 5.
        assertEquals("five points", 5, shp.getInt(100 + 8 + 40));
    }
}
