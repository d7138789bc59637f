/*
 * Shows a dictionary value by reading one column straight from a database table, where type names
 * the table, property the column and code the key value. retriveValue replaces the parent's lookup
 * and is called from the parent's doStartTag. It finds the table's primary-key column through the
 * Oracle views user_constraints and user_cons_columns and caches it per table. It then selects the
 * column for the row whose key equals code. Any failure falls back to showing code itself.
 */
package com.evberia.base.dict.taglib;

import com.evberia.base.dict.util.ApplicationContextUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 字典输出,通过自动查找表的主键，以当前的code为主键值到数据库中取得对应字段的值
 *
 */
public class DictDynaWriteTag extends DictWriteTag {
	private static final Log log = LogFactory.getLog(DictDynaWriteTag.class);
	private static final String defaultSchema = "null"; // 缺省的数据库scheme
	/**
	 * The table name is upper-cased in SQL, so a lowercase type still matches the data dictionary.
	 */
	private static final String sqlPK = "select d.column_name from user_cons_columns d,user_constraints m where m.constraint_name = d.constraint_name and m.constraint_type = 'P' and m.table_name = upper(?)";
	
	/**
	 * Shared by all tag instances and request threads, keyed by type and holding one key column. A
	 * table without a primary key is never stored, so it is queried again on each use.
	 */
	private static final Map pkMap=Collections.synchronizedMap(new HashMap()); // 记录主键列的缓存
	/* 
	 * 获得应该显示的值
	 */
	@Override
	protected Object retriveValue() throws JspException {
		Object value = code; // 缺省直接原值显示
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet res = null;
		try {
			conn = ((DataSource) ApplicationContextUtil.getBean("dataSource")).getConnection();
			String pk = (String)pkMap.get(type);
			if (pk == null) { //未使用过该表的主键，自动到数据库中取得主键
				pstmt = conn.prepareStatement(sqlPK);
				pstmt.setString(1, type);
				res = pstmt.executeQuery();
				if (res.next()) {
					pk = res.getString("COLUMN_NAME");
					pkMap.put(type, pk);
					// With a composite key only the first returned column is used as the lookup
					// key.
					if (res.next())
						log.warn("表["+type+"]的主键不唯一，默认取第一个["+pk+"]...");
				}
			}
			
			if (pk != null) { // 查询字典数据
				String sql = "select " + property +" from "+ type + " where "
						+ pk + " =?";
				// The key-lookup statement is closed before the variable is reused, so it is not
				// left open.
				if (pstmt != null) pstmt.close();
				pstmt = conn.prepareStatement(sql);
				pstmt.setObject(1, code);
				if (res != null) res.close();
				res = pstmt.executeQuery();
				if(res.next()) {
					// Only the first column of the first matching row is shown. A null column
					// value returns null, and the parent then prints code instead.
					value = res.getObject(1);
				} else {
					log.warn("找不到对应的记录...");
				}
			}
			
		} catch(Exception e){
			log.error("查找字典数据失败，显示原始值...", e);
			// Any error from the connection, the key lookup or the data query shows the raw code.
			value = code;
		} finally {
            try {
                if(res != null) res.close();
            } catch(Exception e) {
            	log.error("close rs error", e);
            }
            try {
                if(pstmt != null) pstmt.close();
            } catch(Exception e) {
            	log.error("close pstmt error", e);
            }
            try {
                if(conn != null) conn.close();
            } catch(Exception e) {
            	log.error("close conn error", e);
            }
        }
		return value;
	}

}
