/*
 * Declares MyBatis calls for user records kept in two tables: user_std for profile columns and
 * user_pwd for password and lock state, both keyed by id. Each annotated method names a method of
 * one of the two nested builders, which returns SQL text built with QsSQL. Every UserPwdData
 * lookup goes through selectUserAllInfo, so it reads both tables joined on id. Writes are split
 * per table: insertUser and insertUserPwd each fill one table, and each update sets only the
 * columns it names, selected by id.
 */
package com.evnedor.login.mappers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.evnedor.login.business.UserPwdData;
import com.evnedor.stack.mybatis.QsSQL;
import com.evnedor.stack.utils.Qid;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

public interface UserPwdMapper {
	
	@SelectProvider(type = UserQueryBuilder.class, method = "selectFromId")
	UserPwdData getUserFromId(@Param("id") Qid id);
	
	@SelectProvider(type = UserQueryBuilder.class, method = "selectFromUsername")
	UserPwdData getUserFromUsername(@Param("username") String username);
	
	@SelectProvider(type = UserQueryBuilder.class, method = "selectFromEmail")
	UserPwdData getUserFromEmail(@Param("email") String email);
	
	@SelectProvider(type = UserQueryBuilder.class, method = "selectFromValidationCode")
	UserPwdData getUserFromValidationCode(@Param("validationCode") String validationCode);
	
	/**
	 * Uses the user_pwd builder alone, so only that table is read, with no join.
	 */
	@SelectProvider(type = UserPwdQueryBuilder.class, method = "selectForceChangePasswordFromId")
	Boolean getForceChangePasswordFromId(@Param("id") Qid id);
	

	
	/**
	 * A full user spans both tables: this call fills user_std and insertUserPwd fills user_pwd,
	 * both from a UserPwdData.
	 */
	@InsertProvider(type = UserQueryBuilder.class, method = "insertUser")
	void insertUser(UserPwdData userData);
	
	@UpdateProvider(type = UserQueryBuilder.class, method = "updateEmail")
	void updateEmail(UserPwdData userData);
	
	@UpdateProvider(type = UserQueryBuilder.class, method = "updateStatus")
	void updateStatus(UserPwdData userData);
	
	/**
	 * Unlike the other updates, takes id and language as separate named parameters whose names
	 * match FIELD_ID and FIELD_LANGUAGE.
	 */
	@UpdateProvider(type = UserQueryBuilder.class, method = "updateLanguage")
	void updateLanguage(@Param("id") Qid id, @Param("language") String language);
	
	
	
	@InsertProvider(type = UserPwdQueryBuilder.class, method = "insertUserPwd")
	void insertUserPwd(UserPwdData userData);
	
	@UpdateProvider(type = UserPwdQueryBuilder.class, method = "updateLockedState")
	void updateLockedState(UserPwdData userData);
	
	@UpdateProvider(type = UserPwdQueryBuilder.class, method = "updatePassword")
	void updatePassword(UserPwdData userData);
	
	@UpdateProvider(type = UserPwdQueryBuilder.class, method = "updateValidationCode")
	void updateValidationCode(UserPwdData userData);
	
	@UpdateProvider(type = UserPwdQueryBuilder.class, method = "updateAllPasswordInfo")
	void updateAllPasswordInfo(UserPwdData userData);
	
	
	
	
	

	
	class UserQueryBuilder {
		static final String TABLE_NAME = "user_std";

		static final String FIELD_ID = "id";
		static final String PREFIXED_FIELD_ID = TABLE_NAME + "." + FIELD_ID;
		static final String FIELD_STATUS = "status";	
		static final String FIELD_USERNAME = "username";	
		static final String FIELD_EMAIL = "email";
		static final String FIELD_LANGUAGE = "language";
			
		static final ImmutableList<String> ALL_EXCEPT_ID_FIELDS = ImmutableList.of(FIELD_STATUS, FIELD_USERNAME, FIELD_EMAIL, FIELD_LANGUAGE);
		static final ImmutableList<String> ALL_FIELDS = ImmutableList.of(FIELD_ID, FIELD_STATUS, FIELD_USERNAME, FIELD_EMAIL, FIELD_LANGUAGE);
		/**
		 * The user_std columns without id, then all nine user_pwd columns with id, so the joined
		 * select lists 13 names and id appears once. ALL_EXCEPT_ID_FIELDS must stay declared above
		 * this line because static fields initialize in textual order.
		 */
		static final ImmutableList<String> ALL_FIELDS_FOR_USER_WITH_PASSWORD = ImmutableList.copyOf(Iterables.concat(ALL_EXCEPT_ID_FIELDS, UserPwdQueryBuilder.ALL_FIELDS));
		
		
		
		public String selectFromId() {
				return selectUserAllInfo().WHERE_PARAM(FIELD_ID)
				.toString();
			}
		
		public String selectFromUsername() {
			return selectUserAllInfo().WHERE_PARAM(FIELD_USERNAME)
			.toString();
		}
		
		public String selectFromEmail() {
			return selectUserAllInfo().WHERE_PARAM(FIELD_EMAIL)
			.toString();
		}
		
