/*
 * Tests the history archive through the REST service and HistoryDataService against the shared
 * database. Each test first registers two source tables: H_PLOT, with two rows, a FS_DATA_TABLE
 * row of type 1 and one shown field, and H_BROKEN, which has no FS_DATA_TABLE row. A test then
 * saves an archive info with items mapping a source table to an archive name, reads it back by its
 * generated gdID, and either edits or deletes it through REST, or copies and removes the archive
 * tables through the service. The tests check the archive tables and the I_GDZT status column
 * directly with JDBC.
 */
package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.gis.history.rest.HistoryDataRestService;
import com.dradavo.gis.service.HistoryDataService;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * History projects, their infos and items through the REST service, and the archive copies.
 */
public class HistoryDataTest extends GisTestBase {

    @Autowired
    HistoryDataRestService rest;

    @Autowired
    HistoryDataService historyDataService;

    /** a registered database table H_PLOT with two rows, and H_BROKEN registered without FS_DATA_TABLE */
    @Before
    public void registerTables() {
        // The archive tables are dropped before each test, so every copyHistoryData call starts
        // with no H_PLOT_2026 or H_BROKEN_2026 table.
        jdbc.execute("DROP TABLE IF EXISTS H_PLOT_2026");
        jdbc.execute("DROP TABLE IF EXISTS H_PLOT_2025");
        jdbc.execute("DROP TABLE IF EXISTS H_BROKEN_2026");
        // The source tables are created only when missing and then refilled, so state left by an
        // earlier test cannot change the row counts checked later, such as the two copied rows.
        jdbc.execute("CREATE TABLE IF NOT EXISTS H_PLOT (ID NUMBER(10), NAME VARCHAR2(50))");
        jdbc.execute("CREATE TABLE IF NOT EXISTS H_BROKEN (ID NUMBER(10))");
        jdbc.update("DELETE FROM H_PLOT");
        jdbc.update("INSERT INTO H_PLOT VALUES (1, 'a'), (2, 'b')");
        // The registration cleanup is limited to IDs matching the H_ pattern, so registrations
        // belonging to other tables stay in place. FS_HISTORY_INFO is emptied completely, which
        // keeps the names that gdIdOf looks up unique.
        jdbc.update("DELETE FROM FS_DATA_DATAREG WHERE S_TABLEID LIKE 'H\\_%'");
        jdbc.update("DELETE FROM FS_DATA_TABLE WHERE S_TABLEID LIKE 'H\\_%'");
        jdbc.update("DELETE FROM FS_DATA_TABLEMETADATA WHERE S_TABLEID LIKE 'H\\_%'");
        jdbc.update("DELETE FROM FS_HISTORY_INFO");
        // Both tables go into FS_DATA_DATAREG, but only H_PLOT gets FS_DATA_TABLE and metadata
        // rows. This difference is what makes H_PLOT the single registered type-1 table and makes
        // an H_BROKEN copy fail.
        jdbc.update("INSERT INTO FS_DATA_DATAREG (S_TABLEID, S_TABLENAME, S_TABLEALIASNAME, I_GROUPNAME) VALUES"
                + " ('H_PLOT', 'H_PLOT', '地块', 'G1'), ('H_BROKEN', 'H_BROKEN', '损坏', 'G1')");
        jdbc.update("INSERT INTO FS_DATA_TABLE (S_TABLEID, S_TABLENAME, S_TABLEALIASNAME, I_TABLETYPE) VALUES ('H_PLOT', 'H_PLOT', '地块', 1)");
        jdbc.update("INSERT INTO FS_DATA_TABLEMETADATA (S_TABLEID, S_FIELDNAME, S_FIELDALIASNAME, I_FIELDID, I_CANSHOW)"
                + " VALUES ('H_PLOT', 'NAME', '名称', 1, 1)");
    }

