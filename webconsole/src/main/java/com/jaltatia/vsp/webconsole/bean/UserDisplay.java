package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.LdapManager;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import org.jboss.seam.annotations.Name;

/**
 * Bean dealing with user management ui
 */
@Name("userDisplay")
public class UserDisplay {
    // user name
    private String uid;
    
    // user role
    private String userRole;

    // need the following field to check if we should display the checkbox
    private boolean checkBoxVisible;

    /**
     * New rows start unselected. The two- and three-argument constructors also leave the checkbox
     * hidden.
     */
    private boolean selected = false;

    private String userPwd;

    public UserDisplay() {
    }

    public UserDisplay(String uid, String userRole, String userPwd, boolean checkBoxVisible) {
        this.uid = uid;
        this.userRole = userRole;
        this.userPwd = userPwd;
        this.checkBoxVisible = checkBoxVisible;
    }

    /**
     * The password stays null and checkBoxVisible stays false.
     */
    public UserDisplay(String uid, String userRole) {
        this.uid = uid;
        this.userRole = userRole;
    }

    public UserDisplay(String uid, String userRole, String userPwd) {
        this.uid = uid;
        this.userRole = userRole;
        this.userPwd = userPwd;
    }

    /**
     * @return Returns the uid.
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid The uid to set.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return Returns the userRole.
     */
    public String getUserRole() {
        return userRole;
    }

    /**
     * @param userRole The userRole to set.
     */
    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    /**
     * @return Returns the checkBoxVisible.
     */
    public boolean isCheckBoxVisible() {
        return checkBoxVisible;
    }

    /**
     * @param checkBoxVisible The checkBoxVisible to set.
     */
    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }

    /**
     * @return Returns the selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected The selected to set.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    /**
     * @return Returns the userPwd.
     */
    public String getUserPwd() {
        return userPwd;
    }
    
    /**
     * @param userPwd The userPwd to set.
     */
    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }
    
    /**
     * Get the user role message
     * @return the userRole display message based on whether the user role is a valid value
     */
    public String getUserRoleMsg(){
		// Only the two known role descriptions produce a message, and each uses the role value as
		// the bundle key together with an English label. A null or any other role gives an empty
		// string.
		if( null != userRole) {
			if( userRole.equals(LdapManager.ADMIN_GROUP_DESC))
				return MessageDisplayUtil.constructMessageFromResourceBundle(LdapManager.ADMIN_GROUP_DESC, "Administrator");
			if( userRole.equals(LdapManager.ADV_ADMIN_GROUP_DESC))
				return MessageDisplayUtil.constructMessageFromResourceBundle(LdapManager.ADV_ADMIN_GROUP_DESC, "Advanced Administrator");
		}
		return "";
	}
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals( Object obj )
	{
    	// Equality depends only on uid. Role, password and the flags are ignored. A null uid on
    	// either side gives false, even when an object is compared with itself.
    	boolean isEqual = false;
    	if ( obj instanceof UserDisplay )
    	{
    		UserDisplay user= (UserDisplay) obj;
    		if ( user!= null && user.getUid() != null && getUid() != null && user.getUid().equals(getUid()))
    			isEqual= true;
    	}    	
        return isEqual;
	}
}
