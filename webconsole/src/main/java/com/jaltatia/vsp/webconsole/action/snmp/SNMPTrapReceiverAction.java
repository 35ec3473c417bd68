package com.jaltatia.vsp.webconsole.action.snmp;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * Responsible for displaying and handling the SNMPTrapReceivers.
 * 
 */
@Scope(ScopeType.CONVERSATION)
@Name("snmpTrapReceiverAction")
public class SNMPTrapReceiverAction extends VABaseAction
{
    private static final long serialVersionUID = 6897620050041116226L;
    
    /**
     * Get the logger.
     */
    public static Logger logger = LoggerHelper
            .getLogger(SNMPTrapReceiverAction.class);
    
    /**
     * A single SNMPTrapReceiver being added, deleted or modified.
     */
    private SNMPTrapReceiver snmpTrapReceiver;    
    
    /**
     * For selecting the index of a trap receiver to edit or delete.
     */
    private Integer selectedTrapReceiverId;
    
    /**
     * The address of a trap receiver being edited.
     */
    private String address;
    
    /**
     * The port of a trap receiver being edited.
     */
    private String port;
    
    /**
     * The community designated to a trap receiver being edited.
     */
    private String community;
    
    /**
     * For displaying a different buttons in edit mode.
     */
    private boolean editMode;
    
    /**
     * A handle to the page's entire List of SNMPTrapReceivers
     */    
    private List<SNMPTrapReceiver> snmpTrapReceivers;
    
    /**
     * Message header when a value to display cannot be found. 
     */
    public static String message_not_found = "Message to display not found.";
    
    @In
    FacesMessages facesMessages;
    
    /**
     * Device productID.
     */
    private String productID;
    
    /**
     * To check whether the product Id entered by the user is valid. valid-true invalid -false     
     */ 
    private boolean validProductID;
    
    /**
     * A handle to the page's entire List of Device Types
     */    
    private List<SelectItem> deviceTypes;
    
    /**
     * A handle to the page's entire List of NotifyTypes
     */    
    private List<SelectItem> notifyTypes;

    /**
     * A handle to the page's entire List of Authentication Protocols
     */    
    private List<SelectItem> authenticationProtocols;
    
    /**
     * A handle to the page's entire List of Protocol Versions
     */    
    private List<SelectItem> protocolVersions;

    /**
     * A handle to the page's entire List of Privacy Protocols
     */    
    private List<SelectItem> privacyProtocols;
    
    /**
     * Construct this object.
     */
    public SNMPTrapReceiverAction()
    {
        setPageLoaded(false);
    }
    
    /**
     * Returns the SNMP trap receiver.
     * 
     * @return The SNMP trap receiver.
     */
    public SNMPTrapReceiver getSnmpTrapReceiver()
    {
        return snmpTrapReceiver;
    }
    
    /**
     * Sets the SNMP trap receiver.
     * 
     * @param snmpTrapReceiver The SNMP trap receiver
     */
    public void setSnmpTrapReceiver(SNMPTrapReceiver snmpTrapReceiver)
    {
        this.snmpTrapReceiver = snmpTrapReceiver;
    }
    
    /**
     * Returns the SNMPTrapConfiguratorIface for communication
     * with the configurator.
     * 
     * @return The SNMPTrapConfiguratorIface
     */
    public SNMPTrapConfiguratorIface getConfigurator()
    {
        return SNMPTrapReceiverConfigurator.getInstance();        
    }
    
    /**
     * Get the edit mode status
     * @return true if the page is in edit mode
     */
    
    public boolean isEditMode()
    {
        return editMode;
    }
    
