/*
 * Builds an SPNetworkDataBean filled with fixed sample network data instead of reading it from the
 * hosts. create() puts a fresh bean in the network field and calls dummyInit. Each dummyInit step
 * builds its own sample list: properties, NICs, domains with their vifs, bridges and a dedicated
 * NIC. The bridge list is attached to the bean through setBridgeBeans. save accepts any bean and
 * reports success.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.bean.network.VifBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkDataBeanDummyLoader {

	private static Logger logger = LoggerHelper.getLogger(NetworkDataBeanHelper.class);
	/**
	 * Shared between create and the retrieve steps, and retrieveBridgeBeans writes into it.
	 * dummyInit must therefore run after create has assigned this field, or the setter is called
	 * on null.
	 */
	private SPNetworkDataBean network;
	
	/**
	 * Each call replaces the field with a new bean, so a bean returned earlier is not changed by
	 * later calls.
	 */
	public SPNetworkDataBean create() {
		network = new SPNetworkDataBean();
		
		dummyInit();
		
		return network;
		
	}


	/**
	 * Returns true for any argument, including null, without reading it.
	 */
	public boolean save(SPNetworkDataBean networkData) {
		return true;
	}

	/**
	 * The steps run in this fixed order; only retrieveBridgeBeans depends on the network field.
	 */
	public void dummyInit() {
		retrieveGeneralPropertyBeans();
		retrieveNic();
		retrieveDomainBeans();
		retrieveBridgeBeans();
		retrieveDedicatedNic();
		
	}
	
    /**
     * Two sample entries, a gateway and a DNS server, each with its key, value and display
     * description set directly on the fields.
     */
    private void retrieveGeneralPropertyBeans() {
        List<PropertyBean> generalPropertyBeans = Collections.synchronizedList(new ArrayList<PropertyBean>());
        PropertyBean property = new PropertyBean();
        property.key = "gateway";
        property.value = "203.0.113.1";
        property.description = "Gateway";
        generalPropertyBeans.add(property);
        property = new PropertyBean();
        property.key = "dns";
        property.value = "203.0.113.15";
        property.description = "DNS";
        generalPropertyBeans.add(property);
    }

    /**
     * Bridges go into the list in the order avpublic, avprivate, customerLan, and the bean exposes
     * them in that order.
     */
    private void retrieveBridgeBeans() {
        List<BridgeBean> bridgeBeans = Collections.synchronizedList(new ArrayList<BridgeBean>());
        bridgeBeans.add(getAvpublic());
        bridgeBeans.add(getAvprivate());
        bridgeBeans.add(getCustomerLan());
        network.setBridgeBeans(bridgeBeans);
    }

    private void retrieveNic() {
        if (logger.isInfoEnabled()) logger.info("enter: retrieveNic()");
        List<NicBean> nicBeans = Collections.synchronizedList(new ArrayList<NicBean>());
        NicBean bean = new NicBean();
        bean.setPhysicalInterface("eth0");
        nicBeans.add(bean);
        
        bean = new NicBean();
        bean.setIpaddress("203.0.113.6");
        bean.setNetmask("255.255.255.0");
        bean.setGateway("");
        bean.setPhysicalInterface("eth1");
        nicBeans.add(bean);

        bean = new NicBean();
        bean.setPhysicalInterface("eth2");
        nicBeans.add(bean);
        
        bean = new NicBean();
        bean.setPhysicalInterface("eth3");
        nicBeans.add(bean);
        
    }
    /**
     * Domains are listed in the order Domain-0, cdom, aes, cm, and each is built by its own getter
     * below.
     */
    private void retrieveDomainBeans() {
        List<DomainBean> domainBeans = Collections.synchronizedList(new ArrayList<DomainBean>());
        domainBeans.add(getDom0Bean());
        domainBeans.add(getCdomBean());
        domainBeans.add(getAesBean());
        domainBeans.add(getCmBean());
    }
    
    private DomainBean getDom0Bean() {
        DomainBean dom0 = new DomainBean();
        List<VifBean> dom0VifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.169";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        dom0VifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth1"; 
        bean.ip = "203.0.113.6";
        bean.netmask = "255.255.255.0";
        dom0VifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth2"; 
        bean.bridge = "avprivate";
        bean.ip = "172.20.10.10";
        bean.netmask = "255.255.255.0";
        dom0VifBeans.add(bean);
        dom0.setVifBeans(dom0VifBeans);
        dom0.setName("Domain-0");
        return dom0;
    }
    
    /**
     * Same shape as Domain-0, except that eth1 has only its vif name, with no address, netmask or
     * bridge.
     */
    private  DomainBean getCdomBean() {
        DomainBean cdom = new DomainBean();
        List<VifBean> cdomVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.170";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        cdomVifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth1"; 
        cdomVifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth2"; 
        bean.bridge = "avprivate";
        bean.ip = "172.20.10.20";
        bean.netmask = "255.255.255.0";
        cdomVifBeans.add(bean);
        cdom.setVifBeans(cdomVifBeans);
        cdom.setName("cdom");
        return cdom;
    }

    /**
     * Two vifs: eth0 on avpublic, and eth1 on customerLan, whose gateway differs from the avpublic
     * one.
     */
    private DomainBean getAesBean() {
        DomainBean aes = new DomainBean();
        List<VifBean> aesVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.171";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        aesVifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth1"; 
        bean.bridge = "customerLan";
        bean.ip = "203.0.113.53";
        bean.netmask = "255.255.255.0";
        bean.gateway = "203.0.113.100";
        aesVifBeans.add(bean);
        aes.setName("aes");
        aes.setVifBeans(aesVifBeans);
        return aes;
    }
    
    /**
     * Mirrors the aes bean with the next address on each network: .172 on avpublic and .54 on
     * customerLan.
     */
    private DomainBean getCmBean() {
        DomainBean cm = new DomainBean();
        List<VifBean> cmVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.172";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        cmVifBeans.add(bean);
        bean = new VifBean();
        bean.vif = "eth1"; 
        bean.bridge = "customerLan";
        bean.ip = "203.0.113.54";
        bean.netmask = "255.255.255.0";
        bean.gateway = "203.0.113.100";
        cmVifBeans.add(bean);
        cm.setName("cm");
        cm.setVifBeans(cmVifBeans);
        return cm;
    }

    /**
     * One vif per domain on this bridge, each naming its domain; only the aes and cm entries are
     * marked configurable. The bridge itself also gets an address, netmask and gateway.
     */
    private BridgeBean getAvpublic() {
        BridgeBean avpublic = new BridgeBean();
        List<VifBean> avpublicVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.domain = "Domain-0";
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.172";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        avpublicVifBeans.add(bean);
        bean = new VifBean();
        bean.domain = "cdom";
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.173";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        avpublicVifBeans.add(bean);
        bean = new VifBean();
        bean.domain = "aes";
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.174";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        bean.configurable = true;
        avpublicVifBeans.add(bean);
        bean = new VifBean();
        bean.domain = "cm";
        bean.vif = "eth0"; 
        bean.bridge = "avpublic";
        bean.ip = "203.0.113.175";
        bean.netmask = "255.255.254.0";
        bean.gateway = "203.0.113.1";
        bean.configurable = true;
        avpublicVifBeans.add(bean);
        avpublic.setName("avpublic");
        avpublic.ip = "203.0.113.168";
        avpublic.netmask = "255.255.254.0";
        avpublic.gateway = "203.0.113.1";
        avpublic.setVifBeans(avpublicVifBeans);
        return avpublic;
    }
    
    /**
     * Two eth2 vifs, from Domain-0 and cdom, neither one configurable nor given a gateway. The
     * bridge name is assigned through the public field rather than through setName.
     */
    private BridgeBean getAvprivate() {
        BridgeBean avprivate = new BridgeBean();
        List<VifBean> avprivateVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.domain = "Domain-0";
        bean.vif = "eth2"; 
        bean.bridge = "avprivate";
        bean.ip = "172.20.10.10";
        bean.netmask = "255.255.255.0";
        avprivateVifBeans.add(bean);
        bean = new VifBean();
        bean.domain = "cdom";
        bean.vif = "eth2"; 
        bean.bridge = "avprivate";
        bean.ip = "172.20.10.20";
        bean.netmask = "255.255.255.0";
        avprivateVifBeans.add(bean);
        avprivate.name = "avprivate";
        avprivate.setVifBeans(avprivateVifBeans);
        return avprivate;
    }

    /**
     * Both vifs, from aes and cm on eth1, are configurable but carry no address, netmask or
     * gateway, so those fields keep whatever VifBean gives by default.
     */
    private BridgeBean getCustomerLan() {
        BridgeBean customerLan = new BridgeBean();
        List<VifBean> customerLanVifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.domain = "aes";
        bean.vif = "eth1"; 
        bean.bridge = "customerLan";
        bean.configurable = true;
        customerLanVifBeans.add(bean);
        bean = new VifBean();
        bean.domain = "cm";
        bean.vif = "eth1"; 
        bean.bridge = "customerLan";
        bean.configurable = true;
        customerLanVifBeans.add(bean);
        customerLan.name = "customerLan";
        customerLan.setVifBeans(customerLanVifBeans);
        return customerLan;
    }

    
    /**
     * A single entry, cm's eth2, marked configurable with no bridge or address.
     */
    private void retrieveDedicatedNic() {
        List<VifBean> dedicatedNics = Collections.synchronizedList(new ArrayList<VifBean>());
        VifBean bean = new VifBean();
        bean.domain = "cm";
        bean.vif = "eth2"; 
        bean.configurable = true;
        dedicatedNics.add(bean);
    }



   
	
}
