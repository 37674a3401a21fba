/*
 * Overrides four UserDao<User> queries as MyBatis annotation SQL; all select the same user_std
 * columns, so a User comes back with no password data, and the status filters compare against the
 * User.Status names as text.
 */
package com.evnedor.example;

import com.evnedor.login.business.User;
import com.evnedor.login.business.UserDao;
import com.evnedor.stack.utils.Qid;

import java.util.Collection;

import org.apache.ibatis.annotations.Select;

/**
 * The example's UserDao: a MyBatis mapper reading users from user_std only, never their passwords.
 */
public interface ExampleUserDao extends UserDao<User> {

    String SELECT_USERS = "SELECT id, status, username, email, language FROM user_std";

    @Override
    @Select(SELECT_USERS)
    Collection<User> getUsers();

    @Override
    @Select(SELECT_USERS + " WHERE status = 'NON_ACTIVATED'")
    Collection<User> getNonActivatedUsers();

    @Override
    @Select(SELECT_USERS + " WHERE status = 'VALID'")
    Collection<User> getActiveUsers();

    /**
     * userId is bound as a parameter through the Qid type handler that ExampleApp registers.
     */
    @Override
    @Select(SELECT_USERS + " WHERE id = #{userId}")
    User getPostLoginUser(Qid userId);
}
