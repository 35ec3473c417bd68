package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;

@Scope(ScopeType.CONVERSATION)
@Name("detailAction")
public class VADetailAction extends VABaseAction { 
   private static Logger logger = LoggerHelper.getLogger(VADetailAction.class);
   
   private static final long serialVersionUID = -7322371911911273294L;
   
   /**
    * Null in production, so getDataManager falls back to the DataManager singleton.
    */
   private DataManager mockDataManager = null;    //to be used by unit test
   private boolean cameFromMainMenu = false;      //track where the request came from
   
    @In(required=false)
    @Out(required=false)
    private DomainBean domain;

    /**
     * No arg constructor for seam.
     */
    public VADetailAction() {
    }

    /**
     * Constructor to set a mock data manager for unit tests.
     * @param dataManager
     */
    public VADetailAction(DataManager dataManager) {
       mockDataManager = dataManager;
    }
    
    /**
     * Gets the appropriate data manager for use by this class.
     * If a DataManager was set via the constructor for unit testing, use it.
     * Otherwise, return the production DataManager.
     *  
     * @return DataManager
     */
    private DataManager getDataManager() {
       if (mockDataManager != null) {
          return mockDataManager;
       }  else {
          return DataManager.getInstance();
       }
    }

   @Begin(join=true)
   public String retrieveByName(String domainName) {
      // Reset on every by-name lookup, so an earlier menu visit in the same conversation does not
      // leave the shutdown/restart headers showing.
      cameFromMainMenu = false;
      return _retrieveByName(domainName);
   }
   
   /**
    * Implementation for retrieveByName().
    * 
    * @param domainName
    */
   private String _retrieveByName(String domainName) {
      
       if (logger.isFineEnabled()){
          logger.fine("retrieveByName() entered. domainName = " + domainName + ".");
       }


       DataManager dataManager = getDataManager();
       // Only the name is used for lookup. A null result means the domain is not in the dataset,
       // and the user is sent back to the list instead.
       DomainBean domainBean = dataManager.getDomainDataset().getDomain(domainName);
       if (domainBean == null) {
          if (logger.isFineEnabled()){
             logger.fine("Domain is null.  returning va-list.action");
          }
          return "/vmmanager/va-list.action";
         
       }
       
       if (logger.isFineEnabled()){
          logger.fine("Domain retrieved.");
       }
       
       //put the domain object back on the page
       setDomain(domainBean);
       

       return "/vmmanager/va-detail.xhtml";            
   }
   
   /**
    * Enable accessing this page via a menu item.  
    * Note that this is 'hard-coded' to always show domain-0.  
    */
   @Begin(join=true)
   public String retrieveDomain0() {
      // Makes both page headers show the shutdown/restart texts instead of the per-domain texts.
      cameFromMainMenu = true;
      return _retrieveByName("Domain-0");
   }
   
   
    /**
     * Get the page header for this page
     *
     * @return localised page header
     */
    @Begin(join=true)
    public String getPageHeader() {
       if (cameFromMainMenu) {
          return localizedString("vadetail.header_shutdownrestart");
       }  else {
          // With no domain loaded, the placeholder is filled with an empty string.
          return localizedString("vadetail.header", new String[] {(domain != null? domain.getDisplayName(): "")});
       }
    }
    
    /**
     * Get the sub-header for this page
     *
     * @return localised page sub-header
     */
    @Begin(join=true)
    public String getPageSubHeader() {

        if (cameFromMainMenu) {
           return localizedString("vadetail.subheader_shutdownrestart");
        }  else {
           return localizedString("vadetail.subheader", new String[] {(domain != null? domain.getName(): "")});
        }
    }
   
   /**
    * Takes a resource key and returns the localized string (that's how i18n works!). It's
    * basically a shortcut for formatting
    *
    * @param resourceKey the resource key to lookup
    * @return the localized string.
    * @see com.jaltatia.vsp.webconsole.util.ResourceBundleHelper#formatMessage(java.lang.String, Object[], java.util.Locale)
    */
   private String localizedString( String resourceKey )
   {
      // An empty array means the message is formatted with no substitution values.
      return localizedString(resourceKey, new String[]{} );
   }


   /**
    * Takes a resource key as well as some substitutions and returns the localized string.
    *
    * @param resourceKey the resource key to lookup
    * @param substitutionValues Substitutions to apply to the resource string
    * @return the localized string
    * @see com.jaltatia.vsp.webconsole.util.ResourceBundleHelper#formatMessage(java.lang.String, Object[], java.util.Locale)
    */
   private String localizedString( String resourceKey,  String[] substitutionValues )
   {
      // Needs an active FacesContext with a view root, so this works only while a JSF request is
      // being handled. Lookup and formatting both use the view's locale.
      FacesContext facesContext = FacesContext.getCurrentInstance();

      return ResourceBundleHelper.getInstance().formatMessage(
         ResourceBundleHelper.getInstance().getResourceValue( resourceKey, resourceKey, facesContext.getViewRoot().getLocale() ),
         substitutionValues,  facesContext.getViewRoot().getLocale() );
   }   
   
   
    
    
   
    
    public void setDomain(DomainBean domain) {
        this.domain = domain;
    }

    public DomainBean getDomain() {
        return domain;
    }
   
    /**
     * Refresh the page bean contents.
     */
    @Begin(join=true)
    public void refresh() {
       // With no domain this does nothing. It goes through the public retrieveByName, which clears
       // cameFromMainMenu, so a refresh after menu entry switches the headers to the per-domain
       // texts. The navigation outcome is discarded.
       if (domain != null) {
          retrieveByName(domain.getName());
       }
    }
    
    

}
