/*
 * Supplies the MyBatis query that reads the set of role names stored for one user id; the builder
 * method returns SQL text assembled with QsSQL.
 */
package com.evnedor.login.mappers;

import com.evnedor.stack.mybatis.QsSQL;
import com.evnedor.stack.utils.Qid;

import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

public interface RoleMapper {

	
	@SelectProvider(type = RoleQueryBuilder.class, method = "selectAllRolesFromUserId")
	Set<String> getRolesFromUserId(@Param("userId") Qid userId);
	
	
	class RoleQueryBuilder {
		static final String TABLE_NAME = "user_role";

		static final String FIELD_USERID = "userId";
		static final String FIELD_ROLE = "role";	
		
		
		
		public String selectAllRolesFromUserId() {
			return new QsSQL()
				.SELECT(FIELD_ROLE).FROM(TABLE_NAME)
				.WHERE_PARAM(FIELD_USERID)
			.toString();
			}

	}
}
