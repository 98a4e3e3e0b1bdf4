/*
 * Integration tests run against the Spring context and the inherited jdbc helper. Bookmark and
 * fly-route rows are saved and read back through BaseService, and a paged ad-hoc query is rendered
 * with templates. Function states and layer permissions are turned into display data, and two
 * images are merged into a JPEG. Each test seeds or builds its own input, so the tests do not rely
 * on running in a particular order.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.print.UnionImage;
import com.dradavo.gis.query.AdoQueryController;
import com.dradavo.gis.service.FunctionService;
import com.dradavo.gis.service.LayerService;
import com.dradavo.joint.resouces.model.FunctionDataModel;
import com.dradavo.joint.resouces.model.GisLayerDataModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bookmarks and fly routes, database query, layer and function configuration, image union.
 */
public class ConfigurationAndTablesTest extends GisTestBase {

    @Autowired
    BaseService baseService;

    @Autowired
    AdoQueryController adoQueryController;

    @Autowired
    FunctionService functionService;

    @Autowired
    LayerService layerService;

    @Test
    public void bookmarksAndFlyRoutesAreSystemTables() throws Exception {
        IMetadataTable bookmarks = baseService.openTable(BookMarkService.TABLE_NAME);
        BookMarkEntity bookmark = new BookMarkEntity();
        bookmark.setBOOK_NAME("景德镇");
        // A 4000-character extent checks that long text survives the round trip intact, which the
        // length assertion below confirms.
        char[] extent = new char[4000];
        Arrays.fill(extent, '1');
        bookmark.setS_EXTENT(new String(extent));
        bookmark.setSTATE("1");
        bookmarks.save(bookmark);

        QueryFilter filter = new QueryFilter();
        filter.setWhereString("S_BOOK_NAME = '景德镇'");
        // Taking the last matching row keeps the test valid when earlier runs left bookmarks with
        // the same name.
        List<RowBase> rows = bookmarks.getEntityList(filter);
        BookMarkEntity read = new BookMarkEntity();
        // The row's original values are copied into a fresh entity so that its typed getters can
        // read them.
        read.setOriginalObjects(rows.get(rows.size() - 1).getOriginalObjects());
        assertEquals("景德镇", read.getBOOK_NAME());
        assertEquals(4000, read.getS_EXTENT().length());
        assertEquals("1", read.getSTATE());
        // The test never sets OBJECTID, so a non-null value shows that the table generated it.
        assertTrue("OBJECTID is the auto key", read.getOriginalObjects().get("OBJECTID") != null);
        // Checks the column type in the database schema directly, bypassing the entity layer.
        assertEquals("TIMESTAMP", jdbc.queryForObject("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_NAME = 'FS_SYS_BOOKMARK' AND COLUMN_NAME = 'UPDATE_DATE'", String.class));

        IMetadataTable routes = baseService.openTable(FlyDataService.TABLE_NAME);
        FlyDataEntity route = new FlyDataEntity();
        route.setFLY_NAME("环城");
        route.setFLY_PARAMS("{\"speed\":10}");
        routes.save(route);
        // The filter object is reused, and only its where clause is replaced for the route lookup.
        filter.setWhereString("FLY_NAME = '环城'");
        FlyDataEntity readRoute = new FlyDataEntity();
        readRoute.setOriginalObjects(((RowBase) routes.getEntityList(filter).get(0)).getOriginalObjects());
        assertEquals("{\"speed\":10}", readRoute.getFLY_PARAMS());
    }

    /**
     * Builds the template settings passed to the query; only the template path differs between
     * calls.
     */
    private static Map<String, String> templates(String templatePath) {
        Map<String, String> templateInfo = new HashMap<String, String>();
        templateInfo.put("resultTemplate", "queryResult.ftl");
        templateInfo.put("popTemplate", "queryPop.ftl");
        templateInfo.put("templatePath", templatePath);
        return templateInfo;
    }

