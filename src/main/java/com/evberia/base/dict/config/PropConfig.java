/*
 * Serializable holder for a single column name, used by EntityConfig.addProps as one property
 * entry. toString prints it as PropConfig{columnName=...}, with no quotes around the name.
 */
package com.evberia.base.dict.config;

import java.io.Serializable;

/**    
 * 功能:   -- 元素属性配置 
 */
public class PropConfig  implements Serializable {


    private String columnName;

    public PropConfig(){}

    public PropConfig(String id)
    {
        columnName=id;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String toString() {
	final StringBuffer buf = new StringBuffer();
	buf.append("PropConfig");
	buf.append("{columnName=").append(columnName);
	buf.append('}');

	return buf.toString();
}
}
