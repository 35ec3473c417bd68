/*
 * Fetches raw domain data through the DataRetriever and turns it into VirtualSystem objects with
 * the translator; for a named appliance it also wraps them in a collection. The collection path
 * removes systems whose id is null, "Domain-0" or "udom", then attaches one startup section with
 * an item for each system left. The two collaborators come only from the constructor and are used
 * on every call.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.VirtualSystemInfoRetriever;
import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;
import com.jaltatia.vsp.virtapi.firstshot.impl.translators.RawDataToVirtApiTranslator;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.StartupItem;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystemCollection;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualSystemCollectionImpl2;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves virtual system information and translates it into the API types.
 */
public class VirtualSystemInfoRetrieverImpl implements
		VirtualSystemInfoRetriever {
	private static Logger logger = Logger
			.getLogger(VirtualSystemInfoRetrieverImpl.class);

	@SuppressWarnings("unused")
	private List<DomainBean> domains;

	private DataRetriever dataRetriever;

	private RawDataToVirtApiTranslator translator;

	public VirtualSystemInfoRetrieverImpl(DataRetriever dataRetriever,
			RawDataToVirtApiTranslator translator) {
		super();
		this.dataRetriever = dataRetriever;
		this.translator = translator;
	}

	/**
	 * Entry method for retrieving VirtualSystem.
	 * 
	 * @return A list of VirtualSystem objects.
	 * @throws CommandExecutionException
	 * @throws InvalidPinningExeception
	 */
	@Override
	public List<VirtualSystem> retrieveVirtualSystemInfo()
			throws CommandExecutionException, InvalidPinningExeception {
		logger.fine("enter: retrieve");

		List<DomainBean> domainBeanList = null;

		// Nothing is caught here, so whatever the retriever or the translator throws reaches the
		// caller unchanged.
		domainBeanList = dataRetriever.getVirtualSystemInfo();

		return translator.translateToVirtualSystem(domainBeanList);
	}

	public VirtualSystemCollection retrieveVirtualSystemCollection(
			String applianceName) throws CommandExecutionException,
			InvalidPinningExeception {

		List<VirtualSystem> virtualSystemList = retrieveVirtualSystemInfo();
		// Filtering comes before the startup section is built, so removed domains get no startup
		// item; filterOutUDom changes this same collection and returns it.
		VirtualSystemCollection vscoll = filterOutUDom(new VirtualSystemCollectionImpl2(
				virtualSystemList, applianceName));

		// Add a default startup item for every remaining virtual system
		StartupSection ss = DefaultVirtapiTypesFactory.getInstance()
				.createStartupSection();
		// Example: with ids web and db left, the section gets two items, each with order 0, start
		// action powerOn, stop action powerOff and zero delays.
		for (VirtualSystem vs : vscoll.getVirtualSystems()) {
			StartupItem st = DefaultVirtapiTypesFactory.getInstance()
					.createStartupItem();
			st.setId(vs.getId());
			st.setOrder(0);
			st.setStartAction("powerOn");
			st.setStopAction("powerOff");
			st.setStartDelay(0);
			st.setStopDelay(0);
			ss.addStartupItem(st);
		}
		vscoll.addStartupSection(ss);

		return vscoll;
	}

	/**
	 * Keeps only systems whose id is non-null and not exactly "Domain-0" or "udom", and stores the
	 * new list on the passed collection. Example: ids Domain-0, web, null, udom leave just web.
	 */
	private VirtualSystemCollection filterOutUDom(VirtualSystemCollection vsColl) {
		List<VirtualSystem> vsList = vsColl.getVirtualSystems();
		List<VirtualSystem> returnList = new ArrayList<VirtualSystem>();
		for (VirtualSystem vs : vsList) {
			if (logger.isFinestEnabled()) {
				logger.finest("virtualSystem id " + vs.getId());
			}

			// The null test must come first, since calling equals on a null id would throw;
			// systems without an id are dropped.
			if (null != vs.getId()) {
				if (!vs.getId().equals("Domain-0") && !vs.getId().equals("udom")) {
					returnList.add(vs);
					if (logger.isFinestEnabled()) {
						logger.finest("added to return list");
					}
				}
			}
		}
		vsColl.setVirtualSystems(returnList);
		return vsColl;

	}
}
