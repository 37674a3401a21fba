/*
 * Storage of user records with their password data, looked up by id, username, email or validation
 * code, and written one field group at a time. Callers change the record object first, then pass
 * it to the matching update method, as FullLoginService does with updateLockedState.
 */
package com.evnedor.login.business;

import com.evnedor.stack.utils.Qid;

public interface UserPwdDao {
	
	public UserPwdData getExistingUserFromId(Qid userId);
	
	/**
	 * Callers in this package treat null as no user with that name.
	 */
	public UserPwdData getUserFromUsername(String username);
	
	public UserPwdData getUserFromEmail(String email);
	
	public UserPwdData getUserFromValidationCode(String validationCode);
	
	public boolean userForcedToChangePassword(Qid userId);
	
	public void createUser(UserPwdData user);
	
	public void updateEmail(UserPwdData user);
	
	public void updateStatus(UserPwdData user);
	
	public void updateLanguage(Qid userId, String newLanguage);
	
	public void updateLockedState(UserPwdData user);
	
	public void updatePassword(UserPwdData user);
	
	public void updateValidationCode(UserPwdData user);
	
	public void updateAllPasswordInfo(UserPwdData user);
	
	public void updateStatusAndAllPasswordInfo(UserPwdData user);
	
	public static class UserNotFound extends RuntimeException {
		private static final long serialVersionUID = 8533414370964093790L;
		
		public UserNotFound(Qid id) {
			super(id.toString());
		}
	}
}
