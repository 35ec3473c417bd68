/*
 * Declares one call that returns a list of DomainBean objects or throws a checked error.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;

import java.util.List;

public interface DataRetriever
{

    List<DomainBean> getVirtualSystemInfo() throws CommandExecutionException, InvalidPinningExeception;

}
