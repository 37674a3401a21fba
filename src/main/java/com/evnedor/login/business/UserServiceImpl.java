/*
 * Implements the account flows on top of a user DAO, a mail service and a string hasher: sending
 * activation mails, activating an account, changing or resetting a password and changing an email.
 * Each flow loads a UserPwdData, checks its status, code age or password, changes the object in
 * memory and then persists it with one targeted DAO update. Activation and password reset share
 * the same validation code and generation time fields, so the status check in each flow is what
 * keeps an activation code from resetting a password and a reset code from activating. Failures
 * are signalled by throwing exceptions.
 */
package com.evnedor.login.business;

import com.google.inject.Inject;
import com.evnedor.stack.mail.EmailValidationUtil;
import com.evnedor.stack.utils.Qid;
import com.evnedor.stack.utils.StringGenerator;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.inject.Provider;

public class UserServiceImpl implements UserService {
    /**
     * Code windows are measured from the stored generation time, which this class always takes in
     * UTC, so the expiry checks compare like with like.
     */
    static final Duration LOCKED_DURATION = Duration.ofMinutes(20);
    static final Duration RESET_PASSWORD_CODE_VALIDITY_DURATION = Duration.ofMinutes(15);
    static final Duration ACTIVATE_USER_CODE_VALIDITY_DURATION = Duration.ofHours(8);
    /**
     * Grace period used only by activateUser, so a code that passed checkRegistrationCode near the
     * end of its window still activates: generated at 10:00, it checks until 18:00 and activates
     * until 18:10.
     */
    static final Duration ADDITIONAL_TIME_FOR_ACTIVATION_AFTER_CODE_CHECK = Duration.ofMinutes(10);
    private final static int MIN_PASSWORD_SIZE = 8;
    private final static int MAX_PASSWORD_SIZE = 160;

    /**
     * Providers are resolved with get() at each use rather than held as instances.
     */
    private final Provider<UserPwdDao> dao;
    private final Provider<LoginMailService> mailService;
    private final SecureStringHasher stringHasher;

    @Inject
    public UserServiceImpl(Provider<UserPwdDao> dao, Provider<LoginMailService> mailService, SecureStringHasher stringHasher) {
        this.dao = dao;
        this.mailService = mailService;
        this.stringHasher = stringHasher;
    }

    @Override
    public void sendActivationRequest(Qid userId) {
        UserPwdData user = dao.get().getExistingUserFromId(userId);
        // Only NON_ACTIVATED users get a code; a new one overwrites the previous code and restarts
        // its validity window.
        if (!user.getStatus().equals(User.Status.NON_ACTIVATED)) {
            throw new UserAlreadyActivated(user.getId());
        }
        else {
            String activationCode = StringGenerator.generateUrlBase64(32);

            user.setValidationCode(activationCode);
            user.setCodeGeneration(LocalDateTime.now(ZoneOffset.UTC));
            // Persisted before the mail goes out, so the mailed code can already be found by
            // getUserFromValidationCode.
            dao.get().updateValidationCode(user);
            mailService.get().sendActivationMail(user.getLanguage(), user.getEmail(), user.getUsername(), activationCode);
        }
    }

    @Override
    public void changePassword(Qid userId, char[] currentPassword, char[] newPassword) {
        UserPwdData user = dao.get().getExistingUserFromId(userId);
        // The current password is checked first, so a wrong current password is reported even when
        // the new one is also invalid.
        if(!isRightPassword(currentPassword, user)) {
            throw new ChangePasswordFailed(ChangePasswordFailedReason.WRONG_CURRENT_PASSWORD, userId);
        }
        if (!isPasswordComplient(newPassword)) {
            throw new ChangePasswordFailed(ChangePasswordFailedReason.INVALID_NEW_PASSWORD, userId);
        }

        // Only the string form of the hash is kept; isRightPassword parses it back with
        // HashedString.fromRepresentation.
        user.setPassword(stringHasher.hashNewString(newPassword).toString());
        // A successful change clears any forced-change flag.
        user.setForceChangePassword(false);
        dao.get().updatePassword(user);
    }

    private boolean isRightPassword(char[] password, UserPwdData user) {
        return stringHasher.checkString(HashedString.fromRepresentation(user.getPassword()), password);
    }

    protected boolean isPasswordComplient(char[] password) {
        // Length is the only rule, with inclusive bounds: 7 chars fails, 8 and 160 pass, 161
        // fails. A null array throws NullPointerException.
        return password.length >= MIN_PASSWORD_SIZE && password.length <= MAX_PASSWORD_SIZE;
    }

    @Override
    public UserPwdData checkRegistrationCode(String registrationCode) {
        return checkRegistrationCodeAndGetUser(registrationCode, ACTIVATE_USER_CODE_VALIDITY_DURATION);
    }

