/*
 * Reads the dictionary XML mapping from the classpath at construction and turns it into one
 * DictConfig shared with both access strategies. The constructor parses first, then hands the
 * filled config to the database access, and to the cache access as well unless lazy cache
 * initialisation is set. The global element supplies cache flags, the default data source and the
 * shared big table with its columns. Each entity element becomes an EntityConfig registered under
 * its alias. getAccess then returns the cache access when caching is on and the database access
 * otherwise.
 */
package com.evberia.base.dict.manager;

import com.evberia.base.dict.config.DictConfig;
import com.evberia.base.dict.config.EntityConfig;
import com.evberia.base.dict.config.PropConfig;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * description: 字典配置文件解析及加载
 *
 */
public class DictsManager {
    
    private static final Log log=LogFactory.getLog(DictsManager.class);
    /**
     * Classpath resource path of the mapping, resolved against this class by getResourceAsStream.
     */
    private String config;
    private DictAccess dbAccess;
    private DictAccess cacheAccess;

    /**
     * Filled in by parseMapping and handed by reference to the access objects through initConfig.
     */
    private DictConfig dictcfg=new DictConfig();
    
    public DictsManager(String config,DictAccess dbAccess,DictAccess cacheAccess){
        this.config=config;
        this.dbAccess=dbAccess;
        this.cacheAccess=cacheAccess;    
        // Parsing must finish before initConfig, so that the access objects receive a populated
        // config.
        parseMapping();      
        dbAccess.initConfig(this.dictcfg);
        // With lazy initialisation, the cache access receives no config from this constructor.
        if(!dictcfg.isLazyInitCache())
            cacheAccess.initConfig(this.dictcfg);
       
    }

