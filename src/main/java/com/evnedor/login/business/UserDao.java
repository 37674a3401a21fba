/*
 * Read queries returning users of a chosen User subtype, as collections or as a single user by id.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

import java.util.Collection;

public interface UserDao<T extends User> {
	
	Collection<T> getUsers();
	
	Collection<T> getNonActivatedUsers();
	
	Collection<T> getActiveUsers();
	
	T getPostLoginUser(Qid userId);
}
