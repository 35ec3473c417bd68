package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.ui.validator.FormattedTextValidator;

/**
 * Application scoped, so this single instance and its settable key constants are shared by every
 * request.
 */
@Name("ovfGUIExtension")
@Scope(ScopeType.APPLICATION)
public class OvfGuiExtension {
	
	private  String BACKUP_PAGE_ID= "BACKUP";
	private  String RESTORE_PAGE_ID= "RESTORE";
	private  String NETWORK_PAGE_ID= "NETWORK";

	private  String TEXT= "TEXT";
	private   String SEAMTEXT= "SEAMTEXT";
	
	private   String BEFORE_CONTENT= "BEFORE_CONTENT";
	private   String AFTER_CONTENT= "AFTER_CONTENT";
	
	private   String PAGE_ID_PARAM= "PAGE_ID";
    @In
    FacesMessages facesMessages;
	
    
   private transient Logger logger = LoggerHelper.getLogger(OvfGuiExtension.class); 
	
 
    
    /**
     * map which contains text/SEAMText for the location anchor with respective type
     */
    private  HashMap<String, StringBuffer> extensionMap=null;
         
    public OvfGuiExtension()
    {
     extensionMap = null;
     
    }
    
    /**
     * rebuild the map from the current template and return the content for the requested page, anchor and type
     */
    public String getExtension(String locationAnchor,String type)
    {
    	// Stays empty unless a page id arrives and a matching entry exists.
    	String s="";
    	
    	// The map is rebuilt from the current template on every call, so template changes show
    	// without a restart.
    	extensionMap=initializeExtensionMap();
    	
    	/**
    	 * retrieve the page id from the request 	
    	 */
        String pageIdToUse = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(PAGE_ID_PARAM);
        
    	// A missing page id still builds a key starting with "null-"; the check below discards
    	// that result.
    	StringBuffer stringBuffer = extensionMap.get(makeKey(pageIdToUse,locationAnchor,type));
    	
    	/**   	 
    	* null/ignore the result in the error cases
    	**/
   	    	
    	if(pageIdToUse!=null && pageIdToUse.length()>0 && stringBuffer!=null ){	    	
    	   s=extensionMap.get(makeKey(pageIdToUse,locationAnchor,type)).toString(); 
    	}   	    	
        	
    	return s;
    }
    
    /**
     * create the key   
     */
    protected  String makeKey(String pageId, String anchorLocation, String type)
    {
    	/** underscores are replaced by hyphens */
    	return  (pageId+"-"+anchorLocation+"-"+type).replace("_", "-");
    }
    
    /**
     * Extensions sharing a key are concatenated in template order; if the template cannot be read
     * the map is returned empty.
     */
    protected  HashMap<String, StringBuffer> initializeExtensionMap()
    {
    	HashMap<String, StringBuffer> map = new HashMap<String, StringBuffer>();
        
        
        TemplateBean parsedTemplate = null;
                
        try
        {
            parsedTemplate = this.getTemplate();
        }
        catch(Exception e)
        {
        	logger.error("Error retrieving installed template: " + e.getMessage());
        }
        if (parsedTemplate != null)
        {
        	
            List<GUIExtensionBean> allGUIExtensionBeans = parsedTemplate.getAllGUIExtensionBeans();
            
            /**
             * readfrom the beans and push content =strings to the map
             */
            
            for(GUIExtensionBean geb : allGUIExtensionBeans )
            {
                /**
                 * if there is no key in the map make an entry. else put the value
                 */
              
            	String key = makeKey(geb.getPageId(), geb.getLocationAnchor(),geb.getType());
            	
            	// The entry is created before validation, so a failed extension still leaves an
            	// empty entry for its key.
            	if(map.get(key)==null)
            	  map.put(key, new StringBuffer(""));
             
            	try{
            	// A null type throws here and is handled below like any other failed extension.
            	if(geb.getType().compareTo(SEAMTEXT)==0)
            	{
            	    FormattedTextValidator ftv = new FormattedTextValidator();
            	    // Only SEAMTEXT values are validated; TEXT values are appended as given.
            	    ftv.validate(FacesContext.getCurrentInstance(), null, geb.getValue());
            	    
            	}            	
            	map.get(key).append(geb.getValue());
            	}
            	catch(Exception e)
            	{
            		Object[] msgArguments = new Object[1];
            		msgArguments[0] = key;
            		String logmessage = "Error processing GUI Extension: " + key + ". ";
            		String guimessage = ResourceBundleHelper.getInstance().formatMessage(
            				ResourceBundleHelper.getInstance().getResourceValue("error_gui_extension", 
            				"Error processing GUI Extension: {0}.", 
            				Locale.getDefault()), msgArguments, 
            				Locale.getDefault());
            		  
            		// Only validation failures get the styled list markup; other errors show the
            		// plain localized message.
            		if(e instanceof ValidatorException)
            		{
            			logmessage += "Invalid HTML found. ";
            			guimessage = "<div style=\"font-weight:bold;color:#B80000\"><ul><li>"+guimessage+" " + ResourceBundleHelper.getInstance().formatMessage(
                				ResourceBundleHelper.getInstance().getResourceValue("error_seamtext", "Invalid HTML found.",Locale.getDefault()),null,
                				Locale.getDefault())
                				+" " + ResourceBundleHelper.getInstance().formatMessage(
                        				ResourceBundleHelper.getInstance().getResourceValue("error_checklog", "Please check the log for additional details.",
                        						Locale.getDefault()),null,
                        						Locale.getDefault())
                				+"</li></ul></div>";
            		}
            		
            		logger.error(logmessage + e.getMessage());
            		
            		//error has occurred
            		String bKey = makeKey(geb.getPageId(), BEFORE_CONTENT,geb.getType());
            		if(map.get(bKey)==null)
                        map.put(bKey, new StringBuffer(""));
            		
            		// The message goes in front of any existing before-content, so later errors
            		// appear above earlier ones.
            		map.put(bKey,new StringBuffer(guimessage + map.get(bKey)));
            	}
            }
        }
        return map;
    }
    
    
    