    /**
     * Builds the JSON body that saveFsHistoryInfo reads. Each table argument has the form
     * "SOURCE>ARCHIVE". For example, "H_PLOT>H_PLOT_2025" gives S_OTABLEID H_PLOT, S_TABLEID and
     * alias H_PLOT_2025, and S_QUERYID Q_H_PLOT_2025. An argument without '>' throws
     * ArrayIndexOutOfBoundsException at index 1.
     */
    private static String info(String gdId, String name, String... tables) {
        JSONObject gdDate = new JSONObject();
        // A null gdId leaves I_GDID out, which is how the tests save a new info. A non-numeric
        // gdId makes Long.parseLong throw.
        if (gdId != null) {
            gdDate.put("I_GDID", Long.parseLong(gdId));
        }
        gdDate.put("S_GDNAME", name);
        gdDate.put("D_GDSJ", "2026-12-01");
        JSONArray items = new JSONArray();
        for (String table : tables) {
            JSONObject item = new JSONObject();
            item.put("S_OTABLENAME", table.split(">")[0]);
            item.put("S_OTABLEID", table.split(">")[0]);
            item.put("S_TABLENAME", table.split(">")[1]);
            item.put("S_TABLEID", table.split(">")[1]);
            item.put("S_TABLEALIASENAME", table.split(">")[1]);
            item.put("S_FWLX", "WMS");
            item.put("S_QUERYID", "Q_" + table.split(">")[1]);
            items.add(item);
        }
        JSONObject historyItem = new JSONObject();
        historyItem.put("name", "FS_HISTORY_ITEM");
        historyItem.put("gdDate", items);
        JSONObject historyInfo = new JSONObject();
        historyInfo.put("gdDate", gdDate);
        historyInfo.put("historyItem", historyItem);
        JSONObject body = new JSONObject();
        body.put("historyInfo", historyInfo);
        return body.toJSONString();
    }

    /**
     * Looks up an info by name with a where string in model field terms and returns its gdID as
     * text. The name is placed between single quotes without escaping. The assertion requires
     * exactly one match, which holds because the setup empties FS_HISTORY_INFO.
     */
    private String gdIdOf(String name) throws Exception {
        JSONArray infos = JSON.parseObject(rest.getFsHistoryInfo("gdName='" + name + "'")).getJSONArray("FS_HISTORY_INFO");
        assertEquals(1, infos.size());
        return infos.getJSONObject(0).getString("gdID");
    }

    @Test
    public void projectsInfosAndItemsThroughTheRestService() throws Exception {
        // H_BROKEN is registered but has no FS_DATA_TABLE row, so the registered list is expected
        // to hold just H_PLOT.
        JSONObject registered = JSON.parseObject(rest.getFsDataDataReg());
        JSONArray regs = registered.getJSONArray("FS_DATA_DATAREG");
        assertEquals("only tables of type 1", 1, regs.size());
        assertEquals("H_PLOT", regs.getJSONObject(0).getString("tableName"));

        // The save still answers SUCCESS when a listed table is unregistered. The stored project
        // takes its alias from the registration, which is why tableAliasName reads back as 地块.
        assertEquals("an unregistered table is left out", "SUCCESS", rest.saveFsHistoryProject("{\"historyProject\":[\"H_PLOT\",\"H_GONE\"]}"));
        JSONArray projects = JSON.parseObject(rest.getProjectByWhereString("tableName='H_PLOT'")).getJSONArray("FS_HISTORY_PROJECT");
        assertEquals("地块", projects.getJSONObject(0).getString("tableAliasName"));
        // The same getFsDataDataReg answer also carries the saved projects under
        // FS_HISTORY_PROJECT.
        assertEquals(1, JSON.parseObject(rest.getFsDataDataReg()).getJSONArray("FS_HISTORY_PROJECT").size());

        // "true" goes with a new info that has no I_GDID, and "false" with the edit of an existing
        // one.
        assertEquals("SUCCESS", rest.saveFsHistoryInfo(info(null, "归档一", "H_PLOT>H_PLOT_2025"), "true"));
        String gdId = gdIdOf("归档一");
        JSONArray items = JSON.parseObject(rest.getFsHistoryItem(gdId)).getJSONArray("FS_HISTORY_ITEM");
        assertEquals("H_PLOT_2025", items.getJSONObject(0).getString("tableName"));
        assertEquals("WMS", items.getJSONObject(0).getString("fwlx"));
        assertEquals("Q_H_PLOT_2025", items.getJSONObject(0).getString("queryId"));

        // an edit replaces the info's items
        assertEquals("SUCCESS", rest.saveFsHistoryInfo(info(gdId, "归档二", "H_PLOT>H_PLOT_2026"), "false"));
        // Renaming through an edit keeps the same gdID. The old item, H_PLOT_2025, is gone, which
        // leaves a single item.
        assertEquals(gdId, gdIdOf("归档二"));
        items = JSON.parseObject(rest.getFsHistoryItem(gdId)).getJSONArray("FS_HISTORY_ITEM");
        assertEquals(1, items.size());
        assertEquals("H_PLOT_2026", items.getJSONObject(0).getString("tableName"));

        // Deleting an info also removes its items, so both lookups by this gdID come back empty.
        assertEquals("SUCCESS", rest.deleteFsHistoryInfo(gdId));
        assertEquals(0, JSON.parseObject(rest.getFsHistoryInfo("gdID=" + gdId)).getJSONArray("FS_HISTORY_INFO").size());
        assertEquals(0, JSON.parseObject(rest.getFsHistoryItem(gdId)).getJSONArray("FS_HISTORY_ITEM").size());
    }

