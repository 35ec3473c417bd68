/*
 * Declares access to a login banner: whether it is configured, its header and body text, the body
 * as a list of strings, an explicit read step, and a FacesMessages sink for reporting.
 */
package com.jaltatia.vsp.webconsole.action.security.loginBanner;

import java.util.List;

import org.jboss.seam.faces.FacesMessages;

public interface LoginBannerReader
{
    public boolean  isLoginBannerConfigured();
    
    public String   getBannerHeaderText();
    
    public String   getBannerText();
    
    public List<String>   getBannerTextLines(boolean nl2br, boolean checkIfBannerConfigured);
    
    public void     readLoginBanner();
    
    public void     setFacesMessages(FacesMessages facesMessages);
}
