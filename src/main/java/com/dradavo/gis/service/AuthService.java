/*
 * Logs a user in against the resource client and copies the user's permissions into the HTTP
 * session. validate checks the credentials and, on success, calls setAuth. setAuth asks the
 * resource client for the user's resources, then reads values from the SessionFactory session
 * under the keys SQLList, Function, ScopeList and LayerList and stores values derived from them in
 * the HTTP session. FunctionService and LayerService turn the functions and layers into
 * template-ready values. clearAuth removes every attribute that setAuth writes.
 */
package com.dradavo.gis.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.core.Config;
import com.dradavo.core.session.SessionFactory;
import com.dradavo.data.service.BaseService;
import com.dradavo.joint.resouces.client.ResoucesClient;
import com.dradavo.joint.resouces.model.DataresourcesDataModel;
import com.dradavo.joint.resouces.model.DataresourcesModel;
import com.dradavo.joint.resouces.model.FunctionDataModel;
import com.dradavo.joint.resouces.model.GisLayerDataModel;
import com.dradavo.joint.resouces.model.ScopeDataModel;
import com.dradavo.joint.resouces.model.UserDataModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权限服务
 */
@Service("authService")
public class AuthService {
    Logger logger = Logger.getLogger(getClass());

    @Resource(name = "baseService")
    BaseService dataService;
    /**
     * With required=false, Spring leaves these fields null when no matching bean exists.
     */
    @Autowired(required = false)
    LayerService layerService;
    @Autowired(required = false)
    FunctionService functionService;
    @Autowired(required = false)
    GeometryService geometryService;
    @Autowired(required = false)
    ResoucesClient resoucesClient;

    /**
     * Checks credentials only, without a system code and without touching the session.
     */
    public boolean checkUser(String username, String password)
            throws Exception {
        return resoucesClient.checkuser(username, password);
    }

    /**
     * 验证用户
     *
     * @param username
     * @param password
     * @param sysid
     * @param request
     * @return
     * @throws Exception
     */
    public boolean validate(String username, String password, String sysid,
                            HttpServletRequest request) throws Exception {
        // Start time for the debug log of elapsed milliseconds below.
        long time = new Date().getTime();
        // A null or empty system id falls back to the configured system code.
        if (sysid == null || sysid.equals("")) {
            sysid = Config.getSystemCode();
        }
        boolean login = resoucesClient.checkuser(username, password, sysid);
        if (login) {
            login = setAuth(username, sysid, request);
        }
        logger.debug("解析权限总时间:" + (new Date().getTime() - time) + "毫秒");
        return login;
    }

