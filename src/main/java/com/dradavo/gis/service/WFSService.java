/*
 * Spring service that opens tables through the metadata workspace and runs feature queries on
 * them. The spatial query paths reject any filter that is not an IFeatureQueryFilter. The
 * parent/child getDataTable runs the parent query and, for each parent row, puts the row's
 * C_OUT_GUID into the child filter's "childFilterValue" placeholder, queries the child table, then
 * restores the placeholder. pageSelect queries the first named table, cuts one page in memory with
 * getFeaturesByPageIndex, then attaches field definitions and optional caption fields. When
 * several tables are named, it does this per layer.
 */
package com.dradavo.gis.service;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.GISRow;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.interceptor.ConvertCaptionDbSelectInterceptor;
import com.dradavo.data.general.interceptor.ConvertCaptionFieldShortCodeUtil;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.gis.ogc.IFeatureQueryFilter;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.data.metadata.IMetadataWorkspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("wfsService")
public class WFSService { 

	@Autowired
	IMetadataWorkspace metadataWorkspace;
	
	/**
	   * 打开元数据表
	   * 
	   * @param tableName
	   * @return
	   * @throws ServiceException
	   */
	  private ITable openTable(String tableName) throws ServiceException {
	    return metadataWorkspace.openTable(tableName).getTable();
	  } 
	/**
	 * 查询
	 * @param tableName
	 * @param queryFilter
	 * @return
     * @throws ServiceException
     */
	public List<RowBase> getDataTable(String tableName,FeatureQueryFilter queryFilter)throws ServiceException{
		ITable iTable = this.openTable(tableName); 
		List listEntity=iTable.getDataTable(queryFilter);
		return listEntity;
	}




	public List<RowBase> getEntityList(String tableName,FeatureQueryFilter queryFilter) throws ServiceException{
		 
		// instanceof is false for null, so a null filter is rejected as well.
		if (!(queryFilter instanceof IFeatureQueryFilter)) {
			throw new RuntimeException("不满足空间查询条件，请查看。");
		}
		
		ITable iTable = this.openTable(tableName); 
		
		return iTable.getEntityList(queryFilter);   
	}	
	
	private List<Object> getDataTable(String tableName,FeatureQueryFilter queryFilter, Boolean isFieldAliaName) throws ServiceException{
		if (!(queryFilter instanceof IFeatureQueryFilter)) {
			throw new RuntimeException("不满足空间查询条件，请查看。");
		}
		ITable iTable = this.openTable(tableName); 
		 
		// Index 0 holds the query rows and index 1 the table's field definitions; the parent/child
		// overload relies on this order.
		List<Object> results= new ArrayList<Object>();
		results.add(iTable.getDataTable(queryFilter));
		results.add(iTable.getFields());
		 
		return results;
		 
	}

	private List<Object> getDataTable(String tableName, FeatureQueryFilter parentFilter, String childTableName,FeatureQueryFilter childFilter, Boolean isFieldAliaName) throws ServiceException
	{
		List<Object> results= new ArrayList<Object>();
		List<Object> parentList = new ArrayList<Object>();
		results=getDataTable(tableName,parentFilter,isFieldAliaName);
		parentList = (List<Object>)results.get(0);
		
		if(parentList != null && parentList.size() > 0)
		{
			for(int i=0;i<parentList.size();i++)
			{
				GISRow row=(GISRow)parentList.get(i);
				String key="C_OUT_GUID";
				String childFilterValue = (String)row.getOriginalObjects().get(key);
				String filter = childFilter.getFilter();
				// A child filter such as "C_OUT_GUID='childFilterValue'" becomes "C_OUT_GUID='g1'"
				// for a parent whose GUID is g1.
				filter = filter.replace("childFilterValue", childFilterValue);
				childFilter.setFilter(filter);
				List<Object> childList = new ArrayList<Object>();
				childList = getDataTable(childTableName,childFilter,isFieldAliaName);
				if(childList.get(0)!=null)
				{
					Map childMap = new HashMap();
					// The map is keyed by the parent GUID and holds the whole two-element child
					// result, rows and fields.
					childMap.put(childFilterValue, childList);
					row.setChildValues((HashMap) childMap);
				} 
				// Puts the placeholder back so the same filter object can be reused for the next
				// parent row; every occurrence of the GUID text is replaced.
				childFilter.setFilter(childFilter.getFilter().replace(childFilterValue, "childFilterValue"));
			}
		}
		return results;
	}

