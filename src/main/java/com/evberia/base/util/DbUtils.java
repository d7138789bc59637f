/*
 * Runs update SQL through a JdbcTemplate built on the configured data source.
 */
package com.evberia.base.util;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在所配置的数据源上执行sql，供测试前后置数据使用
 */
public class DbUtils {

    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        // Must be called before execute, which otherwise fails on a null template.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * @param params sql参数，无参数时为null
     * @return 影响的行数
     */
    public int execute(String sql, Object[] params) {
        // Returns the affected row count from JdbcTemplate.update.
        return jdbcTemplate.update(sql, params);
    }
}
