/*
 * Serves JSON endpoints under "principal/" that act on the user of the current Shiro subject. That
 * user's id is the subject's principal cast to Qid. It returns the post-login user with admin
 * flags computed from the subject's roles, changes the password through UserService, and stores a
 * new language through UserPwdDao.
 */
package com.evnedor.login.api;

import com.evnedor.login.business.RoleDao;
import com.evnedor.login.business.User;
import com.evnedor.login.business.UserDao;
import com.evnedor.login.business.UserPwdDao;
import com.evnedor.login.business.UserService;
import com.evnedor.stack.utils.Qid;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("principal/")
@Produces(MediaType.APPLICATION_JSON)
public class PrincipalApi {

    private static final Logger LOG = LoggerFactory.getLogger(PrincipalApi.class);

    private final Provider<UserDao<? extends User>> userDao;
    private final Provider<UserPwdDao> userPwdDao;
    private final UserService userService;

    @Inject
    public PrincipalApi(final Provider<UserDao<? extends User>> userDao, final Provider<UserPwdDao> userPwdDao, final UserService userService) {
        this.userDao = userDao;
        this.userPwdDao = userPwdDao;
        this.userService = userService;
    }

    @GET
    @Path("getPostLoginUser")
    public Response getPostLoginUser(){
        final Qid userId = getUserId();
        LOG.info("Get user");
        User user = userDao.get().getPostLoginUser(userId);
        // Both admin flags are set from the subject's roles at request time, not read from stored
        // user data.
        user.setIsAdmin(SecurityUtils.getSubject().hasRole(RoleDao.ADMIN));
        user.setIsSuperAdmin(SecurityUtils.getSubject().hasRole(RoleDao.SUPER_ADMIN));
        return Response.ok(user).build();
    }

    @POST
    @Path("changePassword")
    public Response changePassword(@FormParam("oldPassword") final String oldPassword
          ,@FormParam("newPassword") final String newPassword){
        final Qid userId = getUserId();
        try {
            userService.changePassword(userId, oldPassword.toCharArray(), newPassword.toCharArray());
            LOG.info("Password changed");
            // The body is the JSON empty string literal, which keeps the response valid JSON under
            // APPLICATION_JSON.
            return Response.ok("\"\"").build();
        } catch (UserService.ChangePasswordFailed ex) {
            LOG.error("Change password failed , reason: {}", ex.reason.toString());
            // The reason is wrapped in double quotes so the 400 body is a JSON string of the
            // reason's toString.
            return Response.status(Response.Status.BAD_REQUEST).entity("\"" + ex.reason.toString() + "\"").build();
        }
    }

    @POST
    @Path("changeLanguage")
    public void changeLanguage(final String newLanguage) {
        userPwdDao.get().updateLanguage(getUserId(), newLanguage);
        LOG.info("Locale changed to {}", newLanguage);
    }

    private Qid getUserId(){
        // Returns null for a subject with no principal, and throws ClassCastException if the
        // principal stored at login is not a Qid.
        return (Qid) SecurityUtils.getSubject().getPrincipal();
    }
}
