/*
 * Holds one dictionary's settings as filled in by setters: table layout columns, cache flags, data
 * source and ordering. It also holds two alias tables and a map of entity configurations keyed by
 * alias. addEntiy2Alisa writes both alias tables together, so lookups work in either direction.
 * addEntity logs a warning on a repeated alias and keeps the later configuration.
 */
package com.evberia.base.dict.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DictConfig implements Serializable {


    /**
     * Used only for the duplicate-alias warning in addEntity.
     */
    private static final Log log = LogFactory.getLog(DictConfig.class);

    private String bigTableName; //大表名称(仅对tree表类型有效)
    private boolean treeBigTable=false; //大表类型是否树表
    private String parent;
    private String rowid;
    private String commonPK;
    private String commonCnt; //大表的内容字段

    private boolean useCache; //是否使用缓存
    private boolean lazyInitCache=false; //是否延迟初始化缓存

    private String tableType; //存表示方式
    private String ds;
    private String orderby;
    /**
     * Entity-to-alias table, with alisa2Entiy as its reverse; only addEntiy2Alisa fills either
     * one.
     */
    private Properties entiy2Alisa=new Properties();
    private Properties alisa2Entiy=new Properties();
    /**
     * Raw map from entity alias to EntityConfig.
     */
    private Map entitis = new HashMap();

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public boolean isUseCache() {
        return useCache;
    }

    /**
     * Only the exact lowercase string "true" enables caching; "TRUE", "yes" or null all give
     * false.
     */
    public void setUseCache(String useCache) {
        if("true".equals(useCache)) {
            this.useCache = true;
        }else {
            this.useCache=false;
        }
    }

    public boolean isLazyInitCache() {
        return lazyInitCache;
    }

    /**
     * Same parsing as setUseCache: only exact "true" enables lazy init.
     */
    public void setLazyInitCache(String lazyInitCache) {
        if("true".equals(lazyInitCache)) {
            this.lazyInitCache = true;
        }else{
            this.lazyInitCache = false;
        }
    }


    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getRowid() {
        return rowid;
    }

    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    public String getCommonPK() {
        return commonPK;
    }

    public void setCommonPK(String commonPK) {
        this.commonPK = commonPK;
    }

    public String getCommonCnt() {
        return commonCnt;
    }

    public void setCommonCnt(String commonCnt) {
        this.commonCnt = commonCnt;
    }

    /**
     * Returns null when the alias was never registered.
     */
    public String getEntiesByAlisa(String alisa){
        return alisa2Entiy.getProperty(alisa);
    }

    public boolean isTreeBigTable() {
        return treeBigTable;
    }

    public void setTreeBigTable(boolean treeBigTable) {
        this.treeBigTable = treeBigTable;
    }

    public String getBigTableName() {
        return bigTableName;
    }

    public void setBigTableName(String bigTableName) {
        this.bigTableName = bigTableName;
    }

    /**
     * Properties rejects null keys and values with a NullPointerException. Re-aliasing an entity
     * leaves the old reverse entry in place: adding ("A","x") and then ("A","y") makes A map to y,
     * while both x and y still map back to A.
     */
    public void addEntiy2Alisa(String ent,String alisa){
        entiy2Alisa.setProperty(ent,alisa);
        alisa2Entiy.setProperty(alisa,ent);
    }

    public String getAlisaByEntiy(String ent){
        return entiy2Alisa.getProperty(ent);
    }

    /**
     * Returns the field itself, so changes made by callers affect this config.
     */
    public Map getEntitis(){
        return this.entitis;
    }

    public void addEntity(String entityAlisa,EntityConfig cfg) {
        // On a duplicate alias the warning is logged, then put replaces the earlier configuration.
        if(entitis.containsKey(entityAlisa)){
            log.warn("字典配置中实体别名["
                    +entityAlisa
                    +"]重复，后一个配置将覆盖前一个");
        }
        entitis.put(entityAlisa,cfg);
    }

    @Override
    public String toString() {
        // Covers the table, cache and alias fields but not ds, orderby or lazyInitCache, and ends
        // with a newline.
        final StringBuffer sb = new StringBuffer();
        sb.append("DictConfig");
        sb.append("{bigTableName='").append(bigTableName).append('\'');
        sb.append(", treeBigTable=").append(treeBigTable);
        sb.append(", parent='").append(parent).append('\'');
        sb.append(", rowid='").append(rowid).append('\'');
        sb.append(", commonPK='").append(commonPK).append('\'');
        sb.append(", commonCnt='").append(commonCnt).append('\'');
        sb.append(", useCache=").append(useCache);
        sb.append(", tableType='").append(tableType).append('\'');
        sb.append(", entiy2Alisa=").append(entiy2Alisa);
        sb.append(", alisa2Entiy=").append(alisa2Entiy);
        sb.append(", entitis=").append(entitis);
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

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
