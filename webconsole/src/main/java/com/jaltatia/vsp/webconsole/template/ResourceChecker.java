package com.jaltatia.vsp.webconsole.template;

import static com.jaltatia.vsp.webconsole.util.StrUtil.inKb;
import static com.jaltatia.vsp.webconsole.util.StrUtil.inMb;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateFileSpaceException;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateImageSpaceException;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateInvalidResourceException;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateMemorySpaceException;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateResourceException;

import java.io.File;
import java.util.List;

/**
 * This class checks to see if the resources defined in the VSP/OVF file
 * (which is loaded into the New Template Bean) are available to install.
 * 
 */
public class ResourceChecker {

	private static Logger logger = LoggerHelper.getLogger(ResourceChecker.class);

	// The old/new templates we read in either from an install or a VM
	private TemplateBean _newTemplate;
	private TemplateBean _oldTemplate;

	/**
	 * The old template may be null, for example on a fresh install; the memory check then assumes
	 * nothing is released.
	 */
	public ResourceChecker (TemplateBean newTemplate, TemplateBean oldTemplate){
		_newTemplate = newTemplate;
		_oldTemplate = oldTemplate;
	}


	/**
	 * checkVAResources sees if adequate Disk space, Memory and Image Resource
	 * Volume space is available. If any resource is not available, an
	 * exception is thrown.
	 * 
	 * @param freeDiskSpace
	 * @param freeMemory
	 * @param imageVolume
	 * @param freeImageSpace
	 * @throws VspTemplateResourceException
	 */
	public void checkVAResources(long freeDiskSpace, long freeMemory,
			String imageVolume, long freeImageSpace) 
		throws VspTemplateResourceException {
		
		// Same check with no memory released beyond the old template's VMs.
		checkVAResources(freeDiskSpace, freeMemory, imageVolume, freeImageSpace, 0);
	}


	/**
	 * checkVAResources sees if adequate Disk space, Memory and Image Resource
	 * Volume space is available. If any resource is not available, an
	 * exception is thrown.
	 * 
	 * @param freeDiskSpace
	 * @param freeMemory
	 * @param imageVolume
	 * @param freeImageSpace
	 * @param memoryFromOldVmsRemoved  memory that will be released in addition
	 *        to the memory of the old template's VMs
	 * @throws VspTemplateResourceException
	 */
	public void checkVAResources(long freeDiskSpace, long freeMemory,
			String imageVolume, long freeImageSpace,
			long memoryFromOldVmsRemoved) 
		throws VspTemplateResourceException {

		logger.info("checkVAResources");

		// The checks run in this order and the first failure throws, so later checks are skipped.
		checkDiskspace(freeDiskSpace);

		checkMemory(freeMemory, memoryFromOldVmsRemoved);

		checkSufficientWorkingSpace(imageVolume, freeImageSpace);

		logger.info("resources are ok");
	}

	private void checkDiskspace(long freeDiskSpace)
		throws VspTemplateResourceException {

		logger.info("checkDiskspace");

		long requestedDiskSpace = 0;

		// retrieve the disk bean from the template
		// and add the capacity requirements
		List<DiskBean> diskBeans = _newTemplate.getDiskSectionBean()
				.getDiskBeans();
		// Starts at the largest long so the first disk replaces it; with no disks it stays there,
		// the 32M minimum passes and the requested total is 0.
		long smallestDisk = Long.MAX_VALUE;

		
		// Any failure while reading capacities or preservation is rethrown as a
		// VspTemplateFileSpaceException.
		try {

			for (DiskBean diskBean : diskBeans) {
				logger.info("Disk " + diskBean.getId() + " requires " + inMb(diskBean.capacity()));
				long requestedCapacity = diskBean.capacity();
				if (requestedCapacity < smallestDisk) {
					// The minimum size is checked on every disk, including disks that are
					// preserved.
					smallestDisk = requestedCapacity;
				}
	
				// If this disk will be preserved then we do not have
				// to check if we have sufficient space for it
				if (!TemplateParserUtils.isDiskPreserved(diskBean.getId(),
						_oldTemplate, _newTemplate)) {
					// Preserved disks are left out of the space total only.
					requestedDiskSpace += requestedCapacity;
				}
			}
		} catch (Exception ex) {
			logger.error("Error getting disk space requirements", ex);
			throw new VspTemplateFileSpaceException (
					"Error getting disk space requirements");			
		}

		// 32L * 1024 * 1024 = 33,554,432 bytes; the L suffix keeps the arithmetic in long.
		if (smallestDisk < 32L * 1024 * 1024) {
			String msg = "Requested disk size too small (" + inMb(smallestDisk) 
						+ "), minumum size is 32M.";
			logger.info(msg);
			throw new VspTemplateInvalidResourceException(msg);
		}

		logger.info("requested VM disk space: " + inMb(requestedDiskSpace));
		if (freeDiskSpace < requestedDiskSpace) {
			String msg = "Insufficient disk space. "
							+ "Requested " + inMb(requestedDiskSpace)
							+ ", available free space "
							+ inMb(freeDiskSpace);
			logger.info(msg);
			throw new VspTemplateFileSpaceException(msg);
		}

		logger.info("There is sufficient disk space");

	}

