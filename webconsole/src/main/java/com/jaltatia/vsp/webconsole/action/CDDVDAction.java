/*
 * Conversation-scoped Seam action for the eject page: load returns the view path, and EjectCDDVD
 * logs, calls CDDVDUtil to eject the disc and shows an info message.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CDDVDUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.Serializable;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Scope(ScopeType.CONVERSATION)
@Name("cddvdaction")
public class CDDVDAction extends VABaseAction implements MessageConstants, Serializable 
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(CDDVDAction.class);

	@In
	FacesMessages facesMessages; 

	/**
	 * Returns true and shows the success message whenever CDDVDUtil.ejectCDDVD returns without
	 * throwing.
	 */
	public boolean EjectCDDVD(){
		
		logger.info("Ejecting the CD");
		CDDVDUtil.ejectCDDVD();
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,"cd_dvd_ejected_success","The CD/DVD has been ejected.", null, null);
		return true;
	}



	public String load() {
		return "/sysmaint/eject-cddvd.action";
	}
}
