package com.jaltatia.common.httputils;

import java.io.Serializable;

/**
 * User name and password for an HTTP(S) server, and how its certificate is trusted: ALLTRUSTING
 * accepts any certificate and host name, TRUSTSTORE checks it against the given trust store. With
 * no trust type the JVM's default trust applies.
 */
public class HttpCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TrustType { ALLTRUSTING, TRUSTSTORE };

    private String user;
    private String password;
    private TrustType trustType;
    private String trustStoreFilename;
    private String trustStorePassword;

    public HttpCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public TrustType getTrustType() {
        return trustType;
    }

    public void setTrustType(TrustType trustType) {
        this.trustType = trustType;
    }

    public String getTrustStoreFilename() {
        return trustStoreFilename;
    }

    public void setTrustStoreFilename(String trustStoreFilename) {
        this.trustStoreFilename = trustStoreFilename;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
}
