/*
 * Raw HashMap keyed by dictionary name, with helpers that store DictConfig values and cast them
 * back. A missing name returns null.
 */
package com.evberia.base.dict.config;

import java.io.Serializable;
import java.util.HashMap;

public class DictMappingable extends HashMap implements Serializable{

	 	public DictConfig getaDictConfig(String name) {
	        return (DictConfig) get(name);
	    }

	    public void addDictConfig(String name, DictConfig dictConfig) {
	        put(name, dictConfig);
	    }
	    
	    
}