    @Test
    public void aWhereStringComparesOnlyTheModelsFieldsWithValues() throws Exception {
        // A quote in a value is doubled as in SQL, so 'O''Neil' matches the stored O'Neil.
        rest.saveFsHistoryInfo(info(null, "O'Neil", "H_PLOT>H_PLOT_2026"), "true");
        assertEquals(1, JSON.parseObject(rest.getFsHistoryInfo("gdName = 'O''Neil' AND gdID > 0")).getJSONArray("FS_HISTORY_INFO").size());
        // A where string is rejected with ServiceException when it names a database column such as
        // I_GDZT instead of a model field, or when it has no compared value, as with IS NOT NULL.
        for (String where : new String[]{"I_GDZT = 0", "gdName IS NOT NULL"}) {
            try {
                rest.getFsHistoryInfo(where);
                fail(where);
            } catch (ServiceException expected) {
            }
        }
        try {
            rest.getProjectByWhereString("OBJECTID > 0");
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void copyAndRemoveTheArchiveCopies() throws Exception {
        // The copy creates H_PLOT_2026 from H_PLOT's two rows and registers it in a group whose
        // first 8 characters are "History_". It copies H_PLOT's single metadata row and sets
        // I_GDZT to 1 on both the item and the info.
        rest.saveFsHistoryInfo(info(null, "归档三", "H_PLOT>H_PLOT_2026"), "true");
        String gdId = gdIdOf("归档三");

        assertEquals("success", historyDataService.copyHistoryData(gdId));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM H_PLOT_2026", Integer.class).intValue());
        assertEquals("History_", jdbc.queryForObject("SELECT I_GROUPNAME FROM FS_DATA_DATAREG WHERE S_TABLEID = 'H_PLOT_2026'",
                String.class).substring(0, 8));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM FS_DATA_TABLEMETADATA WHERE S_TABLEID = 'H_PLOT_2026'", Integer.class).intValue());
        assertEquals(1, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_ITEM WHERE I_GDID = ?", Integer.class, Long.valueOf(gdId)).intValue());
        assertEquals(1, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_INFO WHERE I_GDID = ?", Integer.class, Long.valueOf(gdId)).intValue());

        // Removal drops the archive table, which is checked through USER_TABLES, and deletes its
        // registration. It leaves the info row in place with I_GDZT 2.
        assertEquals("delSuccess", historyDataService.delHistoryData(gdId));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = 'H_PLOT_2026'", Integer.class).intValue());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM FS_DATA_DATAREG WHERE S_TABLEID = 'H_PLOT_2026'", Integer.class).intValue());
        assertEquals(2, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_INFO WHERE I_GDID = ?", Integer.class, Long.valueOf(gdId)).intValue());
    }

    @Test
    public void aFailedCopyIsRemovedAndMarked() throws Exception {
        // H_BROKEN_2026 is listed before H_PLOT_2026. The assertions show that its failure does
        // not stop the later item: H_BROKEN_2026 ends with status 2 and no registration,
        // H_PLOT_2026 with status 1, and the info as a whole with status 2.
        rest.saveFsHistoryInfo(info(null, "归档四", "H_BROKEN>H_BROKEN_2026", "H_PLOT>H_PLOT_2026"), "true");
        String gdId = gdIdOf("归档四");

        assertEquals("fail", historyDataService.copyHistoryData(gdId));
        assertEquals(2, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_ITEM WHERE S_TABLENAME = 'H_BROKEN_2026'", Integer.class).intValue());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM FS_DATA_DATAREG WHERE S_TABLEID = 'H_BROKEN_2026'", Integer.class).intValue());
        assertEquals(1, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_ITEM WHERE S_TABLENAME = 'H_PLOT_2026'", Integer.class).intValue());
        assertEquals(2, jdbc.queryForObject("SELECT I_GDZT FROM FS_HISTORY_INFO WHERE I_GDID = ?", Integer.class, Long.valueOf(gdId)).intValue());
    }

    @Test
    public void checkHistoryDataTellsWhetherTheTableExists() throws Exception {
        // checkHistoryData answers according to whether FS_APP_PICTURE exists. The table is
        // dropped and then recreated so that both answers are seen.
        jdbc.execute("DROP TABLE IF EXISTS FS_APP_PICTURE");
        assertEquals("表不存在", historyDataService.checkHistoryData());
        jdbc.execute("CREATE TABLE FS_APP_PICTURE (ID NUMBER(10))");
        assertEquals("表存在", historyDataService.checkHistoryData());
    }
}
