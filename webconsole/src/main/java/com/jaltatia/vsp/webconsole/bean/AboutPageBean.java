/*
 * Serializable holder for two detailed version strings and a ProductInfo, set through the
 * constructor or setters and read through getters. The two version getters and setters log at info
 * level on every call, and toString reads through those getters, so each toString call also writes
 * two log lines.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ProductInfo;

import java.io.Serializable;

//
// AboutPageBean class used to display the different versions on the
// about page of the web console.
//
public class AboutPageBean implements Serializable
{
	private static final long serialVersionUID                  = 6752969962223412832L;
	/**
	 * Being static, the logger is not part of the serialized state; only the instance fields are
	 * written.
	 */
	private static Logger logger = LoggerHelper
	                                       .getLogger(AboutPageBean.class);

	// dom0 detailed version name
	public String             dom0DetailedVersion;

	// domu detailed version name
	public String             domUDetailedVersion;

	private ProductInfo       productInfo;

	public AboutPageBean(String dom0DetailedVersion,
	        String domUDetailedVersion, ProductInfo productInfo)
	{
		logger.info("\nAboutPageBean.....\n");
		this.dom0DetailedVersion = dom0DetailedVersion;
		this.domUDetailedVersion = domUDetailedVersion;
		this.productInfo = productInfo;
	}

	public String getDom0DetailedVersion()
	{
		logger.info("\n getDom0DetailedVersion called.....\n");
		return dom0DetailedVersion;
	}

	public void setDom0DetailedVersion(String dom0DetailedVersion)
	{
		logger.info("\n setDom0DetailedVersion called.....\n");
		this.dom0DetailedVersion = dom0DetailedVersion;
	}

	public String getDomUDetailedVersion()
	{
		logger.info("\n getDomUDetailedVersion called.....\n");
		return domUDetailedVersion;
	}

	public void setDomUDetailedVersion(String domUDetailedVersion)
	{
		logger.info("\n setDomUDetailedVersion called.....\n");
		this.domUDetailedVersion = domUDetailedVersion;
	}

	public ProductInfo getProductInfo()
	{
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo)
	{
		this.productInfo = productInfo;
	}
	
	@Override
	public String toString()
	{
		// Builds two labelled lines with each version in square brackets, so a null version prints
		// as [null]; productInfo is not included.
		StringBuffer toStr = new StringBuffer();
		toStr.append("Domain-0 detailed version: [" + getDom0DetailedVersion() + "]\n");
		toStr.append("Udom detailed version: [" + getDomUDetailedVersion() + "]");
		return toStr.toString();
	}

}
