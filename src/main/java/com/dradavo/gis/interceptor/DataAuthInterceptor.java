package com.dradavo.gis.interceptor;

import com.dradavo.core.session.CurrentSessionHelper;
import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.interceptor.AbstractDbSelectInterceptor;
import com.dradavo.data.general.interceptor.IDbSelectInterceptor;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.joint.resouces.model.DataresourcesDataModel;
import com.dradavo.joint.resouces.model.DataresourcesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * 各种数据库操作前、后拦截类
 * 1、目前实现的是查询数据量前，可将SQL注入，实现权限过滤
 */
@Component("dataAuthService")
@Deprecated
public class DataAuthInterceptor extends AbstractDbSelectInterceptor implements IDbSelectInterceptor {

	/**
	 * Stateless: every call reads the current session itself.
	 */
	public DataAuthInterceptor() {
	}

	@Override
	public void afterDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, Object t, PageInfo pageInfo) {
		if (queryFilter instanceof FeatureQueryFilter) {
			afterGisAuth(table, queryFilter, (List) t);
		} else if (queryFilter instanceof QueryFilter) {

		}
	}

	@Override
	public Object beforeDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo) {
		// With no session this literal is kept, and the reference comparison below returns before
		// the session is used.
		String userName = "";
		HttpSession httpSession = CurrentSessionHelper.getCurrentSession();
		if (null != httpSession) {
			userName = httpSession.getAttribute("username") + "";
		}
        if (userName == ""){
            return  null;
        }
		// Without a rule list the query runs unfiltered.
		List<DataresourcesModel> dataAuths = (List<DataresourcesModel>)httpSession.getAttribute("dataAuths");
        if(dataAuths == null){
        	return null;
		}
		// Both branches change the filter in place; the return value is always null.
		if (queryFilter instanceof FeatureQueryFilter) {
			gisAuth(table, queryFilter, dataAuths);
		} else if (queryFilter instanceof QueryFilter) {
			misAuth(table, queryFilter, dataAuths);
		}
		return null;
	}

	private void afterGisAuth(ITable table, IQueryFilter queryFilter, List list) {
		FeatureQueryFilter featureQueryFilter = (FeatureQueryFilter) queryFilter;
		// Row filtering after the query runs only when the filter asks for it.
		if (!featureQueryFilter.getisSetAfterAuth()){
			return;
		}
        HttpSession httpSession = CurrentSessionHelper.getCurrentSession();
        List<DataresourcesModel> dataAuths = httpSession == null ? null : (List<DataresourcesModel>)httpSession.getAttribute("dataAuths");
        if(dataAuths == null || dataAuths.size() == 0){
			return ;
		}
		Map<String, Object> queryMap = featureQueryFilter.getQueryParams();
		// Only IDENTIFY results are filtered; the list is changed in place so the caller sees the
		// result.
		if ("IDENTIFY".equals(queryMap.get("queryType"))){
		    List<Feature> resultList = new ArrayList<Feature>();
			for(Feature feature: (List<Feature>) list){
				boolean isAuth = false;
				boolean isSetAuth = false;
				for(DataresourcesModel model:dataAuths){
					List<DataresourcesDataModel>childTables=model.getResourcesData();
					String querySql = "";

					// A feature is kept if no rule names this table, or if any rule for it
					// matches.
					for(DataresourcesDataModel dataresourcesDataModel :childTables){
						if (table.getTableName().equals(dataresourcesDataModel.getCode())){
                             isSetAuth = true;
                             querySql = dataresourcesDataModel.getSql();
                             if (this.checkOrSql(querySql,feature)){
                            	 isAuth = true;
							 }
						}
					}
				}
				if (!isSetAuth){
					resultList.add(feature);
				}
				if (isAuth){
					resultList.add(feature);
				}
			}
			list.clear();
			list.addAll(resultList);
        }
	}

	private boolean checkOrSql(String querySql,Feature feature){
		boolean checkOrSql = false;
		// Case-insensitive whole-word split: "a='1' or b='2'" gives two terms, and any one passing
		// is enough.
		String[] orList = querySql.split("(?i)\\bOR\\b");
		for(String orStr:orList){
			boolean checkAndSql = this.checkAndSql(orStr,feature);
			if (checkAndSql){
				checkOrSql = true;
			}
		}
		return checkOrSql;
	}

	private boolean checkAndSql(String orStr,Feature feature){
		boolean checkAndSql = true;
		String[] andList = orStr.split("(?i)\\bAND\\b");
		for(String sql:andList){
			boolean checkField = this.checkField(sql,feature);
			if (!checkField){
				checkAndSql = false;
			}
		}
		return checkAndSql;
	}

	private boolean checkField(String sql,Feature feature){
		boolean checkField = false;
		// Parentheses are dropped and only "field = value" is tested: "(NAME = 'x')" needs
		// attribute NAME to read "x". A term without "=" never passes.
		sql = sql.replace("(","");
		sql = sql.replace(")","");
		String[] keyList = sql.split("=");
		if (keyList.length > 1){
			String field = keyList[0].trim();
			String value = keyList[1].trim().replaceAll("'","");
			// Feature attributes must be a HashMap or this cast throws.
			HashMap attributesMap = (HashMap)feature.getAttributes();
			if (attributesMap.containsKey(field)){
				String _value = Objects.toString(attributesMap.get(field), null);
				if (value.equals(_value)){
					checkField = true;
				}
			}
		}
		return checkField;
	}
	/**
	 * The query params must hold "where", or the equals call below throws.
	 */
	private void gisAuth(ITable table, IQueryFilter queryFilter, List<DataresourcesModel> dataAuths) {
		FeatureQueryFilter featureQueryFilter = (FeatureQueryFilter) queryFilter;
		Map<String, Object> queryMap = featureQueryFilter.getQueryParams();
		//设置鉴权条件
		String where =(String) queryMap.get("where");
        String authSql = "";
        for(DataresourcesModel dataresourcesModel:dataAuths){
            List<DataresourcesDataModel> childTables = dataresourcesModel.getResourcesData();
            String querySql = "";
            for (DataresourcesDataModel dataresourcesDataModel:childTables){
                if(table.getTableName().equals(dataresourcesDataModel.getCode())){
					querySql = "("+dataresourcesDataModel.getSql()+")";
                    // Rules "a=1" and "b=2" give "(a=1) OR (b=2)"; the trailing " OR " is 4
                    // characters.
                    authSql+=(querySql+" OR ") ;
                }
            }
        }
        if (authSql.length() > 0) {
            authSql = authSql.substring(0, authSql.length() - 4);
        }
		// An empty caller clause is replaced by the rules, which may also be empty.
		if (where.equals("")){
            where = authSql;
		} else{
		    if (!authSql.equals("")){
		        // An unbalanced caller clause could close the added parenthesis and leave the
		        // rules outside the AND.
		        if (!isBalanced(where)) {
		            throw new IllegalArgumentException("where");
		        }
                where = "(" + where + ") AND ("+authSql+")";
            }
        }

		queryMap.put("where",where);
		featureQueryFilter.setQueryParams(queryMap);
	}

	private static boolean isBalanced(String sql) {
		int depth = 0;
		boolean inQuote = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// A quote toggles quoting, so a doubled '' leaves the state as it was and brackets
			// inside quotes are ignored.
			if (c == '\'') {
				inQuote = !inQuote;
			} else if (!inQuote) {
				if (c == '(') {
					depth++;
				} else if (c == ')' && --depth < 0) {
					return false;
				}
			}
		}
		return depth == 0 && !inQuote;
	}

	private void misAuth(ITable table, IQueryFilter queryFilter, List<DataresourcesModel> dataAuths) {
		String authSql = "";
		for(DataresourcesModel dataresourcesModel:dataAuths){
			List<DataresourcesDataModel> childTables = dataresourcesModel.getResourcesData();
            String querySql = "";
            for (DataresourcesDataModel dataresourcesDataModel:childTables){
                if(table.getTableName().equals(dataresourcesDataModel.getCode())){
					querySql = "("+dataresourcesDataModel.getSql()+")";
                    authSql+=(querySql+" OR ") ;
                }
            }
		}
		// With no rule for this table the security filter is set to the empty string.
		if (authSql.length() > 0) {
			authSql = authSql.substring(0, authSql.length() - 4);
		}
		queryFilter.setSecurityFilter(authSql);
	}

	@Override
	public String getInterceptorName() {
		return "";
	}
}
