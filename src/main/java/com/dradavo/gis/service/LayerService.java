/*
 * Turns a list of permitted layer models into a map-layer configuration. Each model's bh "pid_id"
 * is split into a group id (pid 0 or empty) or a layer id. Groups are then queried from
 * FS_ZT_SERVICE_GROUP, with every BASEGROUP group added and the result ordered by S_LEVEL_NO.
 * Layers are queried from FS_ZT_SERVICE, with every layer of those base groups added.
 * creatLayersConfig nests layers under their groups, split into base layers and services. The
 * result is a JSON string plus the services list, which creatZtTemplateStr can render through a
 * FreeMarker template.
 */
package com.dradavo.gis.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.query.QueryController;
import com.dradavo.joint.resouces.model.GisLayerDataModel;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 获取服务权限相关的实现类
 */
@Service("layerService")
public class LayerService {

    Logger logger = Logger.getLogger(this.getClass());

    @Resource(name = "baseService")
    BaseService baseDataService;

    public static String userName;

    public static final String BASEGROUP = "BASEGROUP";//底图组
    public static final String SERVICES = "SERVICES";//矢量服务组
    public static final String templateName = "mapexTemplate.html";
    public static final String templatePath = "WEB-INF/view/common";


    /**
     * Returns null when the list is null or empty; otherwise returns a map with the JSON
     * configuration and the services list.
     */
    public Map creatLayers(List<GisLayerDataModel> listEntity) throws IOException, ServiceException {
        logger.debug("调用getLayers方法成功");


        String LayerWhereStr = "";
        String GroupWhereStr = "";

        if (listEntity != null && listEntity.size() != 0) {

            LayerWhereStr = "OBJECTID IN (";
            GroupWhereStr = "OBJECTID IN (";

            for (GisLayerDataModel layerDataModel : listEntity) {
                // Only the first two parts count: "0_12" and "_12" select group 12, "3_45_9"
                // selects layer 45, a bh with no underscore is skipped, and "3_" splits into one
                // part and throws ArrayIndexOutOfBoundsException.
                if (layerDataModel.getBh().indexOf("_") > -1) {
                    String pid = layerDataModel.getBh().split("_")[0];
                    String id = layerDataModel.getBh().split("_")[1];
                    if (pid.equals("0") || pid.equals("")) {
                        GroupWhereStr += id + ",";
                    } else {
                        LayerWhereStr += id + ",";
                    }
                }
            }
            // 没有编号时以 NULL 占位，不匹配任何行
            GroupWhereStr = GroupWhereStr.endsWith(",") ? GroupWhereStr.substring(0, GroupWhereStr.length() - 1) : GroupWhereStr + "NULL";
            // The OR brings in every base group even when no group id was chosen.
            GroupWhereStr = GroupWhereStr + ") OR S_LAYER_TYPE = 'BASEGROUP'";
            LayerWhereStr = LayerWhereStr.endsWith(",") ? LayerWhereStr.substring(0, LayerWhereStr.length() - 1) : LayerWhereStr + "NULL";
            LayerWhereStr = LayerWhereStr + ")";

            QueryFilter groupQueryFilter = new QueryFilter();
            groupQueryFilter.setSelectFields("*");
            groupQueryFilter.setWhereString(GroupWhereStr);
            groupQueryFilter.setOrderByString("S_LEVEL_NO");

            List<RowBase> groupResults = baseDataService.getEntityList("FS_ZT_SERVICE_GROUP", groupQueryFilter);

            String baseLayerWhereStr = "G_ID IN (";
            for (RowBase rowBase : groupResults) {
                // Collects the OBJECTIDs of base groups so their layers are fetched whatever ids
                // the caller chose.
                if (rowBase.getByFieldName("S_LAYER_TYPE").toString().equals(BASEGROUP)) {
                    int OID = Integer.parseInt(rowBase.getByFieldName("OBJECTID").toString());
                    baseLayerWhereStr += OID + ",";
                }
            }
            // Drops the trailing comma; with no base group "G_ID IN (" loses its "(" and becomes
            // "G_ID IN )", which the check below turns into no condition.
            baseLayerWhereStr = baseLayerWhereStr.substring(0, baseLayerWhereStr.length() - 1);
            baseLayerWhereStr = baseLayerWhereStr + ")";
            if (baseLayerWhereStr.equals("G_ID IN )")) {
                baseLayerWhereStr = "";
            }
            QueryFilter layerQueryFilter = new QueryFilter();
            if (!baseLayerWhereStr.equals("")) {
                layerQueryFilter.setWhereString(LayerWhereStr + " or " + baseLayerWhereStr);
            } else {
                layerQueryFilter.setWhereString(LayerWhereStr);
            }
            List<RowBase> layerResults = baseDataService.getEntityList("FS_ZT_SERVICE", layerQueryFilter);

            Map layerCfg = creatLayersConfig(layerResults, groupResults);
            List<Object> Services = (List<Object>) layerCfg.get("Services");


            String layerCfgStr = JSON.toJSONString(layerCfg);

            Map layerMap = new HashMap();
            layerMap.put("layerCfgStr", layerCfgStr);
            layerMap.put("ztLayers", Services);

            return layerMap;

        } else {
            logger.debug("服务权限为空");

        }
        return null;
    }


    /**
     * Each group's layers are those whose G_ID, as a string, equals the group's OBJECTID as a
     * string. The list is put under "Service" in the group's row map, so groups keep the
     * S_LEVEL_NO order of the query. Layers whose group is not in groupResults are left out.
     */
    public Map creatLayersConfig(List<RowBase> layerResults, List<RowBase> groupResults) {


        List<Object> baseLayers = new ArrayList<>();
        List<Object> services = new ArrayList<>();

        for (RowBase groupRow : groupResults) {
            List<Object> layerServices = new ArrayList<>();
            for (RowBase layerRow : layerResults) {
                String g_id = layerRow.getByFieldName("G_ID").toString();
                String groupOid = groupRow.getByFieldName("OBJECTID").toString();
                if (g_id.equals(groupOid)) {
                    layerServices.add(layerRow.getOriginalObjects());
                }
            }
            Map groupRowMap = groupRow.getOriginalObjects();
            groupRowMap.put("Service", layerServices);
            String layerType = (String) groupRow.getByFieldName("S_LAYER_TYPE");
            if (BASEGROUP.equals(layerType)) {
                baseLayers.add(groupRowMap);
            } else {

                services.add(groupRowMap);
            }
        }

        Map map = new HashMap();
        map.put("BaseLayer", baseLayers);
        map.put("Services", services);
        return map;
    }

    public String creatZtTemplateStr(List<Object> services, String layerCfg) throws IOException {
        Configuration configuration = new Configuration();

        // The classpath root URL is cut at "WEB-INF" to get the web app root, e.g.
        // ".../app/WEB-INF/classes/" gives ".../app/", and templatePath is appended to it.
        String path = URI.create(QueryController.class.getClassLoader().getResource("").toString()).getPath();
        path = path.split("WEB-INF")[0];

        File template = new File(path + templatePath);
        configuration.setDirectoryForTemplateLoading(template);

        Template temp = configuration.getTemplate(templateName, "utf-8");

        // The template sees only the services list, under the name "result".
        Map root = new HashMap();
        root.put("result", services);

        StringWriter writer = new StringWriter();

        try {
            temp.process(root, writer);
        } catch (TemplateException e) {
            // TemplateException is wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
        return writer.toString();
    }


}
