/*
 * Chooses the properties file this PropertiesFactoryBean loads during tests. The propertyFile
 * system property wins; next is classpath env.properties when src/main/resources/env.properties
 * exists under the working directory; otherwise it uses filter/filter-local-env.properties beside
 * the working directory.
 */
package com.evberia.base.test;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * 环境配置文件加载器，用于测试
 * 
 */
public class PropertiesFileLoader extends PropertiesFactoryBean {

    private static final Logger log = LoggerFactory.getLogger(PropertiesFileLoader.class);
    
	public PropertiesFileLoader() {
		Resource res = new DefaultResourceLoader().getResource("classpath:env.properties");
		
		if (System.getProperty("propertyFile")!=null) {
		    log.debug("读取外置properties文件");
			// The file: prefix makes the system property a filesystem path rather than a classpath
			// one.
			res = new DefaultResourceLoader().getResource("file:"+System.getProperty("propertyFile"));
		}else if (new File("src/main/resources/env.properties").exists()){
		    log.debug("读取子目录env.properties文件  ");
		}else {
		    String userDir = System.getProperty("user.dir");
		    // Example: user.dir /work/app gives /work/filter/filter-local-env.properties on Unix.
		    // A working directory containing no separator makes lastIndexOf return -1 and
		    // substring throw.
		    String addr = userDir.substring(0,userDir.lastIndexOf(File.separator) )+File.separator+"filter"+File.separator+"filter-local-env.properties";
		    log.debug("读取filter内filter-local-env.properties文件  "+addr);
		    res = new DefaultResourceLoader().getResource("file:"+addr);
		}
		setLocation(res);
	}
	
	public  String getPath(){
	    //rootPath是根classpath
	    String rootPath = this.getClass().getResource("/").getFile().toString();
	    System.out.println("根目录"+rootPath);
	    String currentPath1 = this.getClass().getResource(".").getFile().toString();
	    String currentPath2 = this.getClass().getResource("").getFile().toString();
	    System.out.println("当前目录"+currentPath1+"\n    "+currentPath2);
	    String parentPath = this.getClass().getResource("../").getFile().toString();
	    System.out.println("当前目录的上级目录路径"+parentPath);
	    
	    return rootPath;
	}
	
	public static void main(String[] args) throws Exception {

	    PropertiesFileLoader propertiesFileLoader = new PropertiesFileLoader();
	    propertiesFileLoader.getPath();
    }
	
}