	private void checkMemory(long freeMemory, long additionalReleasedMemory)
			throws VspTemplateResourceException {

		logger.info("checkMemory");

		long requestedMemorySpace = 0;
		// A too-small memory size is rethrown; any other failure is rethrown as a
		// VspTemplateMemorySpaceException.
		try {
			requestedMemorySpace = calculateTotalMemoryUsage(_newTemplate
					.getVmBeans());
		} catch (VspTemplateResourceException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error("Could not determine memory requirements from template", e);
			throw new VspTemplateMemorySpaceException(
					"Could not determine memory requirements from template");
		}

		logger.info("requested VM memory: " + inMb(requestedMemorySpace));

		// Workout how much memory will be released
		// by the old VMs
		long memoryReleasedByOldVms = workoutMemoryThatWillBeReleased();
		memoryReleasedByOldVms += additionalReleasedMemory;
		if (memoryReleasedByOldVms > 0) {
			logger.info(inMb(memoryReleasedByOldVms)
					+ " will be released by old VMs");
		} 
		
		// Only the amount above what the old VMs release has to fit in freeMemory. For example,
		// 4096 MB requested with 3072 MB released leaves 1024 MB to compare.
		if (requestedMemorySpace == memoryReleasedByOldVms) {
			if (memoryReleasedByOldVms > 0) {
				logger.info("old template used same memory as new one, so memory is fine");
			}
		} else if (requestedMemorySpace < memoryReleasedByOldVms) {
			if (memoryReleasedByOldVms > 0) {
				logger.info("old template used more memory than new one, so memory is fine");
			}
		} else {
			long extraMemory = requestedMemorySpace - memoryReleasedByOldVms;

			if (memoryReleasedByOldVms > 0) {
				logger.info("new template requires " + inMb(extraMemory)
						+ " more than old system");
			}
			
			if (extraMemory > freeMemory) {
				String errorMsg = "Insufficient memory. Requested "
						+ inMb(extraMemory) + " (more), available free space "
						+ inMb(freeMemory);
				logger.warn(errorMsg);
				throw new VspTemplateMemorySpaceException(errorMsg);
			}
			logger.info("There is sufficient memory");

		}


	}

