/*
 * Carries a user's restore choices: the method, as one of three string constants, plus the SFTP
 * host, user, directory and password. The no-argument constructor picks LOCAL and builds the
 * option list for a JSF select. Each option's value is a constant, so the value stored in method
 * is the one the is...Restore checks compare.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.MessagesUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class RestoreParametersBean {
  /**
   * These are matched with case-sensitive equals, so "sftp" selects none of the methods.
   */
  public static final String RESTORE_METHOD_LOCAL = "LOCAL";
  public static final String RESTORE_METHOD_SFTP = "SFTP";
  public static final String RESTORE_METHOD_UPLOAD = "UPLOAD";
  private List<SelectItem> methodList;
  private String method;
  private String sftpHostname;
  private String sftpUsername;
  private String sftpDirectory;
  private String sftpPassword;

  /** Creates a new instance of RestoreParametersBean */
  public RestoreParametersBean() { 
    method = RESTORE_METHOD_LOCAL;

    methodList = new ArrayList<SelectItem>();
    // Labels come from MessagesUtil by key, with the English text as the second argument. The
    // insertion order Local, SFTP, Upload is the order of the options.
    methodList.add(new SelectItem(RESTORE_METHOD_LOCAL, MessagesUtil.getMessage("backup_local", "Local")));
    methodList.add(new SelectItem(RESTORE_METHOD_SFTP, MessagesUtil.getMessage("backup_SFTP", "SFTP")));

	methodList.add(new SelectItem(RESTORE_METHOD_UPLOAD, MessagesUtil.getMessage("restore_Upload", "Upload")));

  }

  public RestoreParametersBean(String method, String sftpHostname, String sftpDirectory,
      String sftpUsername, String sftpPassword) {
    // super() runs only Object's constructor, so this constructor sets no method list, and
    // getMethodList returns null until setMethodList is called.
    super();
    this.method = method;
    this.sftpHostname = sftpHostname;
    this.sftpDirectory = sftpDirectory;
    this.sftpUsername = sftpUsername;
    this.sftpPassword = sftpPassword;
  }

  public List<SelectItem> getMethodList() {
    return methodList;
  }

  public void setMethodList(List<SelectItem> methodList) {
      this.methodList = methodList;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getSftpHostname() {
    return sftpHostname;
  }

  public void setSftpHostname(String sftpHostname) {
    this.sftpHostname = sftpHostname;
  }

  public String getSftpUsername() {
    return sftpUsername;
  }

  public void setSftpUsername(String sftpUsername) {
    this.sftpUsername = sftpUsername;
  }

  public String getSftpDirectory() {
    return sftpDirectory;
  }

  public void setSftpDirectory(String sftpDirectory) {
    this.sftpDirectory = sftpDirectory;
  }

  public String getSftpPassword() {
    return sftpPassword;
  }

  public void setSftpPassword(String sftpPassword) {
    this.sftpPassword = sftpPassword;
  }

  public boolean isLocalRestore() {
    // method must be non-null here. A value that matches none of the three constants makes this
    // check and the other two all false.
    return method.equals(RESTORE_METHOD_LOCAL);
  }

  public boolean isSFTPRestore() {
      return method.equals(RESTORE_METHOD_SFTP);
  }

  public boolean isUploadRestore() {
      return method.equals(RESTORE_METHOD_UPLOAD);
  }


}
