package com.jaltatia.vsp.webconsole.platformupgrade;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.LogicalVolumeInfo;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadedInfo;
import com.jaltatia.vsp.webconsole.template.ConfigurationBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents the data container object which stores the data to be passed for
 * PlatformUpgradeWorkflow.
 * 
 */
public class PlatformUpgradeWorkflowDataContainer extends DataContainer implements
    Serializable {

  /**
   * This value is fixed so Java serialization keeps accepting previously written instances.
   * Changing it makes those serialized forms fail to load with an InvalidClassException. Every
   * field type must itself be serializable, or writing an instance fails.
   */
  private static final long serialVersionUID = -2864229976122538524L;

  // The OVF manifest storage
  private ManifestData manifestData;

  // The current processing manifest descriptor
  private TemplateBean parsedDescriptor;

  // URL to the OVF/Image archive
  private String imagePath;

  // true if downloading image archive or false if transfer files from uploaded
  // archive
  private boolean isDownloadNecessary;

  // URL to the upgrade manifest (optional)
  private String platformUpgradeURL;

  // Store downloaded Platform Upgrade file
  private DownloadedInfo cdomDownloadedInfo;

  /**
   * Null until set, like every object field here that has no initializer.
   */
  private DownloadedInfo dom0DownloadedInfo;

  // Store downloaded info for the common image
  private DownloadedInfo commonDownloadedInfo;

  // Store name of the CDOM domain
  private String udomDomainName;

  // Store the image file name for CDOM & DOM0 deployment
  private String imageFileNameCdom;

  private String imageFileNameDom0;

  // Store the image file name for the Common SP Domain deployment.
  private String imageFileNameCommon;

  // Store some needed info about logical volume
  private LogicalVolumeInfo logicalVolumeInfo;

  // Store path of downloaded cvm upgrade descriptor
  private String downloadedUpgradeDescriptorFilenameWithFullPath;

  // Store logical volume ids of existing SVM, if any exist
  private List<String> logicalVolumeIdsForSVM;

  // Store the name of the active template
  private String templateName;

  // Store current version data
  private VersionPluginData currentVersionData;

  // Store entry for CVM matching current Services template descriptor
  // (used when performing platform upgrade and services concurrently)
  private String servicesTemplateDescriptorUrl = "";

  // Store parsed Services template descriptor (when performing both platform and Services
  // upgrade concurrently)
  private TemplateBean parsedServicesTemplateDescriptor;

  // Store parsed Services template manifest (when performing both platform and Services
  // upgrade concurrently)
  private ManifestData parsedServicesTemplateManifest;

  // Store ConfigurationBean for user selection
  // (used when performing both platform and Services upgrade concurrently)
  private ConfigurationBean configurationSelection;

  // Store path of downloaded cvm template download file (when performing both platform and
  // Services upgrade concurrently)
  private String downloadedServicesTemplateDescriptorFilenameWithFullPath;

  // Store data for Services-related upgrade
  private boolean needToInstallSvcsVM = false;

  // Store FileBean to image location map for keeping the imageId mapping to
  // actual image location
  private HashMap<FileBean, String> fileBeanToImageLocationMap = new HashMap<FileBean, String>();

  // ////////////////////////////////////////////////
  // BEGIN: Used by Concurrent Services/Platform Upgrade
  // ////////////////////////////////////////////////

  public String getServicesTemplateDescriptorUrl() {
    // Defaults to an empty string rather than null, so callers get "" until a value is set. The
    // setter still accepts null, which replaces that default.
    return this.servicesTemplateDescriptorUrl;
  }

  public void setServicesTemplateDescriptorUrl(String servicesTemplateDescriptorUrl) {
    this.servicesTemplateDescriptorUrl = servicesTemplateDescriptorUrl;
  }

  public TemplateBean getParsedServicesTemplateDescriptor() {
    return this.parsedServicesTemplateDescriptor;
  }

  public void setParsedServicesTemplateDescriptor(TemplateBean parsedServicesTemplateDescriptor) {
    this.parsedServicesTemplateDescriptor = parsedServicesTemplateDescriptor;
  }

  public ManifestData getParsedServicesTemplateManifest() {
    return this.parsedServicesTemplateManifest;
  }

  public void setParsedServicesTemplateManifest(ManifestData parsedServicesTemplateManifest) {
    this.parsedServicesTemplateManifest = parsedServicesTemplateManifest;
  }

  public ConfigurationBean getConfigurationSelection() {
    return this.configurationSelection;
  }

  public void setConfigurationSelection(ConfigurationBean configurationSelection) {
    this.configurationSelection = configurationSelection;
  }

  public String getDownloadedServicesTemplateDescriptorFilenameWithFullPath() {
    return this.downloadedServicesTemplateDescriptorFilenameWithFullPath;
  }

  public void setDownloadedServicesTemplateDescriptorFilenameWithFullPath(String downloadedServicesTemplateDescriptorFilenameWithFullPath) {
    this.downloadedServicesTemplateDescriptorFilenameWithFullPath = downloadedServicesTemplateDescriptorFilenameWithFullPath;
  }

  /**
   * False until set.
   */
  public boolean isNeedToInstallSvcsVM() {
    return this.needToInstallSvcsVM;
  }

  public void setNeedToInstallSvcsVM(boolean needToInstallSvcsVM) {
    this.needToInstallSvcsVM = needToInstallSvcsVM;
  }

  /**
   * Returns the live map, not a copy. There is no setter, so callers fill it in place. It starts
   * empty and is never reassigned in this class. Lookups depend on FileBean's equals and hashCode,
   * so a FileBean changed after insertion may no longer be found.
   */
  public HashMap<FileBean, String> getFileBeanToImageLocationMap() {
    return this.fileBeanToImageLocationMap;
  }

  // ///////////////////////////////
  // BEGIN: Other accessors
  // ///////////////////////////////

  public ManifestData getManifestData() {
    // Null until setManifestData is called.
    return manifestData;
  }

  public void setManifestData(ManifestData manifestData) {
    this.manifestData = manifestData;
  }

  public TemplateBean getParsedDescriptor() {
    return parsedDescriptor;
  }

  /**
   * The parameter name differs from the field name, but it is stored as the field unchanged.
   */
  public void setParsedDescriptor(TemplateBean parsedOvfDescriptor) {
    this.parsedDescriptor = parsedOvfDescriptor;
  }

  public String getImagePath() {
    return imagePath;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public String getDownloadedUpgradeDescriptorFilenameWithFullPath() {
    return downloadedUpgradeDescriptorFilenameWithFullPath;
  }

  public void setDownloadedUpgradeDescriptorFilenameWithFullPath(
      String downloadedUpgradeDescriptorFilenameWithFullPath) {
    this.downloadedUpgradeDescriptorFilenameWithFullPath = downloadedUpgradeDescriptorFilenameWithFullPath;
  }

  /**
   * The bean property name is "downloadNecessary" despite the field being named
   * isDownloadNecessary. It is false until set, which per the field comment means files come from
   * an uploaded archive.
   */
  public boolean isDownloadNecessary() {
    return isDownloadNecessary;
  }

  public void setDownloadNecessary(boolean isDownloadNecessary) {
    this.isDownloadNecessary = isDownloadNecessary;
  }

  public String getPlatformUpgradeURL() {
    return platformUpgradeURL;
  }

  public void setPlatformUpgradeURL(String platformUpgradeURL) {
    this.platformUpgradeURL = platformUpgradeURL;
  }

  public void setCdomDownloadedInfo(DownloadedInfo downloadedInfo) {
    this.cdomDownloadedInfo = downloadedInfo;
  }

  public DownloadedInfo getCdomDownloadedInfo() {
    return cdomDownloadedInfo;
  }

  public DownloadedInfo getDom0DownloadedInfo() {
    return dom0DownloadedInfo;
  }

  public void setDom0DownloadedInfo(DownloadedInfo dom0DownloadedInfo) {
    this.dom0DownloadedInfo = dom0DownloadedInfo;
  }

  public DownloadedInfo getCommonDownloadedInfo() {
    return commonDownloadedInfo;
  }

  public void setCommonDownloadedInfo(DownloadedInfo commonDownloadedInfo) {
    this.commonDownloadedInfo = commonDownloadedInfo;
  }

  public String getUdomDomainName() {
    return udomDomainName;
  }

  public void setUdomDomainName(String udomDomainName) {
    this.udomDomainName = udomDomainName;
  }

  /**
   * @return Returns the imageFileNameCdom.
   */
  public String getImageFileNameCdom() {
    return imageFileNameCdom;
  }

  /**
   * @param imageFileName The imageFileNameCdom to set.
   */
  public void setImageFileNameCdom(String imageFileName) {
    this.imageFileNameCdom = imageFileName;
  }

  /**
   * @return Returns the imageFileNameDom0.
   */
  public String getImageFileNameDom0() {
    return imageFileNameDom0;
  }

  /**
   * @param imageFileName The imageFileNameDom0 to set.
   */
  public void setImageFileNameDom0(String imageFileName) {
    this.imageFileNameDom0 = imageFileName;
  }

  /**
   * @return Returns the imageFileNameCommon.
   */
  public String getImageFileNameCommon() {
    return imageFileNameCommon;
  }

  /**
   * @param imageFileNameCommon The imageFileNameCommon to set.
   */
  public void setImageFileNameCommon(String imageFileNameCommon) {
    this.imageFileNameCommon = imageFileNameCommon;
  }

  /**
   * Getter for logicalVolumeInfo
   * 
   * @return the logicalVolumeInfo
   */
  public LogicalVolumeInfo getLogicalVolumeInfo() {
    // Null until setLogicalVolumeInfo is called.
    return logicalVolumeInfo;
  }

  /**
   * Setter for logicalVolumeInfo
   * 
   * @param logicalVolumeInfo the logicalVolumeInfo to set
   */
  public void setLogicalVolumeInfo(LogicalVolumeInfo logicalVolumeInfo) {
    this.logicalVolumeInfo = logicalVolumeInfo;
  }

  /**
   * Getter for templateName
   * 
   * @return the templateName
   */
  public String getTemplateName() {
    return templateName;
  }

  /**
   * Setter for templateName
   * 
   * @param templateName the templateName to set
   */
  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  /**
   * Getter for currentVersionData
   * 
   * @return the currentVersionData
   */
  public VersionPluginData getCurrentVersionData() {
    return currentVersionData;
  }

  /**
   * Setter for currentVersionData
   * 
   * @param currentVersionData the currentVersionData to set
   */
  public void setCurrentVersionData(VersionPluginData currentVersionData) {
    this.currentVersionData = currentVersionData;
  }

  /**
   * Getter for logicalVolumeIdsForSVM
   * 
   * @return the logicalVolumeIdsForSVM
   */
  public List<String> getLogicalVolumeIdsForSVM() {
    // Returns the same list the setter received, so changes through either reference are shared.
    // Null until set.
    return logicalVolumeIdsForSVM;
  }

  /**
   * Setter for logicalVolumeIdsForSVM
   * 
   * @param logicalVolumeIdsForSVM the logicalVolumeIdsForSVM to set
   */
  public void setLogicalVolumeIdsForSVM(List<String> logicalVolumeIdsForSVM) {
    this.logicalVolumeIdsForSVM = logicalVolumeIdsForSVM;
  }

}
