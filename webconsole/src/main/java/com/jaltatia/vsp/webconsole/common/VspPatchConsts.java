/*
 * Collects the media-type names, source locations and patch directory and file paths used for
 * patching, mostly built from TemplateConfig values and VspSupportedMediaTypes names. Seam
 * registers the class as an application-scoped component named vspFileSourceMedia.
 */
package com.jaltatia.vsp.webconsole.common;

import com.jaltatia.vsp.common.VspSupportedMediaTypes;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Scope(ScopeType.APPLICATION)
@Name("vspFileSourceMedia")
public class VspPatchConsts
{

   public static final String HTTP = VspSupportedMediaTypes.http.name();

   public static final String VSP_SERVER = VspSupportedMediaTypes.vspserver.name();

   public static final String VSP_CD_DVD = VspSupportedMediaTypes.cddvd.name();
   
   public static final String VSP_USB_DISK = VspSupportedMediaTypes.usb.name();
   
   public static final String LOCAL_FILESYSTEM = VspSupportedMediaTypes.localfilesystem.name();

   public static final String POETIC = VspSupportedMediaTypes.poetic.name();
   
   /**
    * Values copied from TemplateConfig's non-final fields are read once, when this class
    * initialises, so later changes to those fields are not seen here.
    */
   public static final String HTTP_LOCATION = TemplateConfig.TEMPLATE_LOCATION_URL_LINK;

   public static final String VSP_SERVER_LOCATION = TemplateConfig.VSP_SERVER_REPOSITORY_LOCN;

   public static final String VSP_CD_DVD_LOCATION = TemplateConfig.TEMPLATE_CDROM_LOCATION;
   
   public static final String VSP_USB_DISK_LOCATION = TemplateConfig.TEMPLATE_USB_LOCATION;
   
   /**
    * Resolves to /tmp/vsp/upload/patch; DOWNLOAD_DEST is the same directory.
    */
   public static final String UPLOAD_DEST = TemplateConfig.UPLOAD_DEST + "/patch";
   
   public static final String DOWNLOAD_DEST = UPLOAD_DEST;

   public static final String MSG_PATCH_INVALID_URL = "";
   
   /**
    * Resolves to /vspdata/template/{0}/ovf-env.txt, with {0} left as a placeholder.
    */
   public static final String AGGREGATE_FILE_FORMAT = TemplateConfig.DATA_REPOSITORY + "/{0}/" + TemplateConfig.TEMPLATE_ENV_BASENAME;
   
   public static final String PATCH_ROOT_DIR = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + "/patch";
   
   /**
    * Static initialisers run top to bottom, so PATCH_PERSIST_DIR and the cache file path are fixed
    * from this value at class initialisation, giving
    * /vspdata/patch/cache/persist/patch-status.data.
    */
   public static String PATCH_CACHE_DIR = PATCH_ROOT_DIR + "/cache";
   
   public static final String PATCH_PERSIST_DIR = PATCH_CACHE_DIR + "/persist";
   
   public static String VSP_PATCHPLUGIN_CACHE_FILE = PATCH_PERSIST_DIR + "/patch-status.data";
   
   public static String VSP_PATCHPLUGIN_WORKING_DIR = PATCH_ROOT_DIR + "/working";

   public static final String VSP_PATCHPLUGIN_PERSIS_DIR = VSP_PATCHPLUGIN_WORKING_DIR + "/persist"; 
   
   public static final String TEMPLATE_ROOT_DIR_FORMAT = PATCH_ROOT_DIR + "/template";
   
   public static String TEMPLATE_PATCHPLUGIN_WORKING_DIR_FORMAT = TEMPLATE_ROOT_DIR_FORMAT + "/working";

   public static final String TEMPLATE_PATCHPLUGIN_PERSIST_DIR_FORMAT = TEMPLATE_PATCHPLUGIN_WORKING_DIR_FORMAT + "/persist";

   public static final String TEMPLATE_PATCHPLUGIN_LOCATION_FORMAT = TemplateConfig.DATA_REPOSITORY 
         + "/{0}" + "/plugins/{1}/{2}";
   
   /**
    * Unlike the template form, this one has no {0}: the fixed segment vsp takes its place, and the
    * remaining placeholders start at {1}.
    */
   public static final String VSP_PATCHPLUGIN_LOCATION_FORMAT = TemplateConfig.DATA_REPOSITORY 
         + "/vsp" + "/plugins/{1}/{2}";
   
   /**
    * Four placeholders: {0} under the repository, {1} under systems, then {2} and {3} under
    * plugins.
    */
   public static final String VM_PATCHPLUGIN_LOCATION_FORMAT= TemplateConfig.DATA_REPOSITORY
   + "/{0}" + "/systems/{1}" + "/plugins/{2}/{3}";

   public static final String VSP_PRODUCTID = "vsp";
   
   public static final String VSP_PATCHFILE_PREFIX = "vsp-patch-";
   
   // path to place VSP patch plugin installation payload
   public static final String VSP_BIN_PATCH_DIR = "/opt/jaltatia/vsp/bin/patch";
    
   /**
    * Resolves to /opt/jaltatia/vsp/bin/patch/vsp-patch.ovf.xml; the two invoker scripts below are
    * in the same directory.
    */
   public static String VSP_PLUGIN_DEFINITION_FILE = VSP_BIN_PATCH_DIR
   + "/vsp-patch.ovf.xml";
   
   public static final String VSP_PLUGIN_INVOKER = VSP_BIN_PATCH_DIR
   + "/patch-vsp-sudoer.sh";

   public static final String VM_PLUGIN_INVOKER = VSP_BIN_PATCH_DIR
   + "/patch-vm-sudoer.sh";
   
}
