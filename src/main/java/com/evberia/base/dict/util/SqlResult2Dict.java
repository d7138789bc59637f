/*
 * Turns the rows of a JDBC ResultSet into a map of DictRecord objects keyed by each row's
 * primary-key value. convert first rewrites the optional filter with getFilter. For each row it
 * then asks evalFilter whether to keep it; evalFilter runs the expression on the shared BeanShell
 * interpreter with the current row bound as res. Each kept row has either every result column or
 * only the configured property columns copied into a DictRecord.
 */
package com.evberia.base.dict.util;

import bsh.EvalError;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.config.DictConfig;
import com.evberia.base.dict.config.EntityConfig;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 把SQL查询出来的resultSet转换为系统的Map结构<br>
 */
public class SqlResult2Dict {

	private static final Log log = LogFactory.getLog(SqlResult2Dict.class);

	private SqlResult2Dict() {}

	/**
	 * 根据过滤条件判断查询结果集是否需要转换
	 * 
	 * @param v
	 * @param filter
	 * @return
	 */
	private static synchronized boolean evalFilter(Object v, String filter) {
		if (filter == null)
			return true;
		boolean result = false;
		Object obj;

		try {
			BeanShell.getInstance().set("res", v);
			obj = BeanShell.getInstance().eval(filter);
		} catch (EvalError evalError) {
			log.error("过滤条件执行出错：" + filter, evalError);
			return false;
		}

		if (obj instanceof Boolean)
			result = (Boolean) obj;

		return result;
	}
	
	//{xyz}=='111' 
	private static String getFilter(String filter){
		if(filter == null)
			return null;
		// Each {name} becomes res.getString("name"). For {xyz}=='111' the split gives two pieces:
		// the first pass rewrites the braces, the second finds none, leaving
		// res.getString("xyz")=='111'.
		int n = filter.split("[{]").length;
		for(int i=0;i<n;i++){
			filter = filter.replaceFirst("[{]", "res.getString(\"");
			filter = filter.replaceFirst("[}]", "\")");
		}
		return filter;		
	}

	/**
	 * @param entityConfig,
	 *            存放DB-SQL的配置对象<br>
	 * @param resultSet,
	 *            查询对象数据对象<br>
	 * @param dictConfig,
	 *            数据字典配置信息,其中定义的了字典表中普通字段的别名
	 * @param filter,过滤条件
	 *            没有此实体参数传入空<br>
	 * @throws SQLException
	 */
	public static Map convert(EntityConfig entityConfig, ResultSet resultSet, DictConfig dictConfig, String filter)
			throws SQLException {
		Map map = new StaticOrderMap();
		String entname = entityConfig.getEntityname();
		Map ps = entityConfig.getProps();
		
		filter = getFilter(filter);

		if (filter != null) {
			log.debug("在表[" + entname + "]应用过滤条件：" + filter);
		}

		// With no configured properties, every column named in the metadata is copied; otherwise
		// only the property names are read, looked up by name.
		if (ps == null || ps.size() == 0) {
			ResultSetMetaData m = resultSet.getMetaData();
			int columnCount = m.getColumnCount();
			while (resultSet.next()) {

				if (evalFilter(resultSet, filter)) {
					DictRecord vo = new DictRecord(entname);
					for (int i = 1; i <= columnCount; i++) {
						String columnName = m.getColumnName(i);
						if (entityConfig.getPkname().equalsIgnoreCase(columnName))
							vo.setDictID(resultSet.getString(columnName));
						else if (entityConfig.getDescname().equalsIgnoreCase(columnName))
							vo.setDictContent(resultSet.getString(columnName));

						// Key and description columns still fall through to here, so every copied
						// column is also stored as an attribute.
						vo.setAttribute(columnName, resultSet.getString(columnName));
					}

					map.put(resultSet.getString(entityConfig.getPkname()), vo);
				}
			}
		} else {
			Set props = ps.keySet();
			// 将数据库里的各目录原始数据依次组装成DictRecord类
			while (resultSet.next()) {
				if (evalFilter(resultSet, filter)) {
					DictRecord vo = new DictRecord(entname);
					Iterator it = props.iterator();

					while (it.hasNext()) {
						String propsName = (String) it.next();
						String columnValue = resultSet.getString(propsName);
						if (propsName.equalsIgnoreCase(entityConfig.getPkname()))
							vo.setDictID(columnValue);
						else if (propsName.equalsIgnoreCase(entityConfig.getDescname()))
							vo.setDictContent(columnValue);

						vo.setAttribute(propsName, columnValue);
					}

					map.put(resultSet.getString(entityConfig.getPkname()), vo);
				}
			}
		}

		return map;
	}
}
