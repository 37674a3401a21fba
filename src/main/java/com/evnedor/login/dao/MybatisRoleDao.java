/*
 * Exposes a user's role names through a MyBatis mapper, running each lookup under mybatis-guice's
 * Transactional interceptor.
 */
package com.evnedor.login.dao;

import com.evnedor.login.business.RoleDao;
import com.evnedor.login.mappers.RoleMapper;
import com.evnedor.stack.utils.Qid;

import java.util.Set;

import javax.inject.Inject;

import org.mybatis.guice.transactional.Transactional;

public class MybatisRoleDao implements RoleDao {
    private RoleMapper mapper;

    @Inject
    public MybatisRoleDao(RoleMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    @Transactional
    public Set<String> getRolesFromUser(Qid userId) {
        return mapper.getRolesFromUserId(userId);
    }
}
