package com.dradavo.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.query.QueryController;
import com.dradavo.gis.interceptor.DataAuthInterceptor;
import com.dradavo.gis.service.AuthService;
import com.dradavo.joint.resouces.model.DataresourcesDataModel;
import com.dradavo.joint.resouces.model.DataresourcesModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sign-in state kept in the session, and the signed-in user's data permissions on every select.
 */
public class SignInAndPermissionTest extends GisTestBase {

    @Autowired
    AuthService authService;

    @Autowired
    BaseService baseService;

    @Autowired
    QueryController queryController;

    @Autowired
    DataAuthInterceptor dataAuthInterceptor;

    @Test
    public void signInKeepsTheUsersStateAndSignOutClearsIt() throws Exception {
        MockHttpServletRequest request = serveRequest();
        // A failed sign-in must leave the session without a username, so no half-written state
        // survives a wrong password.
        assertFalse(authService.validate("admin", "wrong", null, request));
        assertNull(request.getSession().getAttribute("username"));
        // checkUser only compares the password. validate also needs the user to have permissions,
        // which is why guest fails below with a right password.
        assertTrue(authService.checkUser("admin", "admin123"));

        assertTrue(authService.validate("admin", "admin123", null, request));
        HttpSession session = request.getSession();
        assertEquals("admin", session.getAttribute("username"));
        assertEquals("U001", session.getAttribute("userid"));
        assertEquals("POLYGON ((116 28, 117 28, 117 29, 116 29, 116 28))", session.getAttribute("scopeGeometry"));
        assertEquals(" display:none; ", ((Map) session.getAttribute("functions")).get("print"));
        assertEquals("管理员", JSON.parseObject((String) session.getAttribute("userInfo")).getString("realName"));
        assertTrue((String) session.getAttribute("layerCfg"), ((String) session.getAttribute("layerCfg")).contains("Basemap"));
        assertEquals(1, ((List) session.getAttribute("ztLayers")).size());
        assertEquals(2, ((List) session.getAttribute("dataAuths")).size());

        // The same session object is read after clearAuth. MockHttpSession throws on an
        // invalidated session, so these checks also require clearAuth to remove attributes rather
        // than invalidate the session.
        authService.clearAuth(request);
        assertNull(session.getAttribute("username"));
        assertNull(session.getAttribute("dataAuths"));
        assertNull(session.getAttribute("DradavoUserInfo"));
    }

    @Test
    public void aUserWithoutFunctionsScopesOrLayersGetsNoState() throws Exception {
        MockHttpServletRequest request = serveRequest();
        assertFalse("the password is right, but nothing is permitted", authService.validate("guest", "guest123", "GIS", request));
        assertNull(request.getSession().getAttribute("username"));
        assertNull(request.getSession().getAttribute("dataAuths"));
    }

    private JSONArray query(MockHttpServletRequest request, String tableName, String queryParam) throws Exception {
        // tableName and queryParam are pasted in unescaped, so queryParam must already be JSON
        // text.
        request.setParameter("data", "{\"tableName\":\"" + tableName + "\",\"queryParam\":" + queryParam
                + ",\"pageInfo\":{\"pageIndex\":1,\"pageSize\":10},\"isAddCaptionField\":false}");
        MockHttpServletResponse response = new MockHttpServletResponse();
        queryController.query(request, response);
        return JSON.parseObject(response.getContentAsString()).getJSONArray("results");
    }

