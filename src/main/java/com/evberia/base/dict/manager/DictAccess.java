package com.evberia.base.dict.manager;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.config.DictConfig;
import com.evberia.base.dict.config.EntityConfig;
import com.evberia.base.dict.exception.DictException;

import java.util.List;
import java.util.Map;

/**
 * 
 * description: 字典数据访问功能接口
 *
 */
public interface DictAccess {
    /**
     * 
     * @description: 初始化对应配置信息
     * @param:
     *            @param cfg
     * @return: void
     */
    public void initConfig(DictConfig cfg);

    /**
     * 
     * @description: 获取指定字典项配置
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @return
     * @return: EntityConfig
     * @throws:
     */
    public EntityConfig getDictConfig(String entityCode) throws DictException;

    /**
     * 
     * @description: 获取指定字典项集合
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @return
     * @return: Map
     * @throws:
     */
    public Map getDictEntity(String entityCode) throws DictException;

    public Map getDictEntity(String entityCode,String subCode) throws DictException;
    

    /**
     * 
     * @description: 通过别名获取对应字典项集合
     * @param:
     *            @param alisaCode 字典项别名
     * @param:
     *            @return
     * @return: Map
     * @throws:
     */
    public Map getDictEntityByAlisa(String alisaCode) throws DictException;

    /**
     * 
     * @description: 获取指定字典项集合
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @return
     * @return: List
     * @throws:
     */
    public List getDictEntityList(String entityCode) throws DictException;
    

    /**
     * 
     * @description: 获取指定字典项集合
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @return
     * @return: List
     * @throws:
     */
    public List getDictEntityList(String entityCode,String subCode) throws DictException;

    /**
     * 
     * @description: 通过别名获取对应字典项集合
     * @param:
     *            @param alisaName 字典项别名
     * @param:
     *            @return
     * @return: List
     * @throws:
     */
    public List getDictEntityListByAlisa(String alisaName) throws DictException;
    
    /**
     * 
     * @description: 通过别名获取对应字典项集合
     * @param:
     *            @param alisaName 字典项别名
     * @param:
     *            @return
     * @return: List
     * @throws:
     */
    public List getDictEntityListByAlisa(String alisaName,String subCode) throws DictException;

    /**
     * 
     * @description: 获取指定字典项记录
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @param key
     * @param:
     *            @return
     * @return: DictRecord
     * @throws:
     */
    public DictRecord getDict(String entityCode, String key) throws DictException;

    /**
     * 
     * @description: 获取指定字典项记录的父记录
     * @param:
     *            @param entityCode 字典项名称
     * @param:
     *            @param key
     * @param:
     *            @return
     * @return: DictRecord
     * @throws:
     */
    public DictRecord getParentDict(String entityCode, String key)throws DictException;
    
    public DictRecord getDictByAlisa(String alisaName, String key)
    throws DictException;
    
    public DictRecord getParentDictByAlisa(String alisaName, String key)
    throws DictException;
}
