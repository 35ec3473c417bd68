/*
 * Runs the console's user administration pages: adding, editing and deleting directory users, and
 * changing the directory manager password, all through static LdapManager calls. State lives in
 * the conversation. loadUserListPage fills userDisplayList from LdapManager.getAllUsers, and
 * deleteUsers and editUser read the selection flags on that list, so the list page must load
 * first. editUser points user at the chosen entry and records oldRole; saveUser later compares
 * against oldRole to decide whether a role change is needed. Each action reports through faces
 * messages and returns a success flag. Adding a user creates the entry first, then applies its
 * password, and deletes the entry again if the password is rejected.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.UserDisplay;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.FailedToChangePasswordException;
import com.jaltatia.vsp.webconsole.util.FailedToCleanupException;
import com.jaltatia.vsp.webconsole.util.FailedToCreateLDAPUserException;
import com.jaltatia.vsp.webconsole.util.LdapManager;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeFactory;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeManager;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeValidator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * Conversation scope keeps userDisplayList, user and oldRole alive across the list, edit and save
 * requests that depend on each other.
 */
@Scope(ScopeType.CONVERSATION)
@Name("userOperations")
public class UserOperations extends VABaseAction {

    private static Logger logger = LoggerHelper.getLogger(UserOperations.class);

    private static final long serialVersionUID = 1L;

    /**
     * Select options for the role field; each value is a group description constant from
     * LdapManager and each label is its localized text.
     */
    private List<SelectItem> availableRoles = new ArrayList<SelectItem>();

    /**
     * Null until loadUserListPage runs; deleteUsers and editUser iterate it directly.
     */
    private List<UserDisplay> userDisplayList;

    private List<UserDisplay> advAdminUserDisplayList;

    /**
     * Holds the trimmed form value; see setManagerPassword.
     */
    private String managerPassword;

    private String confirmManagerPassword;

    /**
     * Injected from the Seam context, created when absent, and outjected back, so the page sees
     * whichever instance loadAddUserPage or editUser last assigned.
     */
    @In(required = false, create = true)
    @Out(required = false)
    private UserDisplay user;

    private String confirmPwd;

    /**
     * Set only by editUser. saveUser calls equalsIgnoreCase on it, so saveUser requires editUser
     * to have run earlier in the same conversation.
     */
    private String oldRole;

    @In
    FacesMessages facesMessages;

    /**
     * Labels come from the resource bundle keyed by each group constant, with the English text as
     * fallback; advanced administrator is added first, so it is the first option listed.
     */
    public UserOperations() {
        String adminRole = MessageDisplayUtil.constructMessageFromResourceBundle(LdapManager.ADMIN_GROUP_DESC,
                                                                                 "Administrator");
        String advAdminRole = MessageDisplayUtil.constructMessageFromResourceBundle(LdapManager.ADV_ADMIN_GROUP_DESC,
                                                                                    "Advanced Administrator");
        availableRoles.add(new SelectItem(LdapManager.ADV_ADMIN_GROUP_DESC, advAdminRole));
        availableRoles.add(new SelectItem(LdapManager.ADMIN_GROUP_DESC, adminRole));

        // Overrides the base default of true; loadUserListPage sets it back to true once the list
        // has been read.
        setPageLoaded(false);
    }

    public void setAvailableRoles(List<SelectItem> availableRoles) {
        this.availableRoles = availableRoles;
    }

    public List<SelectItem> getAvailableRoles() {
        return availableRoles;
    }

    public List<UserDisplay> getUserDisplayList() {
        return userDisplayList;
    }

    public void setUserDisplayList(List<UserDisplay> userDisplayList) {
        this.userDisplayList = userDisplayList;
    }

