package com.jaltatia.vsp.webconsole.util.validators;

/**
 * A label is the portion of a domain separated by periods (.). 
 * For example, www.example.com contains three labels: www, example, and com.
 */
public class HostnameValidator 
{
	// example.com
	// .example.com   //not supported
	// host.example.com
	// host.example.com.hola
	// host-name.example.com
	// host.name.example.com
	// @$$_-aZ.example.com //not supported
	static String hostname = "(?=[-.\\p{Alnum}]*\\p{Alpha})(\\p{Alnum}+([-.]\\p{Alnum}+)*)";
	public static boolean validate(final String domainName)
	{
		if(domainName==null || domainName.length()>255) return false;
		return domainName.matches(HostnameValidator.hostname);
	}

}