    public TemplateBean getTemplate() throws Exception
    {
    	return AppRuntime.getInstance().getCurrentTemplate().getParsedTemplate();
    }
    /**
	 * @return the bACKUP_PAGE_ID
	 */
	public String getBACKUP_PAGE_ID() {
		return BACKUP_PAGE_ID;
	}
	/**
	 * @return the rESTORE_PAGE_ID
	 */
	public String getRESTORE_PAGE_ID() {
		return RESTORE_PAGE_ID;
	}
	/**
	 * @return the nETWORK_PAGE_ID
	 */
	public String getNETWORK_PAGE_ID() {
		return NETWORK_PAGE_ID;
	}
	/**
	 * @return the tEXT
	 */
	public String getTEXT() {
		return TEXT;
	}
	/**
	 * @return the sEAMTEXT
	 */
	public String getSEAMTEXT() {
		return SEAMTEXT;
	}
	/**
	 * @return the bEFORE_CONTENT
	 */
	public String getBEFORE_CONTENT() {
		return BEFORE_CONTENT;
	}
	/**
	 * @return the aFTER_CONTENT
	 */
	public String getAFTER_CONTENT() {
		return AFTER_CONTENT;
	}
	/**
	 * @return the pAGE_ID_PARAM
	 */
	public String getPAGE_ID_PARAM() {
		return PAGE_ID_PARAM;
	}
	/**
	 * @param backup_page_id the bACKUP_PAGE_ID to set
	 */
	public void setBACKUP_PAGE_ID(String backup_page_id) {
		BACKUP_PAGE_ID = backup_page_id;
	}
	/**
	 * @param restore_page_id the rESTORE_PAGE_ID to set
	 */
	public void setRESTORE_PAGE_ID(String restore_page_id) {
		RESTORE_PAGE_ID = restore_page_id;
	}
	/**
	 * @param network_page_id the nETWORK_PAGE_ID to set
	 */
	public void setNETWORK_PAGE_ID(String network_page_id) {
		NETWORK_PAGE_ID = network_page_id;
	}
	/**
	 * @param text the tEXT to set
	 */
	public void setTEXT(String text) {
		TEXT = text;
	}
	/**
	 * @param seamtext the sEAMTEXT to set
	 */
	public void setSEAMTEXT(String seamtext) {
		SEAMTEXT = seamtext;
	}
	/**
	 * @param before_content the bEFORE_CONTENT to set
	 */
	public void setBEFORE_CONTENT(String before_content) {
		BEFORE_CONTENT = before_content;
	}
	/**
	 * @param after_content the aFTER_CONTENT to set
	 */
	public void setAFTER_CONTENT(String after_content) {
		AFTER_CONTENT = after_content;
	}
	/**
	 * @param page_id_param the pAGE_ID_PARAM to set
	 */
	public void setPAGE_ID_PARAM(String page_id_param) {
		PAGE_ID_PARAM = page_id_param;
	}  
    
}