    @Test
    public void adoQueryRendersAPageOfATable() throws Exception {
        // The table is created if absent and then emptied, so exactly three rows exist and the
        // page and count assertions are fixed.
        jdbc.execute("CREATE TABLE IF NOT EXISTS ADO_ROAD (ID NUMBER(10), NAME VARCHAR2(50))");
        jdbc.update("DELETE FROM ADO_ROAD");
        jdbc.update("INSERT INTO ADO_ROAD VALUES (1, '昌江大道'), (2, '珠山路'), (3, '浮梁路')");
        PageInfo pageInfo = new PageInfo();
        // Page 2 with size 2 over three rows ordered by ID leaves only the third row, so one
        // result is expected and the total count stays 3.
        pageInfo.setPageIndex(2);
        pageInfo.setPageSize(2);
        QueryFilter filter = new QueryFilter();
        filter.setOrderByString("ID");

        Map map = adoQueryController.query("ADO_ROAD", filter, templates("template/"), pageInfo);
        List<RowBase> results = (List<RowBase>) map.get("results");
        assertEquals(1, results.size());
        assertEquals("浮梁路", results.get(0).getOriginalObjects().get("NAME"));
        assertEquals(3, ((PageInfo) map.get("pageInfo")).getRowCount());
        assertTrue((String) map.get("items"), ((String) map.get("items")).contains("共 3 条"));
        assertTrue(((String) ((Map) map.get("popMap")).get("pop0")).contains("浮梁路"));

        // A filter that matches nothing makes query return null rather than an empty map.
        filter.setWhereString("NAME = '无'");
        assertNull(adoQueryController.query("ADO_ROAD", filter, templates("template/"), pageInfo));
        // Clearing the where clause leaves the template path as the only difference in the refusal
        // case.
        filter.setWhereString(null);
        try {
            // A path that climbs out of the webapp must raise IOException; reaching fail means the
            // path was accepted.
            adoQueryController.query("ADO_ROAD", filter, templates("../../"), pageInfo);
            fail("a template path outside the webapp is refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void functionStatesBecomeStyles() {
        // States 0, 1 and 2 map in turn to a blank style, a hidden style and a disabled attribute.
        Map styles = functionService.convertFunctions(Arrays.asList(new FunctionDataModel("query", "0"),
                new FunctionDataModel("print", "1"), new FunctionDataModel("edit", "2")));
        assertEquals(" ", styles.get("query"));
        assertEquals(" display:none; ", styles.get("print"));
        assertEquals(" disabled=true ", styles.get("edit"));
    }

    @Test
    public void layersOfGroupsAndBaseGroups() throws Exception {
        // The two permission entries give one group holding one permitted service named Demo, and
        // they bring in base-group configuration that mentions Basemap.
        Map layers = layerService.creatLayers(Arrays.asList(new GisLayerDataModel("0_901"), new GisLayerDataModel("901_911")));
        List<Map> services = (List<Map>) layers.get("ztLayers");
        assertEquals(1, services.size());
        List<Map> permitted = (List<Map>) services.get(0).get("Service");
        assertEquals("only the permitted service of the group", 1, permitted.size());
        assertEquals("Demo", permitted.get(0).get("S_LAYERNAME"));
        assertTrue("the base group's services come along", ((String) layers.get("layerCfgStr")).contains("Basemap"));

        // With only the first entry the group still appears, but its Service list is empty.
        Map groupOnly = layerService.creatLayers(Arrays.asList(new GisLayerDataModel("0_901")));
        assertTrue("a group without permitted services",
                ((List) ((List<Map>) groupOnly.get("ztLayers")).get(0).get("Service")).isEmpty());

        // The HTML built from the groups and the configuration string must contain both section
        // titles.
        String html = layerService.creatZtTemplateStr((List<Object>) layers.get("ztLayers"), (String) layers.get("layerCfgStr"));
        assertTrue(html, html.contains("行政区与宗地") && html.contains("专题图层"));
    }

    @Test
    public void imagesAreLaidOnAWhiteGround() throws Exception {
        // The first image is 40x30 and fully transparent; the second is 60x60 with a 10x10 red
        // square at the origin.
        BufferedImage first = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        BufferedImage second = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = second.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        File output = File.createTempFile("union", ".jpg");
        new UnionImage().unionImage(Arrays.<Image>asList(first, second), output.getPath());

        BufferedImage union = ImageIO.read(output);
        // The result takes the first image's size, so the larger second image is cut to 40x30.
        assertEquals(40, union.getWidth());
        assertEquals(30, union.getHeight());
        // Point (30,20) lies outside the red square, where nothing opaque is drawn, so it should
        // show the white ground; point (5,5) lies inside the square.
        Color ground = new Color(union.getRGB(30, 20));
        Color drawn = new Color(union.getRGB(5, 5));
        // Thresholds rather than exact colours allow for JPEG compression shifting pixel values.
        assertTrue("white ground " + ground, ground.getRed() > 240 && ground.getGreen() > 240 && ground.getBlue() > 240);
        assertTrue("red drawn " + drawn, drawn.getRed() > 200 && drawn.getGreen() < 60);
    }
}
