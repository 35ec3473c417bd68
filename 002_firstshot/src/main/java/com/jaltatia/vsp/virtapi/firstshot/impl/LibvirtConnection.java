package com.jaltatia.vsp.virtapi.firstshot.impl;

import org.libvirt.Domain;

/**
 * Exposes only lookup of a domain by ID and listing of active domain IDs.
 */
public interface LibvirtConnection
{

    Domain domainLookupByID(int domainId);

    int[] listDomains();

}