    /**
     * 设置权限信息
     */
    public boolean setAuth(String name, String sysid,
                           HttpServletRequest request) throws Exception {

        // Called before the SessionFactory reads below; its return value is not used.
        resoucesClient.findResouces(name, sysid);
        // If no DradavoUserInfo attribute is already in the HTTP session, the method returns false
        // and writes nothing.
        UserDataModel user = (UserDataModel) request.getSession()
                .getAttribute("DradavoUserInfo");
        if( user != null ){
            Map map = new HashMap();
            HashMap<String, ArrayList<DataresourcesDataModel>> dataAuths = (HashMap<String, ArrayList<DataresourcesDataModel>>) SessionFactory
                    .getSession().getObject("SQLList");// 数据权限
            List<FunctionDataModel> functionAuths = (List<FunctionDataModel>) SessionFactory
                    .getSession().getObject("Function");
            Map functionMap = new HashMap();
            if (functionAuths != null && functionAuths.size() > 0) {
                functionMap = functionService.convertFunctions(functionAuths);
            }
            List<ScopeDataModel> scopeList = (List<ScopeDataModel>) SessionFactory
                    .getSession().getObject("ScopeList");// 县级行政区划范围
            List<GisLayerDataModel> listEntity = (List<GisLayerDataModel>) SessionFactory
                    .getSession().getObject("LayerList");// 图层控制列表 排序的

            // The login fails only when functions, scopes and layers are all missing or empty;
            // data permissions alone are not enough to pass.
            if ((functionAuths == null || functionAuths.size() == 0)
                    && (scopeList == null || scopeList.size() == 0)
                    && (listEntity == null || listEntity.size() == 0)) {
                return false;
            }

            // 范围 geometry
            String scopeGeometry = "";
            // Only the first scope's geometry is used. A missing or empty one becomes the text
            // "null", which has length 4 and so is not cut. A longer value loses its first three
            // characters: "abcdefgh" becomes "defgh".
            if (scopeList != null && scopeList.size() > 0)
                scopeGeometry = scopeList.get(0).getGeometry();
            if (scopeGeometry == null || scopeGeometry.equals(""))
                scopeGeometry = "null";
            if (scopeGeometry.length() > 5)
                scopeGeometry = scopeGeometry
                        .substring(3, scopeGeometry.length());
            // 图层控制列表
            if (listEntity != null && listEntity.size() > 0) {
                // A failure while building layers is logged; map then keeps its empty default and
                // layerCfg stays "null".
                try {
                    map = layerService.creatLayers(listEntity);
                } catch (Exception e) {
                    logger.error("创建图层配置失败", e);
                }
            }
            // 放入session中
            String layerCfg = "null";
            // If the layer map has no "ztLayers" entry, this becomes null and is stored as null.
            List<Object> ztLayers = new ArrayList<Object>();
            if (map != null) {
                if (map.get("layerCfgStr") != null
                        && !map.get("layerCfgStr").equals("")) {
                    layerCfg = map.get("layerCfgStr").toString();
                }
                ztLayers = (List<Object>) map.get("ztLayers");
            }

            Map userInfoMap = new HashMap();
            if (user != null) {
                userInfoMap.put("userCode", user.getUserid());
                userInfoMap.put("userName", user.getUsername());
                userInfoMap.put("realName", user.getRealname());
            }
            String userInfo = JSON.toJSONString(userInfoMap);

            if (name != null || !"".equals(name)) {
                try {
                    // The name arrives URL-encoded, so "a%20b" is stored as "a b". If decoding
                    // fails, the raw name is kept.
                    name = URLDecoder.decode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                request.getSession().setAttribute("layerCfg", layerCfg);
                request.getSession().setAttribute("ztLayers", ztLayers);
                request.getSession().setAttribute("scopeGeometry", scopeGeometry);
                request.getSession().setAttribute("username", name);
                request.getSession().setAttribute("userid", user.getUserid());
                List<DataresourcesModel> dataAuthList = new ArrayList<DataresourcesModel>();
                // Each value list of the data-permission map becomes one DataresourcesModel. A
                // null map yields an empty list, not a missing attribute.
                for (ArrayList<DataresourcesDataModel> resourcesData : dataAuths == null
                        ? new ArrayList<ArrayList<DataresourcesDataModel>>() : dataAuths.values()) {
                    dataAuthList.add(new DataresourcesModel(resourcesData));
                }
                request.getSession().setAttribute("dataAuths", dataAuthList);
                // This is an empty map when the user has no functions.
                request.getSession().setAttribute("functions", functionMap);
                request.getSession().setAttribute("userInfo", userInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the resource client and removes the eight attributes that setAuth sets;
     * DradavoUserInfo is left in place.
     */
    public void clearAuth(HttpServletRequest request) {

        resoucesClient.cleanModel();
        request.getSession().removeAttribute("layerCfg");
        request.getSession().removeAttribute("ztLayers");
        request.getSession().removeAttribute("scopeGeometry");
        request.getSession().removeAttribute("username");
        request.getSession().removeAttribute("userid");
        request.getSession().removeAttribute("dataAuths");
        request.getSession().removeAttribute("functions");
        request.getSession().removeAttribute("userInfo");
    }
}