    /**
     * Sets the edit mode in the page for either editing (displays a limited 
     * set of buttons) or all functions. 
     * 
     * @param editMode The mode to switch to
     */
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }
    
    /**
     * Returns which trap receiver in the dataTable list has been selected.
     * 
     * @return The selected id as Integer.
     */
    public Integer getSelectedTrapReceiverId() 
    {
        return selectedTrapReceiverId;
    }
    
    /**
     * Sets the selectedTrapReceiverId.
     * 
     * @param selectedTrapReceiverId The SelectedTrapReceiverId in question.
     */
    public void setSelectedTrapReceiverId(Integer selectedTrapReceiverId)
    {
        this.selectedTrapReceiverId = selectedTrapReceiverId;
    }

    /**
     * Returns the entire list of trap receivers.
     * 
     * @return The entire list of trap receivers
     */
    public List<SNMPTrapReceiver> getSnmpTrapReceivers()
    {
        return snmpTrapReceivers;
    }
    
    /**
     * Sets the whole list of trap receivers.
     * 
     * @param snmpTrapReceivers The list of trap receivers
     */
    public void setSnmpTrapReceivers(List<SNMPTrapReceiver> snmpTrapReceivers)
    {
        this.snmpTrapReceivers = snmpTrapReceivers;
    }
    
    /**
     * Returns the list of deviceTypes.
     * 
     * @return deviceTypes
     */
    public List<SelectItem> getDeviceTypes()
    {
        return deviceTypes;
    }
    
    /**
     * Sets the list of device Types 
     */
    public void setDeviceTypes()
    {
        deviceTypes=new ArrayList<SelectItem>();
        for(SNMPTrapReceiver.DeviceType device : SNMPTrapReceiver.DeviceType.values())
        {
            deviceTypes.add(new SelectItem(device.toString()));
        }
    }
    
    /**
     * Returns the list of notify Types.
     * 
     * @return notifyTypes
     */
    public List<SelectItem> getNotifyTypes()
    {
        return notifyTypes;
    }
    
    /**
     * Sets the list of notify Types 
     */
    public void setNotifyTypes()
    {
        notifyTypes=new ArrayList<SelectItem>();
        for(SNMPTrapReceiver.NotifyType notify : SNMPTrapReceiver.NotifyType.values())
        {
            notifyTypes.add(new SelectItem(notify.toString()));
        }
    }
    
    /**
     * Returns the list of protocol version
     * @return protocolVersions
     */
    public List<SelectItem> getProtocolVersions()
    {
        return protocolVersions;
    }
    
    /*
     * Sets the protocol version.
     */
    public void setProtocolVersions()
    {
        protocolVersions=new ArrayList<SelectItem>();
        for(SNMPTrapReceiver.ProtocolVersion protocolVersion : SNMPTrapReceiver.ProtocolVersion.values())
        {
            protocolVersions.add(new SelectItem(protocolVersion.toString()));
        }
    }
    
    /**
     * Returns the list of Authentication protocols.
     * 
     * @return authenticationProtocols
     */
    public List<SelectItem> getAuthenticationProtocols()
    {
        return authenticationProtocols;
    }
    
    /**
     * Sets the list of Authentication protocols.
     */
    public void setAuthenticationProtocols()
    {
        authenticationProtocols=new ArrayList<SelectItem>();
        for(SNMPTrapReceiver.AuthenticationProtocol authenProtocol : SNMPTrapReceiver.AuthenticationProtocol.values())
        {
            authenticationProtocols.add(new SelectItem(authenProtocol.toString()));
        }
    }
    
    /**
     * Returns the list of Privacy protocols.
     * 
     * @return privacyProtocols
     */
    public List<SelectItem> getPrivacyProtocols()
    {
        return privacyProtocols;
    }
    
    /**
     * Sets the list of Privacy protocols.
     */
    public void setPrivacyProtocols()
    {
        privacyProtocols=new ArrayList<SelectItem>();
        for(SNMPTrapReceiver.PrivacyProtocol priProtocol : SNMPTrapReceiver.PrivacyProtocol.values())
        {
            privacyProtocols.add(new SelectItem(priProtocol.toString()));
        }
    }
    
    /**
     * Triggers sending a message based on a passed in boolean value.
     * 
     * @param response true for success, false for failure
     */
    public void displayMessage(boolean response)
    {
        if (response)
            displaySuccessMessage();
        else
            displayFailureMessage();
    }
    
    /**
     * Get notified the add / delete / edit 
     * was successful.
     */   
    public void displaySuccessMessage()
    {
        MessageDisplayUtil.displayMessageRichFacesSummary( 
                       FacesMessage.SEVERITY_INFO, facesMessages, 
                       "dateandtime_success", message_not_found, 
                       null, null ); 
    }
    
    /**
     * Get notified the add / delete / edit 
     * failed.
     */   
    public void displayFailureMessage()
    {
        MessageDisplayUtil.displayMessageRichFacesSummary( 
                FacesMessage.SEVERITY_ERROR, facesMessages, 
                       "dateandtime_failure", message_not_found,
                       null, null );
    }
    
    /**
     * Informs the user the address entered was invalid.
     */
    public void displayInvalidAddressMessage()    
    {
        MessageDisplayUtil.displayMessageRichFacesSummary( 
                FacesMessage.SEVERITY_ERROR, facesMessages, 
                       "trap_receiver_invalid_address", 
                       message_not_found,
                       null, null );
    }
    
    /**
     * Informs the user the port entered was invalid.
     */
    public void displayInvalidPortMessage()    
    {
        MessageDisplayUtil.displayMessageRichFacesSummary( 
                FacesMessage.SEVERITY_ERROR, facesMessages, 
                       "trap_receiver_invalid_port", 
                       message_not_found,
                       null, null );
    }
    
    /**
     * Informs the user that no changes were made after a check
     * on equality between current trap receiver being edited, and
     * what was entered.
     */
    public void displayNoChangesMadeMessage()
    {
        MessageDisplayUtil.displayMessageRichFacesSummary( 
                FacesMessage.SEVERITY_ERROR, facesMessages, 
                       "trap_receiver_no_change_made", 
                       message_not_found,
                       null, null );
    }    
    
    /**
     * Loads the select lists, the product ID and the trap receivers for the page.
     * 
     * @return The page to display
     */
    @Begin(join=true)
    public String load()
    {
        setDeviceTypes();
        setNotifyTypes();
        setAuthenticationProtocols();
        setProtocolVersions();
        setPrivacyProtocols();
        setProductID(getConfigurator().getProductID());
        reloadPage();
        setPageLoaded(true);
        return "/sysmaint/snmptrapreceivers.action";
    }
    
    /**
     * To validate the entered productId,
     * @param context the faces context
     * @param component ui component 
     * @param value value of ui component
     */
    public void validateProductId(FacesContext context,UIComponent component,Object value)
    {
        logger.info("Enter snmpTrapReceiverAction:validateProductId");
        String productId =(String)value;
        if(StringUtils.isNumeric(productId)
                && productId.length()==10)
        {    
            validProductID=true;
        }
        else 
        {
            String errMsg=ResourceBundleHelper.getInstance().getResourceValue(
                    "trap_receiver_invalid_productid",
                    "Invalid Product Id.  A 10 digit number is the only valid entry allowed.",
                    context.getViewRoot().getLocale());    
            javax.faces.application.FacesMessage message= new javax.faces.application.FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
            context.addMessage(component.getClientId(context), message);
            validProductID=false;
        }   
    }
    
    /**
     * Validates the input address / port and sets a failure message
     * if necessary.
     * 
     * @return Valid or invalid respectively.
     */
    private boolean validateInput()
    {
        boolean isValid=true;
        if(!IpAddressValidator.validate(getSnmpTrapReceiver().getAddress()))
        {
            displayInvalidAddressMessage();
            isValid = false;
        }
        if(!IpAddressValidator.validatePort(getSnmpTrapReceiver().getPort().toString()))
        {
            displayInvalidPortMessage();
            isValid = false;
        }
        return isValid;
    }
    
    /**
     * Returns false if the trap receiver being edited was
     * actually the same, else, returns whether the input is valid.
     * 
     * @return false if no change or invalid input, true if something valid was modified
     */
    private boolean validateChange()
    {
        //Check if the current trap receiver is the same
        if(getSnmpTrapReceiver().getAddress().equals(address)
                && getSnmpTrapReceiver().getPort().toString().equals(port)
                && getSnmpTrapReceiver().getCommunity().equals(community))
        {
            displayNoChangesMadeMessage();
            return false;
        }               
        return validateInput();
    }
    
    /**
     * Add an SNMPTrapReceiver to the list / file.
     */
    @Begin(join=true)
    public void addSNMPTrapReceiver()
    {
        addAuditLog("Requested addition of SNMP trap receiver (" + 
                getSnmpTrapReceiver().getAddress() + "," +
                getSnmpTrapReceiver().getPort() + "," +
                getSnmpTrapReceiver().getCommunity() + ")");
        //Check if the added in receiver data is valid
        if(!validateInput())
        {
            return;
        }
        boolean response = 
            getConfigurator().addSNMPTrapReceiver(getSnmpTrapReceiver());
        displayMessage(response);
        if (response)
          reloadPage();
    }     
    
    /**
     * Delete an SNMPTrapReceiver from the list / file.
     */
    @Begin(join=true)
    public void deleteSNMPTrapReceiver()
    {
        //The SNMPTrapReceiver to delete
        addAuditLog("Requested deletion of SNMP trap receiver (" + 
                getAddress() + "," +
                getPort() + "," +
                getCommunity() + ")");
        boolean response = 
            getConfigurator().deleteSNMPTrapReceiver(getAddress(),
                    getPort(), getCommunity());
        displayMessage(response);
        if (response)
            reloadPage();        
    }
    
    /**
     * For initiating a trap receiver modification
     */
    @Begin(join=true)
    public void editSNMPTrapReceiver() 
    {
        setSnmpTrapReceiver(
            new SNMPTrapReceiver(address, 
            new Integer(port), community));
        setEditMode(true);
        addAuditLog("Requested editing of SNMP trap receiver (" + 
                address + "," +
                port + "," +
                community + ")");
    }
    
    /**
     * For modifying the triple set of values for a trap receiver.
     */
    @Begin(join=true)
    public void modifySNMPTrapReceiver()
    {
        //Log request to modify
        addAuditLog("Requested modification of SNMP trap receiver (" + 
                address + "," +
                port + "," +
                community + ")" + " to " + 
                "(" + snmpTrapReceiver.getAddress() + "," +
                snmpTrapReceiver.getPort() + "," +
                snmpTrapReceiver.getCommunity() + ")");
        //Check if nothing was changed
        if(!validateChange())
        {
            return;
        }
        //Delete the old elements
        if (!getConfigurator().deleteSNMPTrapReceiver(address,port,community))
        {
            displayMessage(false);
            return;
        }
        //Add the new ones    
        boolean response = 
            getConfigurator().modifySNMPTrapReceiver(getSnmpTrapReceiver());
        if (!response)
        {
            //Restore the old elements
            getConfigurator().addSNMPTrapReceiver(
                new SNMPTrapReceiver(address, new Integer(port), community));
        }
        displayMessage(response);
        if (response)
          reloadPage();
    }
    
    /**
     * Modifies the product ID.
     */
    @Begin(join=true)
    public void editProductID()
    {
        if(validProductID)
        {    
            addAuditLog("Requested product ID change : " + productID);
            boolean response = 
                getConfigurator().setProductID(productID);
            displayMessage(response);
            if (response)
              reloadPage();
        }
    }   
    
    /**
     * Cancels the editing of a trap receiver and reverts
     * the mode flag.
     */
    @Begin(join=true)
    public void cancelEditSNMPTrapReceiver()
    {
        addAuditLog("Canceled editing of SNMP trap receiver " + 
                getSnmpTrapReceiver().getData());
        setEditMode(false);
        snmpTrapReceiver = new SNMPTrapReceiver();
    }
    
    /**
     * Reload the page.
     */
    private void reloadPage()
    {
        snmpTrapReceivers = 
            getConfigurator().loadSNMPTrapReceivers();
        setEditMode(false);
        snmpTrapReceiver = new SNMPTrapReceiver();
    }
    
    /**
     * Returns the address of a trap receiver for editing.
     * 
     * @return The address of the trap receiver.
     */
    public String getAddress() 
    {
        return address;
    }
    
    /**
     * Sets the address of a trap receiver for editing.
     * 
     * @param address The address
     */
    public void setAddress(String address)
    {
        this.address = address;
    }  
    
    /**
     * Returns the port of a trap receiver for editing.
     * 
     * @return The port of the trap receiver.
     */
    public String getPort() 
    {
        return port;
    }
    
    /**
     * Sets the port of a trap receiver for editing.
     * 
     * @param port The port
     */
    public void setPort(String port)
    {
        this.port = port;
    }
    
    /**
     * Returns the community of a trap receiver for editing.
     * 
     * @return The community of the trap receiver.
     */
    public String getCommunity() 
    {
        return community;
    }
    
    /**
     * Sets the community of a trap receiver for editing.
     * 
     * @param community The community
     */
    public void setCommunity(String community)
    {
        this.community = community;
    }
    
    /**
     * Gets the productID
     * @return productID String
     */
    public String getProductID()
    {
        return productID;
    }
    
    /**
     * Sets the productID.
     * @param productID
     */
    public void setProductID(String productID)
    {
        this.productID = productID;
    }    
}
