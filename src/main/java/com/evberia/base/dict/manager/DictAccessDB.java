/*
 * Loads one dictionary straight from the database on every call. It resolves the entity
 * configuration, builds a SELECT for the entity's storage type, runs it on a connection from the
 * injected DataSource and hands the rows to SqlResult2Dict.convert. A "#root" suffix on the name
 * filters rows by the entity's dyna column, "#all" skips that filter, and no suffix filters on
 * "0". Storage type "0" reads the entity's own table, while "1" reads the shared big table, either
 * flat by TableName or as a tree under a parent row. setDataSource and initConfig must both run
 * before the first query.
 */
package com.evberia.base.dict.manager;

import com.evberia.base.dict.config.EntityConfig;
import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.util.SqlResult2Dict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * description: 字典数据直接从数据库获取
 */
public class DictAccessDB extends AbstractDictAccess {

       /**
        * Supplies a new connection for each query, and the finally block below closes it again.
        */
       protected DataSource dataSource;
        
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    private final static Log log=LogFactory.getLog(DictAccessDB.class);
    public Map getDictEntity(String entityName ,String subid)throws DictException{
       
        // The full name is tried first, so an alias that itself contains "#" is found as is.
        // Otherwise the part after "#" becomes the root value, and the part before is retried as a
        // key and then translated through getEntiesByAlisa. For example, "city#32" gives root "32"
        // and name "city".
        EntityConfig enf=(EntityConfig)config.getEntitis().get(entityName);
        String dynaRootValue="0";
        if(enf==null)
        {   if(entityName.indexOf('#')==-1){
            throw new DictException("未找到字典项："+entityName);
        }
        // Only the first two pieces are used, so "a#b#c" takes root "b".
        String[] s=entityName.split("#");
        dynaRootValue=s[1];
        entityName=s[0];
        enf=(EntityConfig)config.getEntitis().get(entityName);
        if(enf==null){
            entityName=config.getEntiesByAlisa(entityName);
            enf=(EntityConfig)config.getEntitis().get(entityName);
        }
        }
        // From here on, entityName holds the configured name attribute used in SQL, not the alias
        // that was passed in.
        entityName=enf.getEntityname();
        String sqlStatement;
        String where = enf.getWhere();
        // the dyna root value comes from the caller and is bound as a parameter
        boolean bindDynaRoot=false;
        if("0".equals(enf.getTabletype())){
           // The dyna filter applies only when a dyna column is configured and the root is not
           // "all". The configured orderby comes before the pk, so ties stay in key order.
           if(null!=enf.getDyna()&&enf.getDyna().trim().length()>0&&!dynaRootValue.equalsIgnoreCase("all")) {  //按动态根值查询字典项
                        if(where!=null){
                    sqlStatement="SELECT * FROM "+entityName+" where "+enf.getDyna()+"=? and ("+where+") order by "+(enf.getOrderby()!=null?enf.getOrderby()+",":"")+enf.getPkname();
                }else{
                    sqlStatement="SELECT * FROM "+entityName+" where "+enf.getDyna()+"=? order by "+(enf.getOrderby()!=null?enf.getOrderby()+",":"")+enf.getPkname();
                }
                        // Only these two statements carry a placeholder, so this flag tells the
                        // execution step whether to bind one.
                        bindDynaRoot=true;
            } else {    //不按动态根值查询字典项
                    // This unfiltered branch orders by the pk alone.
                    if(where!=null){
                            sqlStatement="SELECT * FROM "+entityName+" where "+where+" order by "+enf.getPkname();
                        }else{
                            sqlStatement="SELECT * FROM "+entityName+" order by "+enf.getPkname();
                        }
            }    
      } else if ("1".equals(enf.getTabletype())){
          // Tree mode finds the big-table row whose content column equals the entity name, then
          // returns the rows with STATUS '1' whose parent column equals that row's rowid. If the
          // entity sets no orderby, the global orderby is used.
          if(this.config.isTreeBigTable()) {   //树型结构大表
               sqlStatement="select * from "+this.config.getBigTableName()+ " where  STATUS='1' AND "+this.config.getParent()+
               "=(select "+this.config.getRowid()+" from "+this.config.getBigTableName()+ " where "+this.config.getCommonCnt()+"='"+entityName+"') order by "+
               (enf.getOrderby()!=null?enf.getOrderby()+",":this.config.getOrderby()+",")+enf.getPkname();
          }else{
               //表代码为主键大表
               sqlStatement="SELECT * FROM "+this.config.getBigTableName()+" where TableName='"+entityName+"' order by "+
               (enf.getOrderby()!=null?enf.getOrderby()+",":this.config.getOrderby()+",")+enf.getPkname();
          }
      } else {
          // Any other entity tabletype falls back to the global tabletype with the same layouts. A
          // global value other than "0" or "1" is rejected.
          if(this.config.getTableType().equals("0")) {
              sqlStatement="SELECT * FROM "+entityName+" order by "+(enf.getOrderby()!=null?enf.getOrderby()+",":"")+enf.getPkname();
          } else  if(this.config.getTableType().equals("1")) {  
              if(this.config.isTreeBigTable()) {   //树型结构大表
                  sqlStatement="select * from "+this.config.getBigTableName()+ " where  STATUS='1' AND "+this.config.getParent()+
                  "=(select "+this.config.getRowid()+" from "+this.config.getBigTableName()+ " where "+this.config.getCommonCnt()+"='"+entityName+"') order by "+
                  (enf.getOrderby()!=null?enf.getOrderby()+",":this.config.getOrderby()+",")+enf.getPkname();
             }else{
                  //表代码为主键大表
                  sqlStatement="SELECT * FROM "+this.config.getBigTableName()+" where TableName='"+entityName+"' order by "+
                  (enf.getOrderby()!=null?enf.getOrderby()+",":this.config.getOrderby()+",")+enf.getPkname();
             }
          } else {
              throw new DictException("不支持的字典表存储类型~!");
          }    
      }
        log.debug("---->> the dict query Sql is : [ "+sqlStatement+" ]");   
            Connection conn=null;
            PreparedStatement preparedstatement=null;
            ResultSet resultset=null;
            try{
                     conn=dataSource.getConnection();
                     preparedstatement= conn.prepareStatement(sqlStatement);
                     // Binding the root must match the placeholder added above. Setting a
                     // parameter on a statement without one would raise an SQLException.
                     if(bindDynaRoot) {
                             preparedstatement.setString(1,dynaRootValue);
                     }
                     Map map=null;
                     // execute() returns false when the statement yields an update count instead
                     // of rows. In that case map stays null and null is returned.
                     if(preparedstatement.execute()) {
                             resultset=preparedstatement.getResultSet();                                
                            map=SqlResult2Dict.convert(enf,resultset,config,subid);
                            // Closing here and again in finally does no harm, because JDBC makes a
                            // second ResultSet.close() a no-op.
                            resultset.close();
                     }                    
                    return map;
            } catch (SQLException e){
                // The SQL failure is rethrown with the alias for context, and the finally block
                // still releases the resources.
                throw new DictException("载入字典"+enf.getAlisaname()+"时发生SQL异常 !",e);
            } finally {
                // Each close is wrapped on its own, so a failure closing one resource does not
                // skip closing the others. Such failures are only logged.
                if(resultset!=null){
                        try {
                                resultset.close();
                        } catch (SQLException e) {
                                log.error("关闭resultset失败",e);
                        }
                }
                if(preparedstatement!=null){
                        try {
                                preparedstatement.close();
                        } catch (SQLException e) {
                                log.error("关闭preparedstatement失败",e);
                        }
                }
                if(conn!=null){
                        try {
                            conn.close();
                    } catch (SQLException e) {
                            log.error("关闭conn失败",e);
                    }
                }
                
                
            }
            
    }
}
