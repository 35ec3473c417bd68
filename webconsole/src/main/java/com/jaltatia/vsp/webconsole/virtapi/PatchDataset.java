/*
 * Keeps the patch inventory for the system and its virtual machines, keyed by patch ID, by asking
 * per-product plugins from a PatchPluginManager and caching the result in a serialized file.
 * getPatchStatus reads that file and passes the map to load. load queries each product's plugins,
 * reusing cached beans where allowed, merges in patch files found in the cache directory, rebuilds
 * the SystemPatchStatus grouped by product and writes the map back; refreshPatchStatus does the
 * same starting from an empty map. Install, remove, activate and deactivate each find the
 * product's plugin for that action, may record the patch under a marker key before running it,
 * update the system version and then requery the patch. Every requery updates and persists the
 * map. The marker entry and a transient flag make the load after a webconsole restart query that
 * patch again instead of trusting the cache.
 */
package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchErrors;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.SystemPatchPlugins;
import com.jaltatia.vsp.webconsole.bean.patch.SystemPatchStatus;
import com.jaltatia.vsp.webconsole.bean.patch.VirtualSystemPatchPlugins;
import com.jaltatia.vsp.webconsole.bean.patch.VirtualSystemPatches;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.ObjectSerializer;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;
import com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin.PatchPluginManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PatchDataset extends Dataset implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(PatchDataset.class);
	/**
	 * Patch beans keyed by patch ID, plus at most one entry under PATCHID_CAUSED_REBOOT; this
	 * whole map is what persistPatchStatus serializes and what load replaces.
	 */
	private Hashtable<String, PatchBean> patches = new Hashtable<String, PatchBean>();
	private PatchPluginManager patchPluginManager = new PatchPluginManager();
	/**
	 * Last status built by convertToSystemPatchStatus, which assigns this field itself; null until
	 * a status is first built.
	 */
	private SystemPatchStatus systemPatchStatus = null;
	/**
	 * Transient, so it reads false in any new or deserialized instance; only
	 * markIfRestartWebConsole sets it true, and while it is true load keeps the marker entry and
	 * needRequery returns false.
	 */
	private transient boolean webconsoleBeingRestarted = false;
	
	/**
	 * A map key, not a patch ID, under which the patch whose action needs a webconsole restart is
	 * stored; getPatchBeanArrays skips it, so it never appears in a status.
	 */
	protected static String PATCHID_CAUSED_REBOOT = "___reboot_patch_id";
	/**
	 * Get cached patch information
	 */
	public synchronized SystemPatchStatus getPersistedPatchStatus(){

		// Reads only the cache file, with no plugin calls, and leaves the patches field untouched;
		// a missing or unreadable file yields a status whose groups are all empty.
		Hashtable<String, PatchBean> patches = (Hashtable<String, PatchBean>)loadCacheData();
		if(patches == null){
			patches = new Hashtable<String, PatchBean>();
		}
		systemPatchStatus = convertTo(patches);
		return systemPatchStatus;
	}
	
	/**
	 * Passes the cache file's map to load, so plugins are asked again only for patches that are
	 * not cached or that needRequery flags; with no cache file this behaves like
	 * refreshPatchStatus.
	 */
	public synchronized SystemPatchStatus getPatchStatus() throws PatchException {
		load();
		return systemPatchStatus;
	}

	/**
	 * Starts load from an empty map, so every installed patch is queried from its plugin; unlike
	 * getPatchStatus this method is not synchronized.
	 */
	public SystemPatchStatus refreshPatchStatus() throws PatchException {
		reload();
		return systemPatchStatus;
	}

	/**
	 * Moves the file named by the bean into the patch cache directory under its last path segment
	 * and points the bean at the new path; the bean is not added to the patches map. Example:
	 * /tmp/up/vsp-patch-1.zip becomes PATCH_CACHE_DIR/vsp-patch-1.zip.
	 */
	public PatchBean savePatch(PatchBean patch) throws PatchException {
		/*
		 * If the patch was uploaded from webconsole, the patch field will be the tmp file,
		 * we will move it to the cache dir.
		 */
		String shortFileName = "";
		int pos = patch.getPatchFile().lastIndexOf(File.separator);
		if(pos < 0){
			shortFileName = patch.getPatchFile();
		}else{
			shortFileName = patch.getPatchFile().substring(pos+1);
		}
		shortFileName = VspPatchConsts.PATCH_CACHE_DIR + File.separator + shortFileName;
		File targetFile = new File(shortFileName);
		// A file of the same name is deleted first because FileUtils.moveFile refuses an existing
		// destination.
		if(targetFile.exists()){
			targetFile.delete();
		}
		
		File srcFile = new File(patch.getPatchFile());
		try {
			FileUtils.moveFile(srcFile, targetFile);
		} catch (IOException e1) {
			// The IOException is logged and replaced by FailedCopy, and the bean keeps its old
			// path.
			logger.info("Failed to copy file from " + patch.getPatchFile() + " to "
					+ VspPatchConsts.PATCH_CACHE_DIR );
			throw new PatchException(PatchErrors.FailedCopy, null);
		}
		
		patch.setPatchFile(shortFileName);
		return patch;
		
	}

	/**
	 * A cached bean is returned as is, with no plugin call; otherwise a bean holding only the ID
	 * goes through requeryPatch, which returns null if no plugin reports the patch.
	 */
	public PatchBean queryPatchByID(String patchID) throws PatchException {
		if (patches.get(patchID) != null)
			return patches.get(patchID);
		
		PatchBean patch = new PatchBean(patchID);
		return requeryPatch(patch);
	}
	
	/**
	 * Queries by file path only: with no ID and no product ID, requeryPatch ends in
	 * queryPatchByCheckingAllPlugins.
	 */
	public PatchBean queryPatch(String patchFile) throws PatchException {
		PatchBean patch = new PatchBean();
		patch.setPatchFile(patchFile);
		return requeryPatch(patch);
	}

	/**
	 * Uses the cache only when the bean carries an ID that is cached; otherwise the given bean,
	 * with whatever file and product ID it holds, is requeried.
	 */
	public PatchBean queryPatch(PatchBean patch) throws PatchException {
		String patchID = patch.getID();
		if(patchID != null && patches.get(patchID) != null)
			return patches.get(patchID);
		
		return requeryPatch(patch);
	}

	/**
	 * Central query step behind every action and query. It prefers the cached bean for the ID and
	 * asks the plugin. It then drops the ID from the map when the plugin returns null, or
	 * otherwise stores the fresh bean with the old bean's patch file. The map is persisted in both
	 * cases.
	 */
	public PatchBean requeryPatch(PatchBean patch) throws PatchException {

		if(patch.getID() != null && patches.containsKey(patch.getID())){
			// Swapping in the cached bean carries its product ID and patch file into the plugin
			// query and into the copy below.
			patch = patches.get(patch.getID());
		}

		PatchBean patchNew = queryPatchByCallingPlugin(patch);
		if(patchNew == null){
			if(patch.getID() != null)
				patches.remove(patch.getID());
		}else{
			// The path from the bean that was queried is copied onto the plugin's bean before that
			// bean replaces the cached entry, so the cached entry keeps the same patch file.
			patchNew.setPatchFile(patch.getPatchFile());
			patches.put(patchNew.getID(), patchNew);
		}
		
		persistPatchStatus();
		return patchNew;
	}

	/**
	 * Runs the product's install plugin, recording a restart marker first when the patch asks for
	 * one, then refreshes the system version and returns the requeried bean; with no install
	 * plugin it throws NoPluginFound before anything runs.
	 */
	public PatchBean installPatch(PatchBean patch) throws PatchException {
		/**
		 * Always call plugin to install the patch 
		 */
		VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
				patch.getProductID(), PatchBean.PATCH_PLUGIN.Install);
		if (plugins != null && plugins.getInstallPlugin() != null) {
			// Marking before the install call means the marker is already persisted when the
			// plugin runs, so a later instance's load can still find it if the webconsole
			// restarts.
			markIfRestartWebConsole(patch, PatchBean.PATCH_PLUGIN.Install);
			plugins.getInstallPlugin().install(patch);
		} else {
			throw new PatchException(PatchErrors.NoPluginFound);
		}
			
		AppRuntime.getInstance().updateSystemVersion();
		
		return requeryPatch(patch);
	}

	/**
	 * Same sequence as installPatch with the remove plugin, but a PatchException from the final
	 * requery is swallowed and the method returns null.
	 */
	public PatchBean removePatch(PatchBean patch) throws PatchException {

		VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
				patch.getProductID(), PatchBean.PATCH_PLUGIN.Remove);
		if (plugins != null && plugins.getRemovePlugin() != null) {
			markIfRestartWebConsole(patch, PatchBean.PATCH_PLUGIN.Remove);
			plugins.getRemovePlugin().remove(patch);
		} else {
			throw new PatchException(PatchErrors.NoPluginFound);
		}
		
		AppRuntime.getInstance().updateSystemVersion();
		/*
		 * Exceptions from requerying the removed patch are simply ignored.
		 */
		try{
		    return requeryPatch(patch);
		}catch(PatchException e){
		}
		return null;
	}

	/**
	 * Same sequence as installPatch, using the activate plugin.
	 */
	public PatchBean activatePatch(PatchBean patch) throws PatchException {

		VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
				patch.getProductID(), PatchBean.PATCH_PLUGIN.Activate);
		if (plugins != null && plugins.getActivatePlugin() != null) {
			markIfRestartWebConsole(patch, PatchBean.PATCH_PLUGIN.Activate);
			plugins.getActivatePlugin().activate(patch);
		} else {
			throw new PatchException(PatchErrors.NoPluginFound);
		}

		AppRuntime.getInstance().updateSystemVersion();
		return requeryPatch(patch);
	}

	/**
	 * Same sequence as installPatch, using the deactivate plugin.
	 */
	public PatchBean deactivatePatch(PatchBean patch) throws PatchException {


		
		VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
				patch.getProductID(), PatchBean.PATCH_PLUGIN.Deactivate);
		if (plugins != null && plugins.getDeactivatePlugin() != null) {
			markIfRestartWebConsole(patch, PatchBean.PATCH_PLUGIN.Deactivate);
			plugins.getDeactivatePlugin().deactivate(patch);
		} else {
			throw new PatchException(PatchErrors.NoPluginFound);
		}

		AppRuntime.getInstance().updateSystemVersion();
		return requeryPatch(patch);
	}

	/**
	 * Collects patches from the vsp plugins, then, when a template bean exists, from the template
	 * plugins and from each VM in template order; each stage logs its PatchException at info and
	 * keeps what earlier stages found.
	 */
	public List<PatchBean> findPatchesByCallingPlugins(Hashtable<String, PatchBean> cachePatches) throws PatchException {
		List<PatchBean> patches = new ArrayList<PatchBean>();
		try {
			patches.addAll(findVspPatchesByCallingPlugins(cachePatches));
		} catch (PatchException e) {
			logger.info(e.getMessage(), e);
		}
		
		// Without a template bean only vsp patches are collected.
		if (TemplateBeanHelper.getTemplateBean() == null)
			return patches;
		try {
			patches.addAll(findTemplatePatchesByCallingPlugins(cachePatches));
		} catch (PatchException e) {
			logger.info(e.getMessage() == null ? "" : e.getMessage(), e);
		}
		SystemPatchPlugins plugins = patchPluginManager.getSystemPatchPlugins();
		List<VMBean> vmBeans = TemplateBeanHelper.getTemplateBean().getVmBeans();
		// The try wraps the whole loop, so a PatchException for one VM skips the VMs after it.
		try {
			for (VMBean vmBean : vmBeans) {
				VirtualSystemPatches vmPatch = findVMPatchesByCallingPlugin(cachePatches, vmBean.getName(), plugins.getVmPlugins(), plugins.getTemplatePlugins());
				if(vmPatch != null){
					patches.addAll(vmPatch.getPatches());
				}
			}
		} catch (PatchException e) {
			logger.info(e.getMessage() == null ? "" : e.getMessage(), e);
		}
		return patches;
	}

	/**
	 * Uses the fixed product ID "vsp", so only beans whose product ID is "vsp" are kept.
	 */
	protected List<PatchBean> findVspPatchesByCallingPlugins(Hashtable<String, PatchBean> cachePatches) throws PatchException {
		SystemPatchPlugins plugins = patchPluginManager.getSystemPatchPlugins();
		return getPatchesFromPlugin(cachePatches, "vsp" , plugins.getVspPlugins()).getPatches();
	}
	
	/**
	 * Uses the VSC ID from TemplateBeanHelper as the product ID the results are filtered on.
	 */
	private List<PatchBean> findTemplatePatchesByCallingPlugins(Hashtable<String, PatchBean> cachePatches) throws PatchException {
		SystemPatchPlugins plugins = patchPluginManager.getSystemPatchPlugins();
		return getPatchesFromPlugin(cachePatches, TemplateBeanHelper.getVscId() , plugins.getTemplatePlugins()).getPatches();
	}
	
	/**
	 * A VM-specific plugin set wins if it has a matching VM name and a query plugin. Otherwise the
	 * template plugins are asked on behalf of the VM, and with neither an empty group for the VM
	 * is returned.
	 */
	private VirtualSystemPatches findVMPatchesByCallingPlugin(Hashtable<String, PatchBean> cachePatches, String vmID,
			List<VirtualSystemPatchPlugins> plugins, VirtualSystemPatchPlugins templatePlugin) throws PatchException{
		
		if(plugins != null){
			for (VirtualSystemPatchPlugins vmPlugins : plugins){
				if (vmPlugins.getVmName() != null && vmPlugins.getVmName().equals(vmID)
						&& vmPlugins.getQueryPlugin() != null) {
					return getPatchesFromPlugin(cachePatches, vmID, vmPlugins);
				}
			}
		}
		if(templatePlugin != null)
			return getPatchesFromPlugin(cachePatches, vmID, templatePlugin);
		
		VirtualSystemPatches vmPatches = new VirtualSystemPatches();
		vmPatches.setVmID(vmID);
		return vmPatches;
	}
	
	/**
	 * Asks the query plugin for installed patch IDs and resolves each one, from the cache when
	 * allowed or by a plugin query; a missing plugin or a null ID list gives an empty group.
	 */
	private VirtualSystemPatches getPatchesFromPlugin(Hashtable<String, PatchBean> cachePatches, String vmID, VirtualSystemPatchPlugins plugins) throws PatchException 
	{
		VirtualSystemPatches vmPatches = new VirtualSystemPatches();
		vmPatches.setVmID(vmID);

		if (plugins != null && plugins.getQueryPlugin() != null) {
			String[] patches = plugins.getQueryPlugin().queryInstalledPatches();
			if (patches != null) {
				for (String patchID : patches) {
					PatchBean retPatch = null;
					try {
						// A cached bean is reused unless needRequery says it is the patch that
						// caused the restart; the cache here is the map load is about to merge,
						// not the patches field.
						if(patchID != null && cachePatches.get(patchID) != null && !needRequery(cachePatches, cachePatches.get(patchID))){
							/**
							 * Use cached data, which should cover most of the time cases.
							 */
							retPatch = cachePatches.get(patchID);
						}else{
							PatchBean patch = new PatchBean(patchID);
							retPatch = plugins.getQueryPlugin().queryPatch(patch);
						}
					} catch(PatchException e) {
						// A failing query skips only that patch ID.
						continue;
					}
					// Beans are kept only when their product ID equals vmID; for example a bean
					// with product ID "vsp" returned while resolving VM "web1" is dropped.
					if (retPatch != null && retPatch.getProductID() != null
							&& retPatch.getProductID().equals(vmID))
						vmPatches.getPatches().add(retPatch);
				}
			}
		}
		return vmPatches;
	}
	
	/**
	 * With a product ID, only that product's query plugin is used, and its absence throws
	 * NoPluginFound; without one the search falls back to trying every plugin group.
	 */
	public PatchBean queryPatchByCallingPlugin(PatchBean patch) throws PatchException{

		if (patch.getProductID() != null) {
			VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
					patch.getProductID(), PatchBean.PATCH_PLUGIN.Query);
			if (plugins != null && plugins.getQueryPlugin() != null) {
				return plugins.getQueryPlugin().queryPatch(patch);
			} else {
				throw new PatchException(PatchErrors.NoPluginFound);
			}
		} else {
			/*
			 * If the productID is not set, we cannot figure out the plugin for
			 * query, so simply try all the plugins harder
			 */
			return queryPatchByCheckingAllPlugins(patch);
		}
	}
	
	/**
	 * Tries the vsp plugins, then the template plugins, then each VM plugin set in order. For each
	 * it writes the group's VM name into the bean's product ID and calls requeryPatch. The first
	 * non-null result wins and all PatchExceptions are swallowed. The bean keeps the last product
	 * ID tried, and each null answer drops the ID from the patches map inside requeryPatch.
	 */
	public PatchBean queryPatchByCheckingAllPlugins(PatchBean patch){
		
		SystemPatchPlugins plugins = patchPluginManager.getSystemPatchPlugins();

		PatchBean resPatch;
		try{
			patch.setProductID(plugins.getVspPlugins() != null ? plugins.getVspPlugins().getVmName() : null);
			if(patch.getProductID() != null){
				// requeryPatch now sees a product ID, so it takes queryPatchByCallingPlugin's
				// direct branch and does not come back here.
				resPatch = requeryPatch(patch);
				if(resPatch != null)
					return resPatch;
			}
		}catch(PatchException e){
		}
		
		// Without a template bean only the vsp plugins are tried.
		if (TemplateBeanHelper.getTemplateBean() == null) {
			return null;
		}

		try{
			patch.setProductID(plugins.getTemplatePlugins() != null ? plugins.getTemplatePlugins().getVmName() : null);
			if(patch.getProductID() != null){
				resPatch = requeryPatch(patch);
				if(resPatch != null)
					return resPatch;
			}
		}catch(PatchException e){
		}

		for (VirtualSystemPatchPlugins patchPlugins : plugins.getVmPlugins()) {
			try {
				patch.setProductID(patchPlugins.getVmName());

				if (patch.getProductID() == null)
					continue;
				resPatch = requeryPatch(patch);
				if (resPatch != null)
					return resPatch;
			} catch (PatchException e) {
			}
		}
		return null;
		
	}


	/**
	 * Returns the raw installed-patch IDs from the product's query plugin without reading or
	 * changing the cache.
	 */
	public String[] queryInstalledPatchs(String vmID) throws PatchException {

		VirtualSystemPatchPlugins plugins = patchPluginManager.queryPatchPluginByVmID(
				vmID, PatchBean.PATCH_PLUGIN.Query);
		if (plugins != null && plugins.getQueryPlugin() != null) {
			return plugins.getQueryPlugin().queryInstalledPatches();
		} else {
			throw new PatchException(PatchErrors.NoPluginFound);
		}
	}

	/**
	 * Writes the whole map, including any restart marker, to the cache file; an IOException is
	 * only logged, so callers carry on with an unsaved cache.
	 */
	private synchronized void persistPatchStatus() throws PatchException {
		File file = new File(VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE);
		try {
			ObjectSerializer.objectToFile(patches, file);
		} catch (IOException e) {
			logger.error("Cannot persiste cache Data due to " + e.getMessage(), e);
		}
	}

	/**
	 * File.delete also returns false when the file does not exist, so a missing cache file raises
	 * FailedRemoveFile as well.
	 */
	public void removePersistedPatchStatus() throws PatchException {
		File file = new File(VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE);
		try {
			if(!file.delete()){		
				logger.error("Failed to remove file " + VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE);
				throw new PatchException(PatchErrors.FailedRemoveFile);
			}
		} catch (SecurityException se) {
			logger.error("Failed to remove file " + VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE, se);
			throw new PatchException(PatchErrors.FailedRemoveFile);
		}

	}

	

	/**
	 * Passes the cache file's map, or null when there is none, to load.
	 */
	private void load() throws PatchException{
		Hashtable<String, PatchBean> patches = (Hashtable<String, PatchBean>)loadCacheData();
		load(patches);
	}
	
	/**
	 * Sets the given installation status on all the given patches.
	 * @param patches
	 * @param status
	 */
	public void resetPatchStatus(Hashtable<String, PatchBean> patches, PatchBean.PATCH_STATE status){
		if(patches == null)
			return;
		Collection<PatchBean> patchCollection = patches.values();
		for(PatchBean patch: patchCollection){
			patch.setState(status);
		}
	}

	private void reload() throws PatchException{
		load(null);
	}
	
	/**
	 * Queries all plugins against the given map, marks unreported cached patches as not installed,
	 * merges the result with files in the cache directory, rebuilds systemPatchStatus and persists
	 * the new map.
	 */
	private void load(Hashtable<String, PatchBean> cachePatches) throws PatchException {

		Hashtable<String, PatchBean> patches = null;
		
		// A null cache, as from reload, makes every patch go to the plugins. A cached map has the
		// states of the patches the plugins no longer report reset after the query.
		if(cachePatches == null){
			patches = new Hashtable<String, PatchBean>();
		}else{
			 patches = cachePatches;
		}
		
		/*
		 * In the case of rebooting websconsole due to some patch, the patch id is saved
		 * and cleared once the rebooting is completed.
		 */
		if(isWebconsoleBeingRestarted() == false){
			// When the flag is false, as in any new or deserialized instance, the cached entry for
			// the patch that caused the restart and the marker itself are removed, so that patch
			// is queried again rather than read from the cache.
			PatchBean patch = patches.get(PATCHID_CAUSED_REBOOT);
			if(patch != null && patch.getID() != null)
				patches.remove(patch.getID());
			if(patches.containsKey(PATCHID_CAUSED_REBOOT))
				patches.remove(PATCHID_CAUSED_REBOOT);
		}

		List<PatchBean> pp = findPatchesByCallingPlugins(patches);
		if(cachePatches != null){
			// A shallow copy whose values are the same bean objects as in cachePatches, so the
			// state reset below also changes those beans; removeAll on values() drops every entry
			// equal to a reported bean.
			Hashtable<String, PatchBean> unreported = new Hashtable<String, PatchBean>(cachePatches);
			unreported.values().removeAll(pp);
			resetPatchStatus(unreported, PatchBean.PATCH_STATE.not_installed);
		}

		// mergePatches always returns a new map, which replaces the field.
		this.patches = mergePatches(patches, pp);
		systemPatchStatus = convertTo(this.patches);
		
		/*
		 * Persist the patch data for quick access later
		 */
		persistPatchStatus();
	}
	
	/**
	 * Use the PatchFile to merge the list {@link #patches} with pLatest, and add the new files (listPatchFiles()) to the patches.
	 * 
	 * @param patches
	 * @param pLatest
	 * @return merged patches
	 */
	private Hashtable<String, PatchBean> mergePatches(Hashtable<String, PatchBean> patches, List<PatchBean> pLatest){
		
		// Carries the locally stored patch file over to each fresh bean and adds fresh beans not
		// yet in the map; beans with a null ID are only logged.
		for(PatchBean p: pLatest){
			if(p.getID() != null){
			    if(patches.containsKey(p.getID())){
			    	PatchBean oldPatchBean = patches.get(p.getID());
			    	p.setPatchFile(oldPatchBean.getPatchFile());
			    }else{
			        patches.put(p.getID(), p); //we should always put them into the list even though patchFile is null/"", 
			    }
			}else{
				logger.error("returned patch id is '" + p.getID() + "'");
			}
		}
		
		
		// listPatchFiles returns null when the cache directory is missing or cannot be listed;
		// then the result is just the plugin-reported beans keyed by ID, and any restart marker is
		// dropped.
		File[] patchFiles = listPatchFiles();
		PatchBean[] existingPatches = getPatchBeanArrays(patches);
		
		if(patchFiles == null){
			patches = convertToPatchesMap(pLatest);
			return patches;
		}

		
		/*
		 * The patch that caused the websconsole reboot is kept in the latest patches map.
		 */
		Hashtable<String, PatchBean> latestPatchesMap = convertToPatchesMap(pLatest);
		// The marker is carried into the result only on this path.
		if(patches.containsKey(PATCHID_CAUSED_REBOOT)){
			PatchBean patch = patches.get(PATCHID_CAUSED_REBOOT);
			latestPatchesMap.put(PATCHID_CAUSED_REBOOT, patch);
		}
		
		
		
		// Holds the beans that have a patch file, keyed by their patch ID; the loop below checks
		// each file's canonical path against these keys.
		Hashtable<String, PatchBean> existingFiletoPatchMap = convertToFileToPatchMap(existingPatches);
		for(File file: patchFiles){

			String filePath;
			try {
				filePath = file.getCanonicalPath();
			} catch (IOException e1) {
				logger.error(e1.getMessage(), e1);
				continue;
			}
			// A file whose path is not a key is queried by path through requeryPatch, and a result
			// with an ID is added to both maps with its file path set; a query failure or path
			// error skips just that file.
			if(!existingFiletoPatchMap.containsKey(filePath)){
			    PatchBean queryFile = new PatchBean();
			    queryFile.setPatchFile(filePath);
			    
			    PatchBean  newPatch;
				try {
					newPatch = requeryPatch(queryFile);
				} catch (PatchException e) {
					logger.info("Failed to query file '" + filePath + "'", e);
					continue;
				}
			    if(newPatch != null){
			    	// only put it into cache patch data when the patch has an id
			    	if(newPatch.getID() != null){
					    newPatch.setPatchFile(filePath);
					    patches.put(newPatch.getID(), newPatch);
					    latestPatchesMap.put(newPatch.getID(), newPatch);
			    	}else{
			    		logger.error("returned patch id is '" + newPatch.getID() + "'");
			    	}
			    }
			}
		}
		
		/*
		 * We should always use the latest/accurate data from server, replacing what's in cached data
		 */
		patches = latestPatchesMap;
		return patches;
	}
	
	/**
	 * Lists every bean except the restart marker, in the Hashtable's enumeration order.
	 */
	private PatchBean[] getPatchBeanArrays(Hashtable<String, PatchBean> patches){
		Enumeration<String> keys = patches.keys();
		List<PatchBean> list = new ArrayList<PatchBean>();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			if(key.equals(PATCHID_CAUSED_REBOOT))
				continue;
			PatchBean patch = patches.get(key);
			list.add(patch);
		}
		PatchBean[] retArray = new PatchBean[list.size()];
		return list.toArray(retArray);
	}
	
	/**
	 * True when some bean already records this exact path; a null path never counts as cached.
	 */
	private boolean patchFileCached(PatchBean[] patchBeans, String patchFile){
		if (patchFile == null)
			return false;
		for(PatchBean patch: patchBeans){
			if(patch.getPatchFile() != null && patch.getPatchFile().equals(patchFile))
				return true;
		}
		return false;
	}

	/**
	 * Builds the status from all beans except the restart marker.
	 */
	private SystemPatchStatus convertTo(Hashtable<String, PatchBean> patches) {
		
		PatchBean[] patchesArray = getPatchBeanArrays(patches);
		return convertToSystemPatchStatus(patchesArray);
	}

	/**
	 * Groups beans by product ID, skipping beans with none, and also stores the new status in the
	 * systemPatchStatus field. The vsp group is always set. The template group and one group per
	 * VM bean are set only when a template bean exists, so beans with any other product ID are
	 * left out. Each group is sorted in place with PatchBean.GREAT_ORDER.
	 */
	private SystemPatchStatus convertToSystemPatchStatus(PatchBean[] patchesArray) {
		systemPatchStatus = new SystemPatchStatus();
		VirtualSystemPatches vmPatches;
		Hashtable<String, VirtualSystemPatches> map = new Hashtable<String, VirtualSystemPatches>();
		for (PatchBean patch : patchesArray) {
			if (patch.getProductID() == null) {
				logger.warn("The productID of patch '" + patch.getID() + "' is unspecified");
				continue;
			}
			// Later beans of a product join the group created by the first one.
			if(map.containsKey(patch.getProductID())){
				map.get(patch.getProductID()).getPatches().add(patch);
				continue;
			}
			vmPatches = new VirtualSystemPatches();
			vmPatches.setVmID(patch.getProductID());
			map.put(patch.getProductID(), vmPatches);
			vmPatches.getPatches().add(patch);
		}
		
		/*
		 * vsp patch is guaranteed to be non-null, although it may be empty patch lists
		 */
		vmPatches = map.get("vsp");
		if (vmPatches == null){
			vmPatches = new VirtualSystemPatches();
			vmPatches.setVmID("vsp");
		}
		Collections.sort(vmPatches.getPatches(), PatchBean.GREAT_ORDER);
		systemPatchStatus.setVspPatches(vmPatches);
		
		/*
		 * vsc patches is guaranteed to be non-null if the VSC exists, although it may be some empty patch lists
		 */
		if(TemplateBeanHelper.getTemplateBean() != null){
			vmPatches = map.get(TemplateBeanHelper.getVscId());
			if (vmPatches == null){
				vmPatches = new VirtualSystemPatches();
				vmPatches.setVmID(TemplateBeanHelper.getVscId());
			}
			Collections.sort(vmPatches.getPatches(), PatchBean.GREAT_ORDER);
			systemPatchStatus.setTemplatePatches(vmPatches);
			
			TemplateBean templateBean = TemplateBeanHelper.getTemplateBean();
			if(templateBean != null && templateBean.getVmBeans() != null){
				for(VMBean vmBean: templateBean.getVmBeans()){
					vmPatches = map.get(vmBean.getName());
					if (vmPatches == null){
						vmPatches = new VirtualSystemPatches();
						vmPatches.setVmID(vmBean.getName());
					}
					Collections.sort(vmPatches.getPatches(), PatchBean.GREAT_ORDER);
					systemPatchStatus.getVmPatches().add(vmPatches);
				}
			}
		}
		return systemPatchStatus;
	}
	
	
	/**
	 * Keys beans by ID, a later bean replacing an earlier one with the same ID; Hashtable rejects
	 * null keys, so every ID must be set.
	 */
	private Hashtable<String, PatchBean>  convertToPatchesMap(List<PatchBean> patches){
		Hashtable<String, PatchBean> maps = new Hashtable<String, PatchBean>();
		for(PatchBean p: patches){
			maps.put(p.getID(), p);
		}
		return maps;
	}
	
	/**
	 * Keeps only beans that have a patch file, keyed by patch ID.
	 */
	private Hashtable<String, PatchBean>  convertToFileToPatchMap(PatchBean[] patches){
		Hashtable<String, PatchBean> maps = new Hashtable<String, PatchBean>();
		for(PatchBean p: patches){
			if(p.getPatchFile() != null)
			    maps.put(p.getID(), p);
		}
		return maps;
	}
	
	/**
	 * If the cache file VspPatchConsts#VSP_PATCHPLUGIN_CACHE_FILE doesn't exist or persiste object is
	 * corrupted, it will return null;  in this case, {@link PatchDataset#load()} 
	 * will call plugins to get the patch installation info.
	 * Otherwise, cached patch info are returned.
	 * @return
	 */
	public synchronized Object loadCacheData(){
		
		// Callers cast the result to the Hashtable<String, PatchBean> that persistPatchStatus
		// writes.
		File file = new File(VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE);
		if(file.exists()){
			try {
				return ObjectSerializer.fileToObject(file);
			} catch (IOException e) {
				logger.error(e.getMessage()==null?"":e.getMessage(), e);
				return null;
			} catch (ClassNotFoundException e) {
				logger.error(e.getMessage(), e);
				return null;
			}
	    }
		return null;
	}

	/**
	 * Overwrites the cache file with any Serializable; load and getPersistedPatchStatus cast what
	 * they read to Hashtable<String, PatchBean>, so only such a map keeps them working. Write
	 * errors are only logged.
	 */
	public synchronized void loadPersistedPatchStatus(Serializable object){
		File file = new File(VspPatchConsts.VSP_PATCHPLUGIN_CACHE_FILE);
		try {
			ObjectSerializer.objectToFile(object, file);
		} catch (IOException e) {
			logger.error("Cannot persiste cache Data due to " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns the entries directly inside the patch cache directory that are not directories; the
	 * result is null if that directory is missing or cannot be listed.
	 */
	public static File[] listPatchFiles(){
		File patchDir = new File(VspPatchConsts.PATCH_CACHE_DIR);
		return patchDir.listFiles(new FileFilterImpl());
	}
	
	static class FileFilterImpl implements FileFilter{
		public boolean accept(File pathname){
			if(pathname.isDirectory()){
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Deletes the bean's file if present, clears the path on the bean and on its cached copy, and
	 * returns the requeried bean, or null if the requery throws. A failed delete throws
	 * FailedRemoveFile; the patch file must not be null, since it is passed to new File.
	 */
	public PatchBean removePatchFile(PatchBean patch) throws PatchException {
		
		File file = new File(patch.getPatchFile());
		boolean ret = true;
		if(file.exists()){
			try{
				 ret = file.delete();
				 if (ret == true) {
					 patch.setPatchFile(null);
					 if(patches != null && patches.get(patch.getID()) != null)
						 patches.get(patch.getID()).setPatchFile(null);
					 try{
						 patch = requeryPatch(patch);
						 return patch;
					 }catch(PatchException e){
					 }
					 
				 } else {
					 throw new PatchException(PatchErrors.FailedRemoveFile);
				 }
			}catch(SecurityException e){
				throw new PatchException(PatchErrors.FailedRemoveFile, e.getLocalizedMessage());
			}
		}else{
			patch.setPatchFile(null);
			if(patches != null && patches.get(patch.getID()) != null)
				patches.get(patch.getID()).setPatchFile(null);
			try{
				 patch = requeryPatch(patch);
				 return patch;
			 }catch(PatchException e){
			 }
		}
		return null;
	}
	
	/**
	 * Deletes every entry in the cache directory whose name starts with "vsp-patch-", directories
	 * included, logging each outcome; the return value is always true whatever failed.
	 */
	public boolean removeVspPatchFiles() {
		File dir = new File(VspPatchConsts.PATCH_CACHE_DIR);
		File[] files = dir.listFiles(new VspPatchFileFilter());
		
		if (files != null) {
			for (File file : files) {
				if(FileUtils.deleteQuietly(file)){
					logger.info("successfully removed VSP patch file: " + file.getAbsolutePath());
				}else{
					logger.warn("Failed to remove VSP patch file: " + file.getAbsolutePath());
				}
			}
		}else{
			logger.info("There is no VSP patch file needs to be removed");
		}
        return true;
	}

	/**
	 * Matches by name prefix alone, so directories with that prefix match too.
	 */
	public class VspPatchFileFilter implements FileFilter 
	{
	    public boolean accept(File pathname) 
	    {
	        if (pathname.getName().startsWith("vsp-patch-")) 
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }
	}
	
	/**
	 * We need to mark whether the patch will trigger websconsole restart. This flag information will be used when
	 * we check the previous patch status via querying method.
	 * @param patch
	 * @param action
	 * @throws PatchException
	 */
	protected void markIfRestartWebConsole(PatchBean patch, PatchBean.PATCH_PLUGIN action) throws PatchException{
		// When the patch needs a restart for this action, the flag is set and the patch is stored
		// and persisted under the marker key, so a later instance's load drops that patch's cached
		// entry and queries it again.
		if(patch.needWebConsoleReboot(action)){
			setWebconsoleBeingRestarted(true);
			patches.put(PATCHID_CAUSED_REBOOT, patch);
		    persistPatchStatus();
		}
	}
	
	/**
	 * True only when no restart is in progress and the bean has the same ID as the marker patch in
	 * the given map; with no marker it returns false.
	 */
	protected boolean needRequery(Hashtable<String, PatchBean> patches, PatchBean patch){
		PatchBean patchCauseRestarted = patches.get(PATCHID_CAUSED_REBOOT);
		if(isWebconsoleBeingRestarted() == false && patchCauseRestarted != null 
		        && patch.getID() != null && patchCauseRestarted != null && patch.getID().equals(patchCauseRestarted.getID()))
			return true;
		return false;
	}

	protected boolean isWebconsoleBeingRestarted() {
		return webconsoleBeingRestarted;
	}

	protected void setWebconsoleBeingRestarted(boolean webconsoleBeingRestarted) {
		this.webconsoleBeingRestarted = webconsoleBeingRestarted;
	}

	protected Hashtable<String, PatchBean> getPatches() {
		return patches;
	}

	/**
	 * Replaces the map used by every lookup; the next persist writes this map.
	 */
	protected void setPatches(Hashtable<String, PatchBean> patches) {
		this.patches = patches;
	}
}
