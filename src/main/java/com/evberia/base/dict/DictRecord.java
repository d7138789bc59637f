/*
 * Serializable dictionary entry that holds an entity name, an id, display content and a map of
 * extra string attributes. Its identity is the pair of entity name and id. equals and hashCode use
 * only these two, so records that differ in content or attributes still compare equal.
 */
package com.evberia.base.dict;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DictRecord  implements Serializable {
    private String dictEntityName;
    private String dictID;
    private String dictContent;

    // Additional attributes of the record.
    private Map attributes = new HashMap();

    public DictRecord(){}

    public DictRecord(String entityName)
    {
        dictEntityName=entityName;
    }


    public String getDictEntityName()
    {
        return this.dictEntityName;
    }
    public void setDictEntityName(String dictEntityName)
    {
        this.dictEntityName=dictEntityName;
    }

    public String getDictID()
    {
        return this.dictID;
    }
    public void setDictID(String dictID)
    {
        this.dictID=dictID;
    }


    public String getDictContent()
    {
        return this.dictContent;
    }
    public void setDictContent(String dictContent)
    {
        this.dictContent=dictContent;
    }

    public void setAttribute(String key,String value)
    {
        attributes.put(key,value);
    }

    /**
     * This never returns null. A missing key, a null value or the text "null" in any letter case
     * all yield the empty string, so a value stored as "NULL" reads back as "".
     */
    public String getAttribute(String key)
    {
        String attribute = null;
        if (attributes.containsKey(key)) {
            // Values placed through setAttributes must be Strings, because this cast is applied to
            // them.
            attribute = (String) attributes.get(key);
        }
        if (attribute == null || attribute.equalsIgnoreCase("null")) {
            attribute = "";
        }
        return attribute;
    }

    public Map getAttributes(){
    	// Returns the backing map itself, so changes the caller makes are seen by getAttribute.
    	return attributes;
    }
    public void setAttributes(Map attributes){
    	this.attributes = attributes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictRecord)) return false;

        final DictRecord dictRecord = (DictRecord) o;

        // Both fields are dereferenced directly, so entity name and id must be set before records
        // are compared or hashed.
        if (!dictEntityName.equals(dictRecord.dictEntityName)) return false;
        if (!dictID.equals(dictRecord.dictID)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = dictEntityName.hashCode();
        // Combines the same two fields that equals checks, using the usual multiplier of 31, so
        // equal records get equal hash codes.
        result = 31 * result + dictID.hashCode();
        return result;
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("DictRecord");
        buf.append("{ dictEntityName=").append(this.dictEntityName);
        buf.append(",dictID=").append(this.dictID);
        buf.append(",dictContent=").append(this.dictContent);
        buf.append("; otherFields="+attributes.toString());
        buf.append(" }");

        return buf.toString();
    }
}
