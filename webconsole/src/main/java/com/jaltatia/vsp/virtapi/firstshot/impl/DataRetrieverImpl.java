/*
 * Answers virtual system queries by passing them straight to a LibvirtHelper given at
 * construction.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;

import java.util.List;
import java.util.Properties;

public class DataRetrieverImpl implements DataRetriever
{
    private static Logger logger = Logger.getLogger(DataRetrieverImpl.class);
    private LibvirtHelper libvirtHelper;

    public DataRetrieverImpl(Properties properties, LibvirtHelper libvirtHelper)
    {
        // The properties must be non-null or construction fails, though they are not kept. The
        // helper is not checked, so a null helper fails only when getVirtualSystemInfo runs.
        if (properties == null)
        {
            logger.finest("properties is null");
            throw new RuntimeException("properties is null");
        }

        this.libvirtHelper = libvirtHelper;
    }

    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.impl.DataRetriever#getVirtualSystemInfo()
	 */
    public List<DomainBean> getVirtualSystemInfo() throws CommandExecutionException, InvalidPinningExeception
    {
        // Returns the helper's list unchanged and passes its exceptions through.
        return libvirtHelper.retrieveAllDomains();
    }
}
