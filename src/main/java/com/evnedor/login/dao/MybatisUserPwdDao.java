/*
 * Implements the user and password DAO as thin pass-throughs to a MyBatis mapper, each method
 * running under mybatis-guice's Transactional interceptor. Lookups by username, email or
 * validation code return null when nothing matches and leave that check to callers, while lookups
 * by id turn a missing row into UserNotFound. The two methods that make more than one mapper call
 * do so within a single transactional method.
 */
package com.evnedor.login.dao;

import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserPwdData;
import com.evnedor.login.mappers.UserPwdMapper;
import com.evnedor.stack.utils.Qid;

import javax.inject.Inject;

import org.mybatis.guice.transactional.Transactional;

public class MybatisUserPwdDao implements UserPwdDao {

    private UserPwdMapper mapper;

    @Inject
    public MybatisUserPwdDao(UserPwdMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    @Transactional
    public UserPwdData getExistingUserFromId(Qid id) {
        // Unlike the other getters, a missing user is an error here, so callers get a user or an
        // exception, never null.
        UserPwdData user = mapper.getUserFromId(id);
        if (user == null)
            throw new UserNotFound(id);
        else
            return user;
    }

    @Override
    @Transactional
    public UserPwdData getUserFromUsername(String username) {
        return mapper.getUserFromUsername(username);
    }

    @Override
    @Transactional
    public UserPwdData getUserFromEmail(String email) {
        return mapper.getUserFromEmail(email);
    }

    @Override
    @Transactional
    public UserPwdData getUserFromValidationCode(String validationCode) {
        return mapper.getUserFromValidationCode(validationCode);
    }

    @Override
    @Transactional
    public boolean userForcedToChangePassword(Qid userId) {
        // The boxed result lets a missing row be told apart from false; a null is turned into
        // UserNotFound before it could be unboxed.
        Boolean res = mapper.getForceChangePasswordFromId(userId);
        if (res == null) {
            throw new UserNotFound(userId);
        }
        else {
            return res;
        }
    }

    @Override
    @Transactional
    public void createUser(UserPwdData user) {
        // Both inserts share one transaction, with the user row written before its password row.
        mapper.insertUser(user);
        mapper.insertUserPwd(user);
    }

    @Override
    @Transactional
    public void updateLockedState(UserPwdData user) {
        mapper.updateLockedState(user);
    }

    @Override
    @Transactional
    public void updatePassword(UserPwdData user) {
        mapper.updatePassword(user);
    }

    @Override
    @Transactional
    public void updateValidationCode(UserPwdData user) {
        mapper.updateValidationCode(user);
    }

    @Override
    @Transactional
    public void updateAllPasswordInfo(UserPwdData user) {
        mapper.updateAllPasswordInfo(user);
    }

    @Override
    @Transactional
    public void updateStatusAndAllPasswordInfo(UserPwdData user) {
        // Status and password info are written in one transaction, since activation changes both
        // together.
        mapper.updateStatus(user);
        mapper.updateAllPasswordInfo(user);
    }

    @Override
    @Transactional
    public void updateEmail(UserPwdData user) {
        mapper.updateEmail(user);
    }

    @Override
    @Transactional
    public void updateStatus(UserPwdData user) {
        mapper.updateStatus(user);
    }

    @Override
    @Transactional
    public void updateLanguage(Qid userId, String language) {
        mapper.updateLanguage(userId, language);
    }
}
