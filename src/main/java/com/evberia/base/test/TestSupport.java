/*
 * Base class for Spring JUnit 4 integration tests that seeds and cleans three databases from a
 * per-class SQL script and starts HSF before each class. Before the first test of a class, the
 * script named after that class is parsed into a static map keyed by phase (pre or del) and then
 * by center (number, card, user), and the pre statements run. After the class, the del statements
 * run and the map is cleared. Subclasses can time a block with start and end.
 */
package com.evberia.base.test;

import com.evberia.base.util.DbUtils;
import com.evberia.base.util.DeleteHsfUUIDFileUtils;
import com.taobao.hsf.standalone.HSFEasyStarter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.AbstractJUnit4SpringContextTests;

/**
 * 单元测试支持类：适用于Spring项目集成测试场景
 * 
 */
@ContextConfiguration(locations = {"classpath:spring-test.xml"})
public class  TestSupport extends AbstractJUnit4SpringContextTests {
    private static final Logger log = LoggerFactory.getLogger(TestSupport.class);

    /*
     * 配置数据库数据前缀
     */
    /** 号码中心前缀 */
    public static final String NUMBER_CENTER_DB_PREFIX = "number";
    /** 卡中心数据库前缀*/
    public static final String CARD_CENTER_DB_PREFIX = "card";
    /** 用户中心前缀*/
    public static final String USER_CENTER_DB_PREFIX = "user";
    /** 键与sql之间的连接符号 */
    public static final String CONNECT_SYMBOL_WITH_SQL = "=>";
    /** 前置sql */
    public static final String BEFORE_SQL = "pre";
    /** 后置sql */
    public static final String AFTER_SQL = "del";
    /** 分割符 */
    public static final String CONNECT_SYMBOL_WITH_PREFIX = "->";
    /** 包名分隔符 */
    public static final String PACKAGE_SEPARATOR = "\\.";

    //保存执行sql的map，一级key：前置，后置；二级key：各中心；三级list：sql集合
    private static  Map<String, Map<String, List<String>>> sqlMap = new HashMap<>();

    private static DbUtils numDbUtils;

    private static DbUtils cardDbUtils;

    private static DbUtils userDbUtils;

    // Static so that parsing and the pre statements happen only on the first @Before of a class,
    // not before every test method. afterInvokSql resets it for the next class.
    private static boolean isAnalysisSqlFile = false;

    protected long startTime;
    protected long endTime;

    // Injected per instance but stored statically, because invokSql also runs from the static
    // @AfterClass hook, where no instance exists.
    @Autowired
    public void setNumDbUtils(DbUtils numDbUtils) {
        TestSupport.numDbUtils = numDbUtils;
    }

    @Autowired
    public void setCardDbUtils(DbUtils cardDbUtils) {
        TestSupport.cardDbUtils = cardDbUtils;
    }

    @Autowired
    public void setUserDbUtils(DbUtils userDbUtils) {
        TestSupport.userDbUtils = userDbUtils;
    }

    protected long start(){
        startTime = System.currentTimeMillis();
        return startTime;
    }

    // Logs start, end and their difference in milliseconds. If start was never called, startTime
    // is still zero and the elapsed value equals the end timestamp.
    protected long end(){
        endTime  = System.currentTimeMillis();
        log();
        return endTime;
    }

    protected  void log(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n开始时间 : ").append(startTime);
        sb.append("\n结束时间 : ").append(endTime);
        sb.append("\n执行时间 : ").append(endTime-startTime);
        // logger is the logging field inherited from the Spring test base class, not the static
        // log declared above.
        logger.info(sb.toString());
    }

    @BeforeClass
    public static void beforeClass(){
        //测试前删除HSF的UUID文件
        DeleteHsfUUIDFileUtils.deleteHsfUUIDFile();
        String path = System.getenv("taobao-hsf");
        if(null==path) {
            log.error("请配置环境变量taobao-hsf,如果以配置请注销电脑重新登录再次尝试！");
        } else {
            path = path.replace("\\", "/");
        }
        HSFEasyStarter.startFromPath(path);
    }

    /**
     * 需要等待表数据同步到ES时返回true；不需要等待同步的话，则返回false,默认返回false;
     */
    protected boolean isNeedWaitForSynchronizationToEsEnd(){
        return false;
    }

