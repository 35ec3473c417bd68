package com.jaltatia.vsp.virtapi.firstshot.impl;

import org.libvirt.Domain;

/**
 * Exposes lookup of a domain by ID or name and listing of active domain IDs.
 */
public interface LibvirtConnection
{

    Domain domainLookupByID(int domainId);

    Domain domainLookupByName(String name);

    int[] listDomains();

}
