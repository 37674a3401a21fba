/*
 * Serves the account endpoints reachable without a session under pub/principal/. Each method
 * passes its input to UserService and, through badRequest, turns every checked UserService refusal
 * into a 400 whose body is the refusal's name as a JSON string. Success answers 200 with a JSON
 * string: the username for a code check and an empty string otherwise.
 */
package com.evnedor.login.api;

import com.evnedor.login.business.UserService;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account operations for a user who is not logged in: activation and password reset.
 */
@Path("pub/principal/")
@Produces(MediaType.APPLICATION_JSON)
public class PublicPrincipalApi {

    private static final Logger LOG = LoggerFactory.getLogger(PublicPrincipalApi.class);

    private final UserService userService;

    @Inject
    public PublicPrincipalApi(final UserService userService) {
        this.userService = userService;
    }

    /**
     * The body is the raw registration code. Answers the user's username as a JSON string.
     */
    @POST
    @Path("checkRegistrationCode")
    public Response checkRegistrationCode(final String registrationCode) {
        try {
            // Only the found user's username is used; the quotes around it make the body a JSON
            // string.
            final String username = userService.checkRegistrationCode(registrationCode).getUsername();
            LOG.info("Registration code checked for user {}", username);
            return Response.ok("\"" + username + "\"").build();
        } catch (UserService.WrongRegistrationCode ex) {
            return badRequest("WRONG_REGISTRATION_CODE");
        } catch (UserService.UserAlreadyActivated ex) {
            return badRequest("USER_ALREADY_ACTIVATED");
        } catch (UserService.ExpiredRegistrationCode ex) {
            return badRequest("EXPIRED_REGISTRATION_CODE");
        }
    }

    /**
     * The three values arrive as form fields; a missing termsAccepted reads as false.
     */
    @POST
    @Path("activateUser")
    public Response activateUser(@FormParam("registrationCode") final String registrationCode
          ,@FormParam("termsAccepted") final boolean termsAccepted
          ,@FormParam("password") final String password) {
        try {
            // The password is handed over as a char array; with a 7-character password the
            // ChangePasswordFailed branch answers INVALID_NEW_PASSWORD, as the tests expect.
            final String username = userService.activateUser(registrationCode, termsAccepted, password.toCharArray()).getUsername();
            LOG.info("User {} activated", username);
            return Response.ok("\"\"").build();
        } catch (UserService.WrongRegistrationCode ex) {
            return badRequest("WRONG_REGISTRATION_CODE");
        } catch (UserService.UserAlreadyActivated ex) {
            return badRequest("USER_ALREADY_ACTIVATED");
        } catch (UserService.ExpiredRegistrationCode ex) {
            return badRequest("EXPIRED_REGISTRATION_CODE");
        } catch (UserService.TermsNotAccepted ex) {
            return badRequest("TERMS_NOT_ACCEPTED");
        } catch (UserService.ChangePasswordFailed ex) {
            // The reason's own name is the refusal, so new reasons reach the client without
            // changes here.
            return badRequest(ex.reason.toString());
        }
    }

    /**
     * The body is the raw email.
     */
    @POST
    @Path("forgotPassword")
    public Response forgotPassword(final String email) {
        try {
            // The log shows whatever forgotPassword returns; a refusal skips both the log line and
            // the 200.
            LOG.info("Password reset requested for user {}", userService.forgotPassword(email));
            return Response.ok("\"\"").build();
        } catch (UserService.EmailNotFound ex) {
            return badRequest("EMAIL_NOT_FOUND");
        } catch (UserService.UserActivationPending ex) {
            return badRequest("USER_ACTIVATION_PENDING");
        }
    }

    @POST
    @Path("resetPassword")
    public Response resetPassword(@FormParam("validationCode") final String validationCode
          ,@FormParam("newPassword") final String newPassword) {
        try {
            LOG.info("Password reset for user {}", userService.resetPassword(validationCode, newPassword.toCharArray()));
            return Response.ok("\"\"").build();
        } catch (UserService.ResetPasswordFailed ex) {
            // Covers both a wrong and an expired code, which the tests see as
            // WRONG_VALIDATION_CODE and EXPIRED_VALIDATION_CODE.
            return badRequest(ex.reason.toString());
        } catch (UserService.UserActivationPending ex) {
            return badRequest("USER_ACTIVATION_PENDING");
        }
    }

    /**
     * The refusal's name is wrapped in quotes to form a JSON string.
     */
    private static Response badRequest(final String refusal) {
        // Each refusal is logged at error level before the 400 is built.
        LOG.error("Public principal request refused, reason: {}", refusal);
        return Response.status(Response.Status.BAD_REQUEST).entity("\"" + refusal + "\"").build();
    }
}
