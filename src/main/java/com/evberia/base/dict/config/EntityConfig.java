/*
 * Holds the string settings for one dictionary entity: entity name, alias, pk, description, table
 * type, data source, where, orderby and a dyna flag. It also holds a map of PropConfig entries
 * keyed by column name. Every field is filled through setters and read back unchanged. toString
 * prints only part of this state.
 */
package com.evberia.base.dict.config;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class EntityConfig implements Serializable {

    private String entityname;
    private String alisaname;
    private String pkname;
    private String descname;
    private String tabletype;
    private String ds;
    private String where;
    private String orderby;
	/**
	 * Stored as a string, not a boolean, and reached only through getDyna and setDyna.
	 */
	private String isDyna;

    /**
     * Commons-collections HashedMap whose keys are column names and whose values are PropConfig
     * objects.
     */
    private Map props=new HashedMap();//配置属性字段
    public String getDescname() {
        return descname;
    }
    public void setDescname(String descname) {
        this.descname = descname;
    }
    public String getTabletype() {
        return tabletype;
    }
    public void setTabletype(String tabletype) {
        this.tabletype = tabletype;
    }
    public String getPkname() {
        return pkname;
    }
    public void setPkname(String pkname) {
        this.pkname = pkname;
    }
    public String getEntityname() {
        return entityname;
    }
    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getAlisaname() {
        return alisaname;
    }
    public void setAlisaname(String alisaname) {
        this.alisaname = alisaname;
    }
	public String getDyna() {
		return isDyna;
	}

	public void setDyna(String dyna) {
		isDyna = dyna;
	}

	/**
	 * Returns the live map, so edits made by the caller change this config.
	 */
	public Map getProps() {
        return props;
    }
    /**
     * Entries are keyed by column name, so adding a second PropConfig with the same column name
     * replaces the first.
     */
    public void addProps(PropConfig prop){
        this.props.put(prop.getColumnName(),prop);
    }

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		// Output starts with Object's default class-name-and-hash text and a newline. ds, where,
		// orderby and the dyna flag are left out.
		sb.append(super.toString());sb.append('\n');
		sb.append("EntityConfig");
		sb.append("{entityname='").append(entityname).append('\'');
		sb.append(", alisaname='").append(alisaname).append('\'');
		sb.append(", pkname='").append(pkname).append('\'');
		sb.append(", descname='").append(descname).append('\'');
		sb.append(", tabletype='").append(tabletype).append('\'');
		sb.append(", props=").append(props);
		sb.append('}');
		sb.append('\n');
		return sb.toString();
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}
}
