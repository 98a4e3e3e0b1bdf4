/*
 * Runs the buffer, overlay, cut and boundary-merge operations of the injected SpatialAnylize bean
 * on small polygons, parses each returned WKT with JTS, and checks its planar area against a value
 * worked out by hand.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;

import com.dradavo.gis.analyze.GeoResult;
import com.dradavo.gis.analyze.SpatialAnylize;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SpatialAnylizeImpl through the geometry binding and its native stand-in.
 */
public class SpatialAnalysisTest extends GisTestBase {

    /**
     * These 4 by 4 squares overlap in a 2 by 2 square, so the union is 16 + 16 - 4 = 28, the
     * difference is 16 - 4 = 12 and the intersection is 4.
     */
    static final String SQUARE = "POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))";
    static final String SHIFTED = "POLYGON ((2 2, 6 2, 6 6, 2 6, 2 2))";

    @Autowired
    SpatialAnylize spatialAnylize;

    private static double area(String wkt) throws Exception {
        return new WKTReader().read(wkt).getArea();
    }

    @Test
    public void overlayOperations() throws Exception {
        // A disc of radius 1 drawn as a polygon only comes close to π, which is why this check has
        // a looser tolerance.
        assertEquals(Math.PI, area(spatialAnylize.buffer("POINT (1 1)", 4326, 1)), 0.05);
        assertEquals(28.0, area(spatialAnylize.union(SQUARE, SHIFTED, 4326, 0)), 1e-9);
        assertEquals(12.0, area(spatialAnylize.difference(SQUARE, SHIFTED, 4326, 0)), 1e-9);
        List<String> intersection = spatialAnylize.intersect(SQUARE, SHIFTED, 4326, 0);
        assertEquals(1, intersection.size());
        assertEquals(4.0, area(intersection.get(0)), 1e-9);
        assertEquals(0, spatialAnylize.intersect(SQUARE, "POLYGON ((10 10, 11 10, 11 11, 10 10))", 4326, 0).size());
    }

    @Test
    public void cutAPolygonByALine() throws Exception {
        // The line x = 1 splits the square into a 1 by 4 piece (area 4) and a 3 by 4 piece (area
        // 12), and sorting the areas removes any dependence on piece order.
        List<String> pieces = spatialAnylize.cut(SQUARE, "MULTILINESTRING ((1 -1, 1 5))", 4326, 0);
        assertEquals(2, pieces.size());
        double[] areas = {area(pieces.get(0)), area(pieces.get(1))};
        Arrays.sort(areas);
        assertEquals(4.0, areas[0], 1e-9);
        assertEquals(12.0, areas[1], 1e-9);
    }

    @Test
    public void modifyBoundaryMergesThePolygonsTheLineMeets() throws Exception {
        GeoResult result = spatialAnylize.modifyBoundary("MULTILINESTRING ((1 1, 3 1))",
                Arrays.asList("POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))", "POLYGON ((2 0, 4 0, 4 2, 2 2, 2 0))",
                        "POLYGON ((10 10, 11 10, 11 11, 10 11, 10 10))"),
                Arrays.asList(11, 12, 13), 4326);
        // The line meets only polygons 11 and 12, so their merged pair (4 + 4 = 8) comes first and
        // the untouched square 13 (area 1) comes second.
        assertEquals(Arrays.asList(11, 12), result.getIdList());
        assertEquals(2, result.getGeoList().size());
        assertEquals(8.0, area(result.getGeoList().get(0)), 1e-9);
        assertEquals(1.0, area(result.getGeoList().get(1)), 1e-9);
    }
}
