/*
 * Stand-in for the client of the platform's sign-in and permission centre, which is not part of
 * this module. It reads users and their permissions from the data file that the setting
 * stub.resources.data names (stubs/resources-data.json).
 */
package com.dradavo.joint.resouces.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.Config;
import com.dradavo.core.session.CurrentSessionHelper;
import com.dradavo.core.session.SessionFactory;
import com.dradavo.joint.resouces.model.DataresourcesDataModel;
import com.dradavo.joint.resouces.model.FunctionDataModel;
import com.dradavo.joint.resouces.model.GisLayerDataModel;
import com.dradavo.joint.resouces.model.ScopeDataModel;
import com.dradavo.joint.resouces.model.UserDataModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

@Component("resoucesClient")
public class ResoucesClient {

    private static final String[] SESSION_OBJECTS = {"SQLList", "Function", "ScopeList", "LayerList"};

    private JSONObject findUser(String username) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(Config.get("stub.resources.data"))), StandardCharsets.UTF_8);
        JSONArray users = JSON.parseObject(data).getJSONArray("users");
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    public boolean checkuser(String username, String password) throws IOException {
        JSONObject user = findUser(username);
        return user != null && user.getString("password").equals(password);
    }

    public boolean checkuser(String username, String password, String sysid) throws IOException {
        return checkuser(username, password);
    }

    /** 把用户的数据权限、功能、范围与图层放入会话，用户放入 HTTP 会话的 DradavoUserInfo */
    public void findResouces(String username, String sysid) throws IOException {
        JSONObject user = findUser(username);
        HttpSession httpSession = CurrentSessionHelper.getCurrentSession();
        if (user == null || httpSession == null) {
            return;
        }
        HashMap<String, ArrayList<DataresourcesDataModel>> sqlList = new HashMap<String, ArrayList<DataresourcesDataModel>>();
        for (Object item : user.getJSONArray("dataResources")) {
            JSONObject resource = (JSONObject) item;
            String code = resource.getString("code");
            if (!sqlList.containsKey(code)) {
                sqlList.put(code, new ArrayList<DataresourcesDataModel>());
            }
            sqlList.get(code).add(new DataresourcesDataModel(code, resource.getString("sql")));
        }
        List<FunctionDataModel> functions = new ArrayList<FunctionDataModel>();
        for (Object item : user.getJSONArray("functions")) {
            functions.add(new FunctionDataModel(((JSONObject) item).getString("bh"), ((JSONObject) item).getString("state")));
        }
        List<ScopeDataModel> scopes = new ArrayList<ScopeDataModel>();
        for (Object item : user.getJSONArray("scopes")) {
            ScopeDataModel scope = new ScopeDataModel();
            scope.setCode(((JSONObject) item).getString("code"));
            scope.setName(((JSONObject) item).getString("name"));
            scope.setGeometry(((JSONObject) item).getString("geometry"));
            scopes.add(scope);
        }
        List<GisLayerDataModel> layers = new ArrayList<GisLayerDataModel>();
        for (Object bh : user.getJSONArray("layers")) {
            layers.add(new GisLayerDataModel((String) bh));
        }
        SessionFactory.Session session = SessionFactory.getSession();
        session.setObject("SQLList", sqlList);
        session.setObject("Function", functions);
        session.setObject("ScopeList", scopes);
        session.setObject("LayerList", layers);
        httpSession.setAttribute("DradavoUserInfo", new UserDataModel(user.getString("userid"),
                user.getString("username"), user.getString("realname")));
    }

    public void cleanModel() {
        SessionFactory.Session session = SessionFactory.getSession();
        for (String name : SESSION_OBJECTS) {
            session.removeObject(name);
        }
        HttpSession httpSession = CurrentSessionHelper.getCurrentSession();
        if (httpSession != null) {
            httpSession.removeAttribute("DradavoUserInfo");
        }
    }
}
