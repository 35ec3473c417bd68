package com.jaltatia.vsp.webconsole.util.validators;

/*
  * The format of email address is <userpart>@<domainpart>
  * A label is the portion of a domain separated by periods (.). For example, www.example.com contains three labels: www, example, and com.
  * ipv6 is not handled
 */
public class EmailAddressValidator
{
	static String validCharacters = "[\\p{Alnum}!#$%&'*+/=?^_`{|}~-]";
	static String validLocalPart = validCharacters + "+([.]" + validCharacters + "+)*";
	/**
	 * The local part is dot-separated runs of allowed characters, so it cannot have a leading,
	 * trailing or doubled dot. The domain must be a hostname or a dotted IPv4 address.
	 */
	static String emailPattern = "^" + validLocalPart + "@(("  + HostnameValidator.hostname + ")|(" + IpAddressValidator.ipAddressPattern + "))$";

	public static boolean validate(final String emailAddress)
	{
		// Null input, or input over 255 characters, fails without running the regex.
		if(emailAddress==null || emailAddress.length()>255) return false;
		return emailAddress.matches(EmailAddressValidator.emailPattern);
	}

}