    // This runs in @Before rather than @BeforeClass because analysisSqlFile needs the concrete
    // subclass through getClass(), which a static method cannot reach.
    @Before
    public void beforeInvokSql() {
        if (isAnalysisSqlFile){
            return;
        }
        isAnalysisSqlFile = true;
        //解析sql文件
        analysisSqlFile();
        //执行前置sql
        invokSql(BEFORE_SQL);
        if (isNeedWaitForSynchronizationToEsEnd()){
            try{
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @AfterClass
    public static void afterInvokSql(){
        //执行后置sql
        invokSql(AFTER_SQL);
        //下一个测试类重新解析并执行它自己的sql文件
        isAnalysisSqlFile = false;
        sqlMap.clear();
    }


    // Runs every statement stored under the given phase, sending each center's list to its own
    // DbUtils; center keys other than number, card or user are skipped. One try wraps the whole
    // loop, so the first failing statement is logged with its text and the statements after it do
    // not run. The outer map is a HashMap, so centers run in no fixed order.
    protected static void invokSql(String key)  {
        String doingSql = null;
        try {
            Map<String, List<String>> map = sqlMap.get(key);
            if(map == null || map.size() == 0) {
                return;
            }

            Iterator<Map.Entry<String, List<String>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();
                List<String> sqls = entry.getValue();
                switch (entry.getKey()){
                    case NUMBER_CENTER_DB_PREFIX:
                        for (String sql : sqls){
                            doingSql = sql;
                            numDbUtils.execute(sql,null);
                        }
                        break;
                    case CARD_CENTER_DB_PREFIX:
                        for (String sql : sqls){
                            doingSql = sql;
                            cardDbUtils.execute(sql,null);
                        }
                        break;
                    case USER_CENTER_DB_PREFIX:
                        for (String sql : sqls){
                            doingSql = sql;
                            userDbUtils.execute(sql,null);
                        }
                        break;
                }
            }
        }catch (Exception e){
           log.error("执行sql{"+doingSql+"}出错了！请检查配置文件中的sql！",e);
        }

    }

    // Locates the script from the test class name. For com.a.service.impl.FooTest, splitting on
    // dots gives five parts, and index length-3 is service, so the classpath resource is
    // sql/service/FooTest.sql. If the resource is absent, nothing is stored.
    private  void analysisSqlFile() {
        String fullName =  this.getClass().getName();
        String [] packageNames = fullName.split(PACKAGE_SEPARATOR);
        //取倒数第三段包名作为sql文件所在目录
        String lastPackageName = packageNames[packageNames.length-3];
        //文件路径
        StringBuilder sb = new StringBuilder();
        sb.append("sql");
        sb.append("/");
        sb.append(lastPackageName);
        sb.append("/");
        sb.append(this.getClass().getSimpleName());
        sb.append(".sql");
        InputStream inStream = TestSupport.class.getClassLoader().getResourceAsStream(sb.toString());
        if(inStream==null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line = null;
        try {
            while((line = reader.readLine()) != null) {
                //如果此行是空格行，或者此行是#格式，则跳过
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }

                // Non-blank, non-# lines without => are ignored.
                if (line.contains(CONNECT_SYMBOL_WITH_SQL)){
                    putSqlIntoMaps(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // Parses a line such as "pre->number=>DELETE FROM t" into phase pre, center number and the
    // statement. The statement is appended to sqlMap[pre][number], so statements run in file order
    // within a center. The key part must hold the phase and the center joined by ->.
    private static void putSqlIntoMaps(String line) {
        String[] sqls = line.split(CONNECT_SYMBOL_WITH_SQL);
        String [] keys = sqls[0].trim().split(CONNECT_SYMBOL_WITH_PREFIX);
        //一级key获取
        Map<String, List<String>> map = getMap(keys[0]);
        //二级key获取
        List<String> list = getList(keys[1], map);
        //保存sql
        list.add(sqls[1].trim());

    }

    // Creates and registers the inner map on first use, so later lines with the same phase add to
    // the same map.
    private static Map<String, List<String>> getMap(String key) {
        if(sqlMap.containsKey(key)) {
            return sqlMap.get(key);
        }
        Map<String, List<String>> map = new HashMap<>();
        sqlMap.put(key, map);
        return map;
    }

    private static List<String> getList(String key, Map<String, List<String>> map) {
        if(map.containsKey(key)) {
            return map.get(key);
        }
        List<String> list = new ArrayList<>();
        map.put(key, list);
        return list;
    }


    public static void main(String[] args) {
        String path = System.getenv("taobao-hsf");
        System.out.println(path);
        System.out.println(System.getenv());
    }


}
