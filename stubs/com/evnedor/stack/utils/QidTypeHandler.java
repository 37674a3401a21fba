/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.utils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a Qid as VARCHAR, in its representation.
 */
public class QidTypeHandler extends BaseTypeHandler<Qid> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Qid parameter, JdbcType jdbcType) throws SQLException {
        ps.setString(i, parameter.toString());
    }

    @Override
    public Qid getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toQid(rs.getString(columnName));
    }

    @Override
    public Qid getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toQid(rs.getString(columnIndex));
    }

    @Override
    public Qid getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toQid(cs.getString(columnIndex));
    }

    private static Qid toQid(String representation) {
        return representation == null ? null : Qid.fromRepresentation(representation);
    }
}
