/*
 * Returns a user's role names; ADMIN and SUPER_ADMIN are the names defined here.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

import java.util.Set;

public interface RoleDao {

	public static final String ADMIN = "ADMIN";
	public static final String SUPER_ADMIN = "SUPER_ADMIN";

	Set<String> getRolesFromUser(Qid userId);

}
