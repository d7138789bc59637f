/*
 * Holds a sentinel value that marks a query as not paged.
 */
package com.evberia.feature.orm.mybatis;

public class PageConstant {
    public static final int NOT_PAGING = -1;
}
