package com.jaltatia.vsp.virtapi.firstshot;

import com.jaltatia.vsp.virtapi.firstshot.impl.InvalidPinningExeception;
import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystemCollection;

import java.util.List;

/**
 * This interface is used for retrieval of target system configuration.
 * 
 * 
 * 
 */
public interface VirtualSystemInfoRetriever {

    /**
     * Retrieves the configuration of the virtual systems
     * @return Virtual system data of a running system
     * @throws CommandExecutionException
     * @throws InvalidPinningExeception
     */
	List<VirtualSystem> retrieveVirtualSystemInfo() throws CommandExecutionException, InvalidPinningExeception;

    /**
     * Retrieves the virtual system collection with the given name
     *
     * @param collectionName name of the collection
     */
	VirtualSystemCollection retrieveVirtualSystemCollection(String collectionName) throws CommandExecutionException, InvalidPinningExeception;
}