	private void checkSufficientWorkingSpace(String imageVolume,
			long freeImageSpace) throws VspTemplateResourceException {

		logger.info("checkSufficientWorkingSpace");

		// 10 * 1024 = 10,240 bytes are always requested, even when there are no files.
		long requestedImageSpace = 10 * 1024; // 10K of working space
		List<FileBean> fileBeans = _newTemplate.getReferencesBean()
				.getFileBeans();
		for (FileBean fileBean : fileBeans) {
			// A file with no declared size adds nothing to the total.
			if (fileBean.getSize() == null) {
				logger.warn("checkSufficientWorkingSpace: Ignoring "
						+ fileBean.getHref()
						+ " because file size not provided");
			} else {
				// The size is read as bytes; non-numeric text throws NumberFormatException, which
				// is not caught here.
				long imageSize = Long.parseLong(fileBean.getSize());
				
				boolean localImageAvailable = false;
				// The image is looked up by its href, taken relative to the directory that holds
				// the OVF file.
				if (_newTemplate.getLocationFile() != null) {
					File ovfFile = new File(_newTemplate.getLocationFile());
					String templateDir = ovfFile.getParent();
					String imageFileFullPath = templateDir + File.separator + fileBean.getHref();
					File localImage = new File(imageFileFullPath);
					if (localImage.isFile() && localImage.exists()) {
						logger.info("Found local file: " + imageFileFullPath + " - going to check its size");
						//Local image exists.
						long localImageSize = localImage.length();
						// A local file at least as large as the declared size adds no space; a
						// smaller one is counted at its full declared size.
						if (imageSize == localImageSize) {
							logger.info("Local image size is equal to requested size in template: " + imageSize + 
									". Local image is available - no need to check if image disk space is available.");
							localImageAvailable = true;
						} else if (localImageSize > imageSize) {
							logger.info("Local image size (" + localImageSize + ") is greater then requested size in template: " + imageSize + 
									". Supposing local image is correct - not going to check if image disk space is available.");
							localImageAvailable = true;
						} else {
							logger.info("Local image size (" + localImageSize + ") is smaller then requested size in template: " + imageSize + 
									". Local image is not available - going to check if image disk space is available.");
						}
					}
				}
				
				if (!localImageAvailable) {
					logger.info(fileBean.getId() + " requires " + inKb(imageSize));
					requestedImageSpace += imageSize;
				}

			}
		}

		logger.info("requested Image resource space: "
				+ inMb(requestedImageSpace));

		if (freeImageSpace < requestedImageSpace) {
			String msg = "Insufficient disk space left on " + imageVolume
					+ ". (Requested=" + inMb(requestedImageSpace)
					+ " Available=" + inMb(freeImageSpace) + ")";
			logger.warn(msg);

			throw new VspTemplateImageSpaceException(msg);
		}

		logger.info("There is sufficient image space");

	}

	/**
	 * Returns 0 when there is no old template or on any error, including an old VM below the 64M
	 * minimum, so no memory is assumed to be released.
	 */
	private long workoutMemoryThatWillBeReleased() {
		try {

			// The memory used by the VMs of the old template
			// will be released

			if (_oldTemplate == null) {
				return 0;
			}

			return calculateTotalMemoryUsage(_oldTemplate.getVmBeans());
		} catch (Exception ex) {
			logger.error("Error checking how much memory will be freed", ex);
			return 0;
		}
	}

	private long calculateTotalMemoryUsage(List<VMBean> vmBeans)
			throws VspTemplateInvalidResourceException, Exception {

		long ret = 0;

		for (VMBean v : vmBeans) {

			List<HardwareItemBean> vmBeanHardwareItems = v
					.getVirtualHardwareSectionBean().getHardwareItemBeans();

			// add all memory items to the requested memory space
			for (HardwareItemBean hardwareItemBean : vmBeanHardwareItems) {
				// Only items of type "4" are summed; other hardware items are ignored.
				if ("4".equals(hardwareItemBean.getResourceType())) {
					// resource type 4 is memory
					long requiredMb = hardwareItemBean.getVirtQuantityMb();
					// For example, 512 MB becomes 536,870,912 bytes; requiredMb is a long, so the
					// product does not overflow int.
					long requiredBytes = (requiredMb * 1024 * 1024);
					logger.info(v.getName() + " requires " + inMb(requiredBytes));
					// The 64M minimum (67,108,864 bytes) applies to each memory item separately,
					// not to the VM's total.
					if (requiredBytes < 64L * 1024 * 1024) {
						String msg = "Requested memory size too small ("
								+ inMb(requiredBytes) + "), minumum size is 64M.";
						logger.info(msg);
						throw new VspTemplateInvalidResourceException(msg);
					}

					ret += requiredBytes;
				}
			}
		}
		logger.info ("calculateTotalMemoryUsage returning " + inMb(ret));
		return ret;
	}

}