    @Override
    public UserPwdData activateUser(String registrationCode, boolean acceptTermsAndConditions, char[] newPassword) {
        // Status and expiry are checked before password and terms, so a stale code is reported as
        // expired whatever else is wrong.
        UserPwdData user = checkRegistrationCodeAndGetUser(registrationCode,
                ACTIVATE_USER_CODE_VALIDITY_DURATION.plus(ADDITIONAL_TIME_FOR_ACTIVATION_AFTER_CODE_CHECK));
        if (!isPasswordComplient(newPassword)) {
            throw new ChangePasswordFailed(ChangePasswordFailedReason.INVALID_NEW_PASSWORD, user.getId());
        }
        if (!acceptTermsAndConditions) {
            throw new TermsNotAccepted(user.getId());
        }

        // Clearing the code stops it from matching again, whether for a second activation or a
        // reset.
        user.setValidationCode(null);
        user.setCodeGeneration(null);

        user.setPassword(stringHasher.hashNewString(newPassword).toString());
        // The activated account starts with no failed attempts and no lock.
        user.setFailedAttempts(0);
        user.setLockedSince(null);
        user.setStatus(User.Status.VALID);
        user.setActivationDate(LocalDateTime.now(ZoneOffset.UTC));
        user.setTermsAcceptanceDate(LocalDateTime.now(ZoneOffset.UTC));
        // Status and password fields go through a single DAO call.
        dao.get().updateStatusAndAllPasswordInfo(user);

        return user;
    }

    private UserPwdData checkRegistrationCodeAndGetUser(String registrationCode, Duration activationValidityDuration) {
        // An unknown code gives WrongRegistrationCode; because status is checked next, a code held
        // by an activated user, such as a reset code, gives UserAlreadyActivated instead.
        UserPwdData user = dao.get().getUserFromValidationCode(registrationCode);
        if (user == null) {
            throw new WrongRegistrationCode();
        }
        if (!user.getStatus().equals(User.Status.NON_ACTIVATED)) {
            throw new UserAlreadyActivated(user.getId());
        }
        // Expired only when generation time plus window lies strictly before now; a code used
        // exactly at the limit still passes.
        if (user.getCodeGeneration().plus(activationValidityDuration)
                .isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
            throw new ExpiredRegistrationCode(user.getId());
        }

        return user;
    }

    @Override
    public Qid forgotPassword(String email) {
        UserPwdData user = dao.get().getUserFromEmail(email);
        if (user == null) {
            throw new EmailNotFound(email);
        }
        // An account not yet activated gets a fresh activation mail instead of a reset code, and
        // the caller still receives UserActivationPending. The status checked here is what lets
        // sendActivationRequest pass its own check.
        if (user.getStatus()==User.Status.NON_ACTIVATED) {
            sendActivationRequest(user.getId());
            throw new UserActivationPending(user.getId());
        }

        // Reuses the same code fields as activation; resetPassword later enforces the 15-minute
        // reset window on them.
        String validationCode = StringGenerator.generateUrlBase64(32);
        user.setValidationCode(validationCode);
        user.setCodeGeneration(LocalDateTime.now(ZoneOffset.UTC));
        dao.get().updateValidationCode(user);
        mailService.get().sendPasswordResetMail(user.getLanguage(), email, validationCode);

        return user.getId();
    }

    @Override
    public Qid resetPassword(String validationCode, char[] newPassword) {
        UserPwdData user = dao.get().getUserFromValidationCode(validationCode);
        if (user == null) {
            throw new ResetPasswordFailed(ResetPasswordFailedReason.WRONG_VALIDATION_CODE);
        }
        // Rejects an activation code presented here, since both flows share the code field.
        if(user.getStatus()==User.Status.NON_ACTIVATED) {
            throw new UserActivationPending(user.getId());
        }
        if (user.getCodeGeneration().plus(RESET_PASSWORD_CODE_VALIDITY_DURATION)
                .isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
            throw new ResetPasswordFailed(ResetPasswordFailedReason.EXPIRED_VALIDATION_CODE, user.getId());
        }
        if (!isPasswordComplient(newPassword)) {
            throw new ResetPasswordFailed(ResetPasswordFailedReason.INVALID_NEW_PASSWORD, user.getId());
        }

        user.setPassword(stringHasher.hashNewString(newPassword).toString());
        user.setForceChangePassword(false);
        // Clearing the code stops the same link from resetting twice; the next two lines also
        // unlock the account.
        user.setCodeGeneration(null);
        user.setValidationCode(null);
        user.setFailedAttempts(0);
        user.setLockedSince(null);
        dao.get().updateAllPasswordInfo(user);

        return user.getId();
    }

    @Override
    public void changeEmail(Qid userId, String newEmail) {
        // Loading first means an unknown userId fails with the DAO's not-found error before the
        // email is validated.
        UserPwdData user = dao.get().getExistingUserFromId(userId);

        ensureEmailIsValidAndNotUsed(newEmail);

        user.setEmail(newEmail);
        dao.get().updateEmail(user);
    }

    @Override
    public void ensureEmailIsValidAndNotUsed(String email) {
        if (!EmailValidationUtil.emailIsValid(email)) {
            throw new InvalidEmail(email);
        }

        // Any user found counts as taken, the caller's own record included, so changing to the
        // current address fails.
        UserPwdData existingEmailUser = dao.get().getUserFromEmail(email);
        if (existingEmailUser != null) {
            throw new EmailAlreadyExists(email);
        }
    }
}
