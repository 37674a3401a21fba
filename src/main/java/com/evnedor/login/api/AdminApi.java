/*
 * Serves a JSON REST resource under "admin/" for managing users: listing all users, resending an
 * activation request, changing a user's email, and suspending or reactivating a user. Each handler
 * that acts on one user first parses the user id string into a Qid, then calls UserService or
 * AdminService and logs the result. Known service exceptions become a 400 response with no body;
 * anything else propagates to the JAX-RS runtime.
 */
package com.evnedor.login.api;

import com.evnedor.login.business.AdminService;
import com.evnedor.login.business.User;
import com.evnedor.login.business.UserDao;
import com.evnedor.login.business.UserService;
import com.evnedor.stack.utils.Qid;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to administer users.
 */
@Path("admin/")
@Produces(MediaType.APPLICATION_JSON)
public class AdminApi {

    private static final Logger LOG = LoggerFactory.getLogger(AdminApi.class);

    /**
     * A Provider is injected, so the DAO bound in LoginFeature is fetched through get() on each
     * call instead of being resolved once when the resource is built.
     */
    private final Provider<UserDao<? extends User>> userDao;
    private final UserService userService;
    private final AdminService adminService;

    @Inject
    public AdminApi(final Provider<UserDao<? extends User>> userDao, final UserService userService, final AdminService adminService) {
        this.userDao = userDao;
        this.userService = userService;
        this.adminService = adminService;
    }

    @GET
    @Path("users")
    public Collection<?> getUsers() {
        // The users come back from the DAO unchanged and are serialized to JSON as returned.
        Collection<? extends User> users = userDao.get().getUsers();
        LOG.info("Get list of users");
        return users;
    }

    @POST
    @Path("sendActivationRequest")
    public Response sendActivationRequest(final String userIdRepresentation){
        final Qid userId = Qid.fromRepresentation(userIdRepresentation);
        try {
            userService.sendActivationRequest(userId);
            LOG.info("Admin user has successfully sent activation request for user: {}", userId);
        } catch (UserService.UserAlreadyActivated ex) {
            LOG.error("Admin user can't send activation request to an already activated user: {}", userId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return Response.ok().build();
    }

    /**
     * Change the user's email to an arbitrary new email address
     * @param newEmail the new email address of the user
     * @return a response to the request
     */
    @POST
    @Path("changeUserEmail/{userId}")
    public Response changeUserEmail(@PathParam("userId")final String userIdRepresentation, final String newEmail) {
        final Qid userId = Qid.fromRepresentation(userIdRepresentation);
        try {
            userService.changeEmail(userId, newEmail);
            LOG.info("Admin user has successfully changed email for user {}", userId);
            return Response.ok().build();
        } catch (UserService.InvalidEmail ex) {
            LOG.error("Admin user tries to change email for user {} by an invalid email", userId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (UserService.EmailAlreadyExists ex) {
            LOG.error("Admin user tries to change email for user {} by an existing email", userId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * suspend a user.
     * @param userIdRepresentation string representing the user
     * @return a response to the request
     */
    @POST
    @Path("suspend/{userId}")
    public Response suspend(@PathParam("userId")final String userIdRepresentation) {
        final Qid userId = Qid.fromRepresentation(userIdRepresentation);
        // No exception is caught here, so any failure in suspendUser reaches the JAX-RS runtime.
        adminService.suspendUser(userId);
        LOG.info("Admin user has successfully suspended user {}", userId);
        return Response.ok().build();
    }

    /**
     * reactivate a user.
     * @param userIdRepresentation string representing the user
     * @return a response to the request
     */
    @POST
    @Path("reactivate/{userId}")
    public Response reactivate(@PathParam("userId")final String userIdRepresentation) {
        final Qid userId = Qid.fromRepresentation(userIdRepresentation);
        // As with suspend, any failure in reactivateUser propagates uncaught.
        adminService.reactivateUser(userId);
        LOG.info("Admin user has successfully reactivated user {}", userId);
        return Response.ok().build();
    }
}
