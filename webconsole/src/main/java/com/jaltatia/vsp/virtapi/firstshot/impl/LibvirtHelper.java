package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;

import java.util.List;

/**
 * Interface to methods that interact with libvirt
 */
public interface LibvirtHelper
{

    /**
     * Populate list of all domains
     *
     * @return list of DomainBean
     */

    List<DomainBean> retrieveAllDomains() throws CommandExecutionException,
            InvalidPinningExeception;

}
