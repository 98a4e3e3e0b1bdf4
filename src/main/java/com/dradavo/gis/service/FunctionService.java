/*
 * Converts a user's function permissions into a map from function code to a markup fragment.
 * Templates insert the fragment to leave a control as it is, hide it or disable it.
 */
package com.dradavo.gis.service;

import com.dradavo.joint.resouces.model.FunctionDataModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 功能配置
 */
@Service("functionService")
public class FunctionService {

    public static final String display = "0";
    public static final String noDisplay = "1";
    public static final String disable = "2";

    public FunctionService() {
    }

    /**
     * 1.根据权限菜单转化为Freemarker角色模版
     */
    public Map convertFunctions(List<FunctionDataModel> list) {
        if (null != list && list.size() != 0) {
            Map root = new HashMap();
            String attKey = "";
            String attValue = "";
            for (FunctionDataModel model : list) {
                attKey = model.getBh();
                attValue = model.getState();
                if (attKey != null && !"".equals(attKey)) {
                    /**
                     * 0:无限制 1：隐藏 2：禁用
                     */
                    if (display.equals(attValue)) {
                        root.put(attKey, " ");
                    } else if (noDisplay.equals(attValue)) {
                        root.put(attKey, " display:none; ");
                    } else if (disable.equals(attValue)) {
                        root.put(attKey, " disabled=true ");
                    }
                }
            }
            return root;
        } else {
            return null;
        }
    }
}