	public List<Object> pageSelect(String tableName, QueryFilter queryFilter, PageInfo pageInfo)throws ServiceException {
		
		String[] tableNames = tableName.split(",");
		//查询
		List list = null;
		ITable iTable = null;
		if(tableNames != null && tableNames.length > 0){
			iTable = this.openTable(tableNames[0]);
		}
		
		// The caption flag is saved and switched off for the raw query; it is set back to true
		// only in the single-table branch.
		boolean isAddCaptionField = queryFilter.getAddCaptionField();
		queryFilter.setAddCaptionField(false);
		// The query result is sliced into a page by getFeaturesByPageIndex, so the whole result
		// list is loaded.
		list = iTable.pageSelect(queryFilter, pageInfo);
		// An empty query returns null rather than an empty result list.
		if(list == null || list.size() == 0){
			return null;
		}
		
		List<Object> results =getFeaturesByPageIndex(list, pageInfo);
		
		List<Feature> features = (List<Feature>)results.get(0);
		
		if(tableNames.length == 1){
			//字段加上别名
			if(isAddCaptionField){
				queryFilter.setAddCaptionField(true);
				queryFilter.setSelectFields("*");
				String[] strs = ConvertCaptionFieldShortCodeUtil.convertShortCaptionField(iTable,features);
				ConvertCaptionDbSelectInterceptor interceptor = new ConvertCaptionDbSelectInterceptor();
				interceptor.afterDbSelectOption(iTable,queryFilter,DbSelectType.PageSelect,features,pageInfo);
				if(null!=strs)
				{
					ConvertCaptionFieldShortCodeUtil.hyData(features,strs);
				}
			}
			for (Feature feature : features) {
				Field[] fields = iTable.getFields();
				feature.setFields(fields);
			}
		}else{
			for(int i=0;i<tableNames.length;i++){
				iTable = this.openTable(tableNames[i]);
				for (Feature feature : features) {
					// Features are matched to tables by layer id equal to the table's position in
					// the list, so the second name pairs with layer "1".
					if(feature.getLayerId().equals(i+"")){
						Field[] fields = iTable.getFields();
						feature.setFields(fields);
						//字段加上别名
						if(isAddCaptionField){
							FeatureQueryFilter qf=new FeatureQueryFilter();
							qf.setAddCaptionField(true);
							qf.setSelectFields("*");
							qf.setCaptionFields("");
							// This branch requires the incoming filter to be a FeatureQueryFilter,
							// because its query parameters are copied over.
							qf.setQueryParams(((FeatureQueryFilter) queryFilter).getQueryParams());
							String[] strs = ConvertCaptionFieldShortCodeUtil.convertShortCaptionField(iTable,features);
							ConvertCaptionDbSelectInterceptor interceptor = new ConvertCaptionDbSelectInterceptor();
							interceptor.afterDbSelectOption(iTable,qf,DbSelectType.PageSelect,feature,pageInfo);
							if(null!=strs)
							{
								ConvertCaptionFieldShortCodeUtil.hyData(features,strs);
							}
						}
						
					}
				}							
			}
		}
		
		return results;
	} 
	
	private List<Object> getFeaturesByPageIndex(List list,PageInfo pageInfo) {
		int pageIndex = pageInfo.getPageIndex();
		int pageSize = pageInfo.getPageSize();
		// Row count is set to the full result size, not the page size.
		pageInfo.setRowCount(list.size());
		// pageIndex is 1-based: pageIndex 2 with pageSize 10 covers indices 10 to 19, and a 15-row
		// list yields 5 features.
		int beginIndex=(pageIndex-1)*pageSize;
		int endIndex=(pageIndex)*pageSize;
		List<Feature> features = new ArrayList<Feature>();
		for (int i=beginIndex;i<endIndex;i++) {
			if(i<list.size()){
				Feature feature = (Feature)list.get(i);
				features.add(feature);
			}
		}
		// Index 0 holds the page's features and index 1 the updated PageInfo; pageSelect reads
		// index 0.
		List<Object> results= new ArrayList<Object>();
		results.add(features);
		results.add(pageInfo);
		return results;
    }
	
}
