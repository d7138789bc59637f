/*
 * Abstract contract for rewriting a SQL query into paged and count forms.
 */
package com.evberia.feature.orm.dialect;

public abstract class Dialect {

    public abstract String getLimitString(String sql, int offset, int limit);

    public abstract String getCountString(String sql);

}
