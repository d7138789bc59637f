/*
 * Shared lookup layer for dictionaries. Subclasses supply getDictEntity(name, subid), which
 * returns a map keyed by record key, and every lookup here funnels into it. initConfig must run
 * first, because getDictConfig and subclass queries read the stored DictConfig. List lookups cast
 * that map to StaticOrderMap and return its ordered values. Single-record lookups return an empty
 * DictRecord when the key is absent, and a "#all" suffix reaches records under any root.
 */
package com.evberia.base.dict.manager;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.config.DictConfig;
import com.evberia.base.dict.config.EntityConfig;
import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.util.StaticOrderMap;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * description: 缓存数据提供公共实现类
 *
 */
public abstract class AbstractDictAccess implements DictAccess {
    private static Log log=LogFactory.getLog(AbstractDictAccess.class);
    protected DictConfig config;
    public void initConfig(DictConfig cfg)
    {
        this.config=cfg;
    }

    /**
     * Entities are registered under their alias, so entityName must be that alias. An unknown name
     * throws instead of returning null.
     */
    public EntityConfig getDictConfig(String entityName)throws DictException
    {
        Object o=config.getEntitis().get(entityName);
        if(o==null)
            throw new DictException("不存在字典:"+entityName);
        return (EntityConfig)o;  
    }
    
    /**
     * Every one-argument map and list lookup reaches the subclass through here, with subid left
     * null.
     */
    public Map getDictEntity(String entityName)throws DictException
    {
        return getDictEntity(entityName,null);
     
    }
    public Map getDictEntityByAlisa(String alisaName)throws DictException
    {
        return getDictEntity(alisaName); 
    }
    
    
    public List getDictEntityList(String entityName)throws DictException
    {
        // The cast requires the subclass to return a StaticOrderMap. A null map, which
        // DictAccessDB returns when the statement yields no result set, fails here with a
        // NullPointerException.
        StaticOrderMap map=(StaticOrderMap)getDictEntity(entityName);        
        return map.getValues();
     
    }
    public List getDictEntityList(String entityName,String subStr)throws DictException
    {
        StaticOrderMap map=(StaticOrderMap)getDictEntity(entityName,subStr);        
        return map.getValues();
     
    }
    
    public List getDictEntityListByAlisa(String alisaName)throws DictException
    {
        return getDictEntityList(alisaName);
    }
    
    public List getDictEntityListByAlisa(String alisaName,String subid)throws DictException
    {
        return getDictEntityList(alisaName,subid);
    }
    
    public DictRecord getDict(String entityName,String key)throws DictException
    {
        // A missing key yields a fresh empty DictRecord rather than null, so callers never get
        // null from this method.
        Map map=getDictEntity(entityName);
        Object obj=map.get(key);
        if(obj!=null)
            return (DictRecord)obj;
        else
            return new DictRecord();
    }
    public DictRecord getParentDict(String entityName,String key)throws DictException
    {
            // The entity's dyna column names the attribute that holds the parent key. Both reads
            // use the "#all" variant, so child and parent are found whatever root they sit under.
            // For example, with dyna "PID", key "101" whose PID is "1" returns the record keyed
            // "1".
            String parentID=getDictConfig(entityName).getDyna();
            DictRecord  dict=getDict(entityName+"#all",key);      
            String pid= dict.getAttribute(parentID).toString();
            dict=getDict(entityName+"#all",pid);            
            return dict;     
    }
    public DictRecord getDictByAlisa (String alisaName,String key) throws DictException{
        // An alias with a "#" suffix is cut back to its base and always read as "#all". For
        // example, "area#5" with key "101" looks up "area#all", and the root after "#" is dropped.
        int i=alisaName.indexOf("#");
        if(i!=-1){
                alisaName=alisaName.substring(0,i);
                return getDict(alisaName+"#all",key);
        }else{
                return getDict(alisaName,key);
        }
        
    }    
    public DictRecord getParentDictByAlisa(String alisaName,String key)throws DictException{
            return getParentDict(alisaName,key);
    }
    
    public static void main(String[] args) {
        System.out.println("aa#all".substring(0,2));
    }
   
}