    /**
     * 
     * @description: 解析dict配置文件
     * @param:
     *             @return: void
     */
    private void parseMapping() {

        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            log.warn("failed to disable external entities for dict mapping", e);
        }
        // parse dict config
        Document doc;
        try {
            // A malformed document is turned into an unchecked exception, so construction fails
            // outright.
            doc = reader.read(DictsManager.class.getResourceAsStream(this.config));
        } catch (DocumentException e) {
            throw new RuntimeException("字典配置文件读取失败...",e);
        }
        log.info(" start load dict mapping....");
        Element root = doc.getRootElement();
       if (root != null) {
            // The global element and its ds attribute are required. cachable and lazyInitCache are
            // optional, and when absent they leave the DictConfig defaults in place.
            Element gl=root.element("global");
            Attribute cable=gl.attribute("cachable");
            if(cable!=null)
            {
                dictcfg.setUseCache(cable.getValue());
                log.debug("       load the dict cacheflag success...");
            }
            Attribute initcable=gl.attribute("lazyInitCache");
            if(initcable!=null)
            {
                dictcfg.setLazyInitCache(initcable.getValue());
                log.debug("       load the dict initcacheflag success...");
            }
            Attribute ds=gl.attribute("ds");
            if(ds==null)            
                throw new RuntimeException("字典配置文件默认数据源未配置...");
            else
            this.dictcfg.setDs(ds.getValue());            
            log.debug("        load the dict dataSource success...");
            
           
           // The table element names the shared big table used by tabletype "1" entities.
           // tree="true", in any case, selects the parent/rowid layout.
           Element table=gl.element("table");
           if(table!=null)
           {
               Attribute tablename=table.attribute("name");
               this.dictcfg.setBigTableName(tablename.getValue());
               Attribute tree=table.attribute("tree");
               if(tree!=null)  
                    this.dictcfg.setTreeBigTable(tree.getValue().equalsIgnoreCase("true"));
               log.debug("       load the dict common table success...");
           }
           Element commcol=gl.element("column");
           if(commcol!=null)  {
               // When the column element is present, pk, content, parent and rowid are read
               // unconditionally, so each must be present. orderby is optional and becomes the
               // default sort for big-table entities.
               Attribute cpk=commcol.attribute("pk");
               Attribute ccnt=commcol.attribute("content");
               this.dictcfg.setCommonPK(cpk.getValue());
               this.dictcfg.setCommonCnt(ccnt.getValue());
               //树结构表项所需字段
               Attribute parent=commcol.attribute("parent");
               Attribute rowid=commcol.attribute("rowid");
               this.dictcfg.setParent(parent.getValue());
               this.dictcfg.setRowid(rowid.getValue());
               
               Attribute orderby=commcol.attribute("orderby");
               if(orderby!=null)
               {
                   this.dictcfg.setOrderby(orderby.getValue());
                   log.debug("        load the dict orderby success...");
               }
               log.debug("       load the dict common column success...");
           }
           
           Element ens = root.element("entities");      
            // The entities-level tabletype defaults to "0" and is the fallback for each entity
            // without its own.
            String type=ens.attributeValue("tabletype");
            if(type==null) type="0";
            this.dictcfg.setTableType(type);
           log.debug("        loaded the dict entity type["+type+"]...");
           log.debug("        start load the dict entity list...");       
            
            Iterator dics = ens.elementIterator("entity");  
            while (dics.hasNext()) {
                EntityConfig encfg=new EntityConfig();
                Element en = (Element) dics.next();
                 Attribute alisaatt=en.attribute("alisa");
                 Attribute nameatt=en.attribute("name");

                 // The name attribute is required, and its value becomes the table or code name
                 // used in queries.
                 String enName=nameatt.getValue();
                 if(enName==null)
                     throw new RuntimeException("实体名[name]不能为空...");
                 else
                     encfg.setEntityname(enName);
                 
                 // The alias defaults to the name and is replaced only by a non-blank alisa
                 // attribute. For example, name="T_AREA" with alisa="area" registers the entity as
                 // "area".
                 String alisa=enName; 
                 if(alisaatt!=null)
                 {
                     String tm=alisaatt.getValue();
                     if(tm!=null&&!tm.trim().equals(""))
                         alisa=tm;
                 }
                encfg.setAlisaname(alisa);

                // An entity without a ds attribute inherits the global data source.
                Attribute dsatt=en.attribute("ds");  
                 String enDS=null;
                 if(dsatt!=null)
                     enDS=dsatt.getValue();
                 else 
                     enDS=this.dictcfg.getDs();
                encfg.setDs(enDS);
                Attribute orderatt=en.attribute("orderby");          
                if(orderatt!=null)
                 encfg.setOrderby(orderatt.getValue());
                
                Attribute whereAttrib = en.attribute("where");
                if(whereAttrib!=null){
                    // A literal "&lt;" left in the attribute value is replaced with "<" before the
                    // clause is stored.
                    encfg.setWhere(whereAttrib.getValue().replaceAll("&lt;", "<"));
                }
                
                //实体类型-支持表或字段存储
                String tabletype= en.attributeValue("tabletype");
                if (tabletype==null)
                    tabletype=this.dictcfg.getTableType();
                encfg.setTabletype(tabletype);
                // Own-table entities take pk, content and dyna from the entity element. Any other
                // type uses the common pk and content columns and gets no dyna column, so the root
                // filter never applies to it.
                if(tabletype.equalsIgnoreCase("0")) {   //表方式存储，需要另外配置
                    encfg.setPkname(en.attributeValue("pk")); 
                    encfg.setDescname(en.attributeValue("content"));
                    encfg.setDyna(en.attributeValue("dyna"));
                } else {  //字段方式存储，公共表
                    encfg.setPkname(this.dictcfg.getCommonPK());
                    encfg.setDescname(this.dictcfg.getCommonCnt());
                }
                
                
                // Records the name/alias pair that DictAccessDB consults through getEntiesByAlisa
                // when a name is not a registered key.
                dictcfg.addEntiy2Alisa(enName,alisa);
                Iterator props = en.elementIterator("property"); 
                while(props.hasNext())
                {
                    Element prop=(Element)props.next();
                    // Each property element contributes one column to the entity's property list,
                    // in document order.
                    String column=prop.attributeValue("column");
                    PropConfig pc=new PropConfig(column);
                    encfg.addProps(pc);
                }
                log.debug("               load the dict [ "+alisa +" ]" );
                // Entities are keyed by alias, which is the name callers pass to the access
                // classes.
                dictcfg.addEntity(encfg.getAlisaname(),encfg);

            }        
    }
        log.debug("complete load the dict entity list...");
        log.info(" load  dicts mapping successful...");
    }
    public DictAccess getAccess()
    {
        // The choice is made on each call from the cachable flag read at parse time.
        if(this.dictcfg.isUseCache()) {
            return this.cacheAccess;
        } else {
            return this.dbAccess;
        }
        
        
    }


}
