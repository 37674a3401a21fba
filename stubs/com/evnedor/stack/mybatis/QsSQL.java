/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.mybatis;

import java.util.List;

import org.apache.ibatis.jdbc.AbstractSQL;

/**
 * MyBatis' SQL builder with shortcuts that name each value as a parameter of the same name as its
 * column.
 */
public class QsSQL extends AbstractSQL<QsSQL> {

    @Override
    public QsSQL getSelf() {
        return this;
    }

    public QsSQL SELECT(List<String> fields) {
        return SELECT(fields.toArray(new String[0]));
    }

    public QsSQL WHERE_PARAM(String field) {
        return WHERE(field + " = #{" + field + "}");
    }

    public QsSQL JOIN_USING(String table, String field) {
        return JOIN(table + " USING (" + field + ")");
    }

    public QsSQL VALUES_PARAMS(List<String> fields) {
        for (String field : fields) {
            VALUES(field, "#{" + field + "}");
        }
        return this;
    }

    public QsSQL SET_PARAM(String field) {
        return SET(field + " = #{" + field + "}");
    }

    public QsSQL SET_PARAMS(String... fields) {
        for (String field : fields) {
            SET_PARAM(field);
        }
        return this;
    }

    public QsSQL SET_PARAMS(List<String> fields) {
        return SET_PARAMS(fields.toArray(new String[0]));
    }
}