    /**
     * Checks run in order: empty name or password, then confirm mismatch, then an existing user
     * with the same identity; only then is the user created. Any failure leaves success false and
     * shows one error message.
     */
    @Begin(join = true)
    public boolean addUser() {
        boolean success = false;
        String userName = user.getUid();
        String userPwd = user.getUserPwd();

        if (userName.length() < 1 || userPwd.length() < 1) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "user_pwd_mandatory", "User name and password are mandatory fields", null, null);
        } else if (!userPwd.equals(confirmPwd)) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "user_confirm_pwd_not_match", "User password does not match with confirm password", null, null);
        } else {
            // Reloads the list so the duplicate check sees the directory as it is now; contains
            // relies on UserDisplay's equals.
            loadUserListPage();
            if (userDisplayList.contains(user)) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "add_user_already_exists_error", "User " + user + " already exists.",
                        new Object[] { userName }, null);
            } else {
                // FailedToCleanupException and FailedToCreateLDAPUserException both show the
                // generic addition-failed message; only a rejected password points the user to the
                // password rules.
                try {
                    addUserVerifyingPassword(user);
                    success = true;
                    logger.info("User :" + userName + " has been added successfully ");
                    Object[] args = { userName };
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                            "user_created_success", "User has added successfully : {0}", args, null);
                    // Reloads again so the new user appears in the list shown afterwards.
                    loadUserListPage();
                } catch (FailedToCleanupException e) {
                    success = false;
                    Object[] msgArguments = new Object[] { userName };
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "user_created_failed", "User {0} addition failed ", msgArguments, null);
                } catch (FailedToCreateLDAPUserException e) {
                    success = false;
                    Object[] msgArguments = new Object[] { userName };
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "user_created_failed", "User {0} addition failed ", msgArguments, null);
                } catch (FailedToChangePasswordException e) {
                    success = false;
                    Object[] msgArguments = new Object[] { userName };
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "user_creation_failed_invalid_password",
                            "User {0} addition failed. Please click the Password Rules button to view the rules.",
                            msgArguments, null);
                }
            }
        }
        return success;
    }

    /**
     * Deletes every entry of userDisplayList whose selected flag is set, in one LdapManager call,
     * and reports one result for the whole batch.
     */
    @Begin(join = true)
    public boolean deleteUsers() {
        boolean success = false;
        List<UserDisplay> deleteUsersList = new ArrayList<UserDisplay>();

        for (int i = 0; i < userDisplayList.size(); i++) {
            if (userDisplayList.get(i).isSelected()) {
                deleteUsersList.add(userDisplayList.get(i));
            }
        }
        if (deleteUsersList.size() < 1) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "no_user_selected_for_deletion", "No user selected for deletion", null, null);
            return false;
        } else {
            // Builds the comma-separated name list for log and message; for selected uids u1 and
            // u2 it yields "u1, u2".
            String userNames = "";
            for (int i = 0; i < deleteUsersList.size(); i++) {
                if (i > 0) {
                    userNames = userNames.concat(", ");
                }
                userNames = userNames.concat(deleteUsersList.get(i).getUid());
            }
            // A single boolean covers all selected users; the message cannot tell which ones
            // failed.
            success = LdapManager.deleteUsers(deleteUsersList);
            if (success) {
                logger.info("Users deletion successful for:" + userNames);
                Object[] msgArguments = new Object[] { userNames };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                        "user_deleted_success", "User(s) deletion successful : {0}", msgArguments, null);
            } else {
                logger.error("Error occurred in deleting the  users:" + userNames);
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "user_deletion_failed", "User(s) deletion failed", null, null);
            }
        }
        // Reached only when something was selected, because the empty case returns early; the list
        // is reloaded whether deletion succeeded or not.
        loadUserListPage();
        return success;
    }

    /**
     * Editing needs exactly one selected row. Zero or several show an error and return false
     * without touching user or oldRole.
     */
    @Begin(join = true)
    public boolean editUser() {
        boolean success = false;
        List<UserDisplay> selectedUserList = new ArrayList<UserDisplay>();
        for(int i=0; i < userDisplayList.size(); i++) {
            if(userDisplayList.get(i).isSelected()) {
                selectedUserList.add(userDisplayList.get(i));
            }
        }
        if(selectedUserList.size() == 0) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                                    "no_user_selected_to_edit", "No user selected to edit", null, null);  
        } else if(selectedUserList.size() > 1) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                                    "only_one_user_to_edit", "No user selected to edit", null, null); 
        } else {     
            success = true;
            // user now refers to the same object that sits in userDisplayList, so form edits
            // change that list entry directly; oldRole keeps the role as it was before editing.
            user = selectedUserList.get(0);
            oldRole = user.getUserRole();
        }   
        return success;
    }
    
    /**
     * Applies up to two changes: a password change when either password field is non-blank, then a
     * role change when the role differs from oldRole. success ends as the result of the last
     * change attempted.
     */
    @Begin(join = true)
    public boolean saveUser() {
        boolean success = false;
        if (user != null) {
            boolean noChange = true;
            String userName = user.getUid();
            String newPassword = user.getUserPwd();
            List<String> errorMessages = new ArrayList<String>();
            Object[] args = new Object[] { userName };
            if (!StringUtils.isBlank(newPassword) || !StringUtils.isBlank(confirmPwd)) {
                noChange = false;
                // The validator and, below, the change manager both append to errorMessages, which
                // the failure branch displays as a whole.
                PasswordChangeValidator validator = PasswordChangeFactory.createPasswordChangeValidator(userName,
                        false, "", newPassword, confirmPwd, errorMessages);
                if (validator.validatePassword()) {
                    PasswordChangeManager passwdChanger = PasswordChangeFactory.createLocalLdapPasswordChangeManager(
                            userName, "", newPassword, false, errorMessages, new CommandExecutor());
                    success = passwdChanger.changePassword();
                }
                if (!success) { // Need to display this outside the (if validator.validatePassword()) because
                                // errorMessages might have content if validator.validatePassword()==false
                    logger.info("Trying to display [" + errorMessages.size() + "] faces error messages");
                    MessageDisplayUtil.displayMultipleMessagesRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, errorMessages);
                    // Returning here means a failed password change skips the role change
                    // entirely.
                    return false;
                }
                logger.info("Password has been changed successfully for " + userName);
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                            "passwordChange_succeeded", "Password Change Succeeded for: " + userName, args, null); 
            }
            // Case-insensitive comparison, so a role differing only in letter case is not treated
            // as a change.
            if (!oldRole.equalsIgnoreCase(user.getUserRole())) {
                noChange = false;
                boolean roleChangesuccess = LdapManager.changeUserRole(user);
                if (roleChangesuccess) {
                    // Overwrites the password result. For example, a successful password change
                    // followed by a failed role change returns false, though the password has
                    // already been changed.
                    success = true;
                    logger.info("Role has been changed successfully to " + user.getUserRole() + " for " +
                            user.getUid());
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                            "ldap_role_change_for_user_success", "Role changed successfully for user " +
                                    userName, args, null);
                } else {
                    success = false;
                    logger.error("An error occurred while trying to change role of " + user.getUid() + " to " +
                            user.getUserRole());
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "ldap_role_change_for_user_error", "An error occurred while trying to change role for user  " +
                                    userName, args, null);
                }
            }
            // True only when both password fields were blank and the role was unchanged.
            if (noChange) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "edit_user_no_change_made", "No change to the user " +
                                userName + " has been made.", args, null);
                success = false;
            } else if (success) {
                loadUserListPage();

            }
        }
        return success;
    }

    public String getConfirmPwd() {
        return confirmPwd;
    }

    public void setConfirmPwd(String confirmPwd) {
        this.confirmPwd = confirmPwd;
    }

    public String getManagerId() {
        // The LdapManager ID is always "manager", so just return this.
        return "manager";
    }

    public String getManagerPassword() {
        return managerPassword;
    }

    /**
     * Stored trimmed, so leading or trailing spaces typed on the form never become part of the
     * password; the confirm setter does the same, which keeps the equality check below consistent.
     */
    public void setManagerPassword(String managerPassword) {
        this.managerPassword = managerPassword.trim();
    }

    public String getConfirmManagerPassword() {
        return confirmManagerPassword;
    }

    public void setConfirmManagerPassword(String confirmManagerPassword) {
        this.confirmManagerPassword = confirmManagerPassword.trim();
    }

    /**
     * Validates in order: both fields present, fields equal, at least six characters. For example,
     * "abc12" passes the first two checks but fails the length check. Only then is the manager
     * password changed and the HA standby notified.
     */
    @Begin(join = true)
    public boolean changeManagerPassword() {
        logger.info("- Changing LdapManager Password -");
        boolean success = false;
        if (getManagerPassword().length() == 0 || getConfirmManagerPassword().length() == 0) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "pwd_and_confirm_pwd_mandatory", "New Password and Confirm Password are mandatory fields.",
                    null, null);
        } else if (!getManagerPassword().equals(getConfirmManagerPassword())) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "passwordChange_NewAndConfirmDoNotMatch", "New Password and Confirm Password do not " +
                            "match.", null, null);
        } else if (getManagerPassword().length() < 6 || getConfirmManagerPassword().length() < 6) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "passwordChange_MinPwdLengthSixCharacters", "Minimum password length is at least six " +
                            "characters.", null, null);
        } else {
            // notifyHA runs only after the directory change succeeded; a ClusteringException from
            // it still leaves success true.
            success = LdapManager.changeManagerPassword(getManagerPassword());
            if (success) {
                try {
                    //sync the changes with HA-Standby
                    notifyHA();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                            "ldap_pwd_change_success", "Password changed successfully", null, null);
                } catch (ClusteringException e) {
                    String errorCaused ="An error occured while trying to synchronise ldap manager password to HA standby node: "+e.toString();
                    logger.error(errorCaused,e);
                    //even thought it failed to propagate to the peer, the password has changed on the active
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "passwordChange_manager_password_unable_to_propagate_with_HA", "Unable to propagate " +
                            "manager password change to the standby node.", null, null);
                    //successful -> true as the account was updated on the active node, even if we may
                    //have failed to propagate the change to the peer
                }
            } else {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ldap_pwd_change_failed", "Ldap password change failed", null, null);
            }
        }
        return success;
    }

    /**
     * Reads all users fresh from the directory and keeps those whose role equals
     * ADV_ADMIN_GROUP_DESC exactly (case-sensitive). The local list shadows the field of the same
     * name, so userDisplayList is left unchanged.
     */
    public List<UserDisplay> loadAdvAdminUsers() {
        List<UserDisplay> userDisplayList = LdapManager.getAllUsers();
        advAdminUserDisplayList = new ArrayList<UserDisplay>();
        String role = "";
        for (int i = 0; i < userDisplayList.size(); i++) {
            role = userDisplayList.get(i).getUserRole();
            if (role.equals(LdapManager.ADV_ADMIN_GROUP_DESC)) {
                advAdminUserDisplayList.add(userDisplayList.get(i));
            }
        }
        return advAdminUserDisplayList;
    }

    /**
     * Returns the view id used for navigation; also marks the page as loaded, reversing the
     * constructor's setting.
     */
    @Begin(join = true)
    public String loadUserListPage() {
        userDisplayList = LdapManager.getAllUsers();
        setPageLoaded(true);
        return "/useradmin/vsp-user-management.action";
    }

    public String loadChangeLDAPPasswordPage() {
        return "/useradmin/ldap-mgr-passwd-change.action";
    }

    /**
     * A fresh UserDisplay gives an empty add form and replaces any user chosen earlier by
     * editUser.
     */
    @Begin(join = true)
    public String loadAddUserPage() {
        user = new UserDisplay();
        return "/useradmin/vsp-add-user.action";
    }

    public UserDisplay getUser() {
        return user;
    }

    public void setUser(UserDisplay user) {
        this.user = user;
    }

    /**
     * Create a user in LDAP, confirm password is valid per local policies.
     * 
     * If password is invalid, delete the user from LDAP and throw an exception.
     * 
     * @param userToAdd
     * @throws FailedToCreateLDAPUserException If there was an error creating the user in LDAP
     * @throws FailedToChangePasswordException If the password doesn't validate against local policy
     * @throws FailedToCleanupException If there was an error deleting the user
     *                                  after local-password policy validation failed.
     */
    protected void addUserVerifyingPassword(UserDisplay userToAdd) throws FailedToCreateLDAPUserException,
            FailedToChangePasswordException, FailedToCleanupException {
        try {
            // Any exception from the directory call is logged and rewrapped, keeping only its
            // message.
            LdapManager.addUser(userToAdd);
        } catch (Exception e) {
            logger.error(e);
            throw new FailedToCreateLDAPUserException(e.getMessage());
        }

        List<String> errors = new ArrayList<String>();
        // Applies the new user's password through the password change manager; any errors it
        // reports are collected in errors.
        PasswordChangeManager passwdChanger = PasswordChangeFactory.createLocalLdapPasswordChangeManager(userToAdd.getUid(),
            null, userToAdd.getUserPwd(), false, errors, new CommandExecutor());

        boolean success = passwdChanger.changePassword();

        // Rolls back by deleting the new entry. If that delete fails, the cleanup exception is
        // thrown instead, so the caller never sees the password errors.
        if (!success) {
            logger.error(errors);
            // Remove user from LDAP
            List<UserDisplay> deleteUsersList = new ArrayList<UserDisplay>();
            deleteUsersList.add(userToAdd);

            if (!LdapManager.deleteUsers(deleteUsersList)) {
                logger.error("Could not delete user from LDAP directory after password verification failed");
                throw new FailedToCleanupException("Could not delete user from LDAP directory after password verification failed");
            }

            throw new FailedToChangePasswordException(errors.toString());
        }
        
        // Reached only after the password was accepted.
        passwdChanger.backdatePasswordModifiedTimestamp();
    }

}
