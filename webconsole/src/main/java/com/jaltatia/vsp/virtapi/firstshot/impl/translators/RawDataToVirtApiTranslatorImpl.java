/*
 * Converts each DomainBean from a raw domain listing into a VirtualSystem built through
 * DefaultVirtapiTypesFactory. It copies the name, maximum memory and its units, vCPU count, the
 * optional cap, pinning and weight, and the OS type. All beans are logged at finer level first,
 * then mapped one to one in list order, so the result has the same size and order as the input.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl.translators;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.impl.DomainBean;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RawDataToVirtApiTranslatorImpl implements RawDataToVirtApiTranslator {

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(RawDataToVirtApiTranslatorImpl.class);

    /**
     * Throws for a null list, but an empty list passes the check and gives an empty result; a null
     * element fails with NullPointerException at its first getter in the logging loop.
     */
    @Override
    public List<VirtualSystem> translateToVirtualSystem(List<DomainBean> domainBeanList) {

        // Throw if domainBeanList is null.
        if (domainBeanList == null) {
            throw new RuntimeException("domainBeanList is empty");
        }

        // Only the size line checks the finer level; the per-bean lines below build their strings
        // for every bean whatever the level is.
        if (logger.isFinerEnabled()) {
            logger.finer("domainBeanList size is " + domainBeanList.size());
        }

        // Print the domain bean.
        for (DomainBean bean : domainBeanList) {
            logger.finer("id = " + bean.getId() + "\n");
            logger.finer("max memory = " + bean.getMaxMemory() + "\n");
            logger.finer("max vcpus = " + bean.getMaxVcpus() + "\n");
            logger.finer("name = " + bean.getName() + "\n");
            logger.finer("os type = " + bean.getOsType() + "\n");
            logger.finer("uuid = " + bean.getUuidString() + "\n");
            logger.finer("****************************************");
        }

        // The result list is synchronized, so callers may share it across threads.
        List<VirtualSystem> virtualSystemList = Collections.synchronizedList(new ArrayList<VirtualSystem>());

        for (DomainBean domainBean : domainBeanList) {
            // Each object comes from the factory singleton, which is looked up again for every
            // bean.
            VirtualSystem virtualSystem = DefaultVirtapiTypesFactory.getInstance().createVirtualSystem();
            // The domain name, not getId, becomes the virtual system id.
            virtualSystem.setId(domainBean.getName());

            VirtualMemory mem = DefaultVirtapiTypesFactory.getInstance().createVirtualMemory();
            // The memory size is the maximum memory as a decimal string, e.g. 2048 gives "2048",
            // in the units the bean reports.
            mem.setSize(String.valueOf(domainBean.getMaxMemory()));
            mem.setUnits(domainBean.getMemoryAllocUnits());
            virtualSystem.setVHSMemory(mem);

            VirtualCPU vcpu = DefaultVirtapiTypesFactory.getInstance().createVirtualCPU();

            // The vCPU count is stored as decimal text, e.g. 4 gives "4".
            vcpu.setNumCPUs(String.valueOf(domainBean.getMaxVcpus()));

            // IMP: check that cap pinning and weight are not null.
            if (domainBean.getVCPUCap() != null) {
                vcpu.setCap(domainBean.getVCPUCap());
            }

            if (domainBean.getVCPUAffinity() != null) {
                vcpu.setPinning(domainBean.getVCPUAffinity());
            }

            if (domainBean.getvCPUWeight() != null) {
                vcpu.setWeight(domainBean.getvCPUWeight());
            }

            virtualSystem.setVHSVirtualCPU(vcpu);

            virtualSystem.setOSType(domainBean.getOsType());

            virtualSystemList.add(virtualSystem);

        }
        // The result holds one VirtualSystem per bean, at the same index as its bean.
        return virtualSystemList;
    }
}
