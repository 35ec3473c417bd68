/*
 * Declares one conversion from a list of DomainBean records into VirtAPI VirtualSystem objects.
 * Implementations supply the mapping.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl.translators;

import com.jaltatia.vsp.virtapi.firstshot.impl.DomainBean;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import java.util.List;

/**
 * Translates DomainBean objects to VirtAPI VirtualSystem objects.
 */
public interface RawDataToVirtApiTranslator {

    List<VirtualSystem> translateToVirtualSystem(List<DomainBean> domainBeanList);

}
