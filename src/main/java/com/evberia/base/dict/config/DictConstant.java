/*
 * String constants used as dictionary configuration keys and table-type codes, held in a class
 * that cannot be instantiated because of its private constructor.
 */
package com.evberia.base.dict.config;

/**    
 * 功能:   -- 字典常量
 */
public class DictConstant {
	
	private DictConstant(){}
	
	public static final String GLOBAL = "global"; 
	public static final String ENTITIES = "entities";
	public static final String ENTITIE_TYPE = "tabletype";
	public static final String ENTITY = "entity";
	/**
	 * The value is spelled "alisa", which matches the alisaname property of EntityConfig.
	 */
	public static final String ALISA = "alisa";
	public static final String PROPERTY = "property";
	public static final String PK = "pk";
	public static final String CONTENT = "content";
	public static final String PARENT = "parent";
	public static final String ROWID = "rowid";
	public static final String COLUMN = "column";
	public static final String CACHEFLAG = "cachable";
	public static final String INIT_CACHE = "lazyInitCache";

	/**
	 * The table-type codes are strings, so "1" and "0" here are text values, not numbers.
	 */
	public static final String OneBigTable = "1";
	public static final String TreeBigTable = "tree";
    public static final String ManySmTable = "0";

	/*动态字典*/
	public static final String DynaTable = "dyna";

	public static final String TABLE = "table";

	public static final String NAME = "name";
	public static final String DS = "ds";
	public static final String ORDERBY = "orderby";
	public static final String WHERE = "where";
	
}