    @Test
    public void aSignedInUsersQueriesAnswerOnlyThePermittedRows() throws Exception {
        // The table may be left from an earlier run. Emptying it first keeps the count at exactly
        // three rows.
        jdbc.execute("CREATE TABLE IF NOT EXISTS AUTH_PLOT (ID NUMBER(10), DISTRICT VARCHAR2(10))");
        jdbc.update("DELETE FROM AUTH_PLOT");
        jdbc.update("INSERT INTO AUTH_PLOT VALUES (1, '360201'), (2, '360202'), (3, '360201')");
        MockHttpServletRequest request = serveRequest();
        // Before sign-in the session holds no permissions, so every row and every zone comes back.
        assertEquals(3, baseService.getEntityList("AUTH_PLOT", new QueryFilter()).size());
        assertEquals(3, query(request, "ZONES", "{\"GIS_TYPE\":\"ArcGis\",\"queryType\":\"QUERY\"}").size());

        assertTrue(authService.validate("admin", "admin123", null, request));
        List<RowBase> plots = baseService.getEntityList("AUTH_PLOT", new QueryFilter());
        // Only rows 1 and 3 have DISTRICT 360201. Two rows remain, and either one must carry that
        // value.
        assertEquals(2, plots.size());
        assertEquals("360201", plots.get(1).getOriginalObjects().get("DISTRICT"));

        // The request's own where and the user's permission both apply, leaving one zone out of
        // three.
        JSONArray zones = query(request, "ZONES", "{\"GIS_TYPE\":\"ArcGis\",\"where\":\"CODE <> '360203'\"}");
        assertEquals(1, zones.size());
        assertEquals("360201", zones.getJSONObject(0).getJSONObject("attributes").getString("CODE"));

        // Identify sends no where clause to the map server, so the permission can only be applied
        // to the returned features.
        JSONArray identified = query(request, "ZONES,PARCELS",
                "{\"GIS_TYPE\":\"ArcGis\",\"queryType\":\"IDENTIFY\",\"geometry\":\"117.3,28.6\"}");
        assertEquals("the zone is not permitted, the parcel has no permission set", 1, identified.size());
        assertEquals("P003", identified.getJSONObject(0).getJSONObject("attributes").getString("PARCEL_NO"));
    }

    /** one permission group a rule on ZONES, an empty group for null */
    private static List<DataresourcesModel> zoneRules(String... rules) {
        // Each argument becomes one group, and a null argument becomes a group with no rules.
        List<DataresourcesModel> groups = new ArrayList<DataresourcesModel>();
        for (String rule : rules) {
            groups.add(new DataresourcesModel(rule == null ? Collections.<DataresourcesDataModel>emptyList()
                    : Collections.singletonList(new DataresourcesDataModel("ZONES", rule))));
        }
        return groups;
    }

    @Test
    public void identifiedFeaturesFollowEveryRuleOfTheUser() throws Exception {
        MockHttpServletRequest request = serveRequest();
        request.getSession().setAttribute("username", "admin");
        String identify = "{\"GIS_TYPE\":\"ArcGis\",\"queryType\":\"IDENTIFY\",\"geometry\":\"117.3,28.6\"}";
        // An empty first group does not lift the second group's rule. The zone fails CODE =
        // '360201', so only the parcel stays.
        request.getSession().setAttribute("dataAuths", zoneRules(null, "CODE = '360201'"));
        assertEquals("the zone is not permitted by the second group", 1, query(request, "ZONES,PARCELS", identify).size());
        request.getSession().setAttribute("dataAuths", zoneRules("CODE = '360202' AND NAME = '珠山区'"));
        assertEquals("both sides of AND hold for the zone", 2, query(request, "ZONES,PARCELS", identify).size());

        Feature unnamed = new Feature();
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("CODE", null);
        unnamed.setAttributes(attributes);
        // The interceptor drops features from this list in place, so it must be mutable. A
        // singletonList would throw on removal.
        List<Feature> features = new ArrayList<Feature>(Collections.singletonList(unnamed));
        // A hand-made filter lets the interceptor be tried on a feature that no layer holds.
        FeatureQueryFilter filter = new FeatureQueryFilter();
        filter.getQueryParams().put("queryType", "IDENTIFY");
        filter.setisSetAfterAuth(true);
        dataAuthInterceptor.afterDbSelectOption(baseService.openTable("ZONES").getTable(), filter, DbSelectType.PageSelect, features, null);
        assertTrue("a feature without the rule's value is not permitted", features.isEmpty());
    }
}