		/**
		 * The literal is a user_pwd column, the same as UserPwdQueryBuilder.FIELD_VALIDATIONCODE,
		 * and can be filtered on here because selectUserAllInfo joins that table.
		 */
		public String selectFromValidationCode() {
			return selectUserAllInfo().WHERE_PARAM("validationCode")
			.toString();
		}
		
		/**
		 * Shared start of every lookup: the combined column list from user_std joined to user_pwd
		 * using id. Callers append one WHERE_PARAM and call toString.
		 */
		private QsSQL selectUserAllInfo() {
				return new QsSQL()
						.SELECT(ALL_FIELDS_FOR_USER_WITH_PASSWORD)
						.FROM(TABLE_NAME)
						.JOIN_USING(UserPwdQueryBuilder.TABLE_NAME, FIELD_ID);
		}
		
		
		
		/**
		 * Writes all five user_std columns, including id, so the id comes from the passed
		 * UserPwdData.
		 */
		public String insertUser() {
			return new QsSQL()
					.INSERT_INTO(TABLE_NAME)
					.VALUES_PARAMS(ALL_FIELDS)
			.toString();
		}
		
		public String updateEmail() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAM(FIELD_EMAIL)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}
		
		public String updateStatus() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAM(FIELD_STATUS)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}
		
		public String updateLanguage() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAM(FIELD_LANGUAGE)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}


	}
	
	
	
	
	class UserPwdQueryBuilder {
		static final String TABLE_NAME = "user_pwd";

		static final String FIELD_ID = "id";
		static final String PREFIXED_FIELD_ID = TABLE_NAME + "." + FIELD_ID;
		static final String FIELD_PASSWORD = "password";	
		static final String FIELD_FORCECHANGEPASSWORD = "forceChangePassword";	
		static final String FIELD_FAILEDATTEMPTS = "failedAttempts";
		static final String FIELD_LOCKEDSINCE = "lockedSince";
		static final String FIELD_VALIDATIONCODE = "validationCode";
		static final String FIELD_CODEGENERATION = "codeGeneration";
		static final String FIELD_ACTIVATION_DATE = "activationDate";
		static final String FIELD_TERMS_ACCEPTANCE_DATE = "termsAcceptanceDate";


		/**
		 * The nine user_pwd columns used by insertUserPwd and by the joined select.
		 * ALL_EXCEPT_ID_FIELDS below is the same list without id, so a new column must go into
		 * both.
		 */
		static final ImmutableList<String> ALL_FIELDS = ImmutableList.of(
				FIELD_ID,
				FIELD_PASSWORD, 
				FIELD_FORCECHANGEPASSWORD,
				FIELD_FAILEDATTEMPTS,
				FIELD_LOCKEDSINCE,
				FIELD_VALIDATIONCODE,
				FIELD_CODEGENERATION,
				FIELD_ACTIVATION_DATE,
				FIELD_TERMS_ACCEPTANCE_DATE);
		static final ImmutableList<String> ALL_EXCEPT_ID_FIELDS = ImmutableList.of(
				FIELD_PASSWORD,
				FIELD_FORCECHANGEPASSWORD,
				FIELD_FAILEDATTEMPTS,
				FIELD_LOCKEDSINCE,
				FIELD_VALIDATIONCODE,
				FIELD_CODEGENERATION,
				FIELD_ACTIVATION_DATE,
				FIELD_TERMS_ACCEPTANCE_DATE);
		
		
		/**
		 * Reads the single forceChangePassword column for one id, returned through the Boolean
		 * mapper method.
		 */
		public String selectForceChangePasswordFromId() {
			return new QsSQL()
					.SELECT(FIELD_FORCECHANGEPASSWORD)
					.FROM(TABLE_NAME)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}
		
		
		
		
		public String insertUserPwd() {
			return new QsSQL()
					.INSERT_INTO(TABLE_NAME)
					.VALUES_PARAMS(ALL_FIELDS)
			.toString();
		}
		
		/**
		 * The failed-attempt count and lock time are written together from one UserPwdData, so
		 * both must hold their intended values.
		 */
		public String updateLockedState() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAMS(FIELD_FAILEDATTEMPTS, FIELD_LOCKEDSINCE)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}

		/**
		 * Also rewrites forceChangePassword, so the passed object sets that flag on every password
		 * change.
		 */
		public String updatePassword() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAMS(FIELD_PASSWORD, FIELD_FORCECHANGEPASSWORD)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}
		
		public String updateValidationCode() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAMS(FIELD_VALIDATIONCODE, FIELD_CODEGENERATION)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}

		/**
		 * Rewrites all eight non-id user_pwd columns at once, so every field of the passed
		 * UserPwdData must be filled, not only the changed ones.
		 */
		public String updateAllPasswordInfo() {
			return new QsSQL()
					.UPDATE(TABLE_NAME)
					.SET_PARAMS(ALL_EXCEPT_ID_FIELDS)
					.WHERE_PARAM(FIELD_ID)
			.toString();
		}
		
		
		

	}
}
