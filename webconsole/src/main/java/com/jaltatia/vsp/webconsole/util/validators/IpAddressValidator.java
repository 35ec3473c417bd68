/*
 * Static checks for dotted IPv4 addresses, IPv6 literals, port numbers and comma-separated
 * key=value lists, plus a helper that expands compressed IPv6 text into four-digit groups. The
 * regex strings are package-visible so that other validators, such as EmailAddressValidator, can
 * build on them. isIPv6Enabled reads the host network configuration through Dom0CommandExecutor
 * once and caches the answer in a static field shared by all instances. setIsIPv6Enabled can
 * overwrite that cached value or reset it to null.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpAddressValidator
{
    static String ipAddressPattern = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    /**
     * Matches only the uncompressed eight-group form; validateIPV6 does not use this pattern.
     */
    static String ipV6AddressPattern = "\\A(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\\z";
    /**
     * Accepts 0 to 65535 with no leading zeros. For example, "8080" passes, while "65536" and
     * "080" fail.
     */
    static String portPattern = "^(6553[0-5]|655[0-2]\\d|65[0-4]\\d\\d|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3}|0)$";
    /**
     * For example, "a=1,b_2=x" matches. Keys and values allow only letters, digits and underscore.
     */
    static String keyValuePattern = "^(([a-zA-Z0-9_]+\\=[a-zA-Z0-9_]+)?(?:\\,[a-zA-Z0-9_]+\\=[a-zA-Z0-9_]+)*)$";

    private static final Pattern IP_PATTERN = Pattern.compile("\\b" + ipAddressPattern + "\\b");
    private static final Pattern PORT_PATTERN = Pattern.compile("\\b" + portPattern + "\\b");
    private static final Pattern KEYVALUE_PATTERN = Pattern.compile("\\b" + keyValuePattern + "\\b");

    private static Boolean isIPv6Enabled = null;

    public static boolean validate(final String ipAddress)
    {
        Matcher matcher = IP_PATTERN.matcher(ipAddress);
        return matcher.matches();
    }

    public static boolean validateIPV6(final String ipAddress)
    {
        String ip = ipAddress;
        // A prefix length is dropped first, so "fe80::1/64" is tested as "fe80::1".
        if (ipAddress.contains("/")) ip = ipAddress.substring(0, ipAddress.lastIndexOf("/"));
        return isIPv6LiteralAddress(ip);
    }

    /**
     * A text with a colon that starts like an address is parsed by InetAddress as a literal, with
     * no name lookup; anything it cannot parse is not an IPv6 literal.
     */
    private static boolean isIPv6LiteralAddress(String ip)
    {
        // Text without a colon, or starting with something other than a colon or a hex digit, is
        // rejected before InetAddress could treat it as a host name and do a lookup.
        if (ip.indexOf(':') < 0 || (ip.charAt(0) != ':' && Character.digit(ip.charAt(0), 16) < 0)) return false;
        try
        {
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e)
        {
            return false;
        }
    }

    public static boolean validatePort(final String port)
    {
        Matcher matcher = PORT_PATTERN.matcher(port);
        return matcher.matches();
    }

    public static boolean validateKeyValue(final String keyValue)
    {
        Matcher matcher = KEYVALUE_PATTERN.matcher(keyValue);
        return matcher.matches();
    }

    public boolean isIPv6Enabled()
    {
        if (isIPv6Enabled == null)
        {
            Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            try
            {
                CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("cat /etc/sysconfig/network | grep 'NETWORKING_IPV6'");
                // The grep line looks like "NETWORKING_IPV6=yes". The 16 characters of
                // "NETWORKING_IPV6=" are skipped and the rest is compared ignoring case. Any
                // exception, including one from a shorter line, caches false.
                if (output.getExitValue() == 0 && output.getOutput().trim().substring(16).equalsIgnoreCase("yes"))
                {
                    isIPv6Enabled = true;
                    return true;
                }
            } catch (Exception e)
            {
                isIPv6Enabled = false;
                return false;
            }
            isIPv6Enabled = false;
            return false;
        }
        else
        {
            return isIPv6Enabled;
        }
    }

    public static void setIsIPv6Enabled(Boolean isIPv6Enabled)
    {
        IpAddressValidator.isIPv6Enabled = isIPv6Enabled;
    }

    public static String padIpv6withZeros(String ipv6Addr)
    {
        //pads the given ip with 0s to make it 8 tokens of 4 digit segments
        //Eg. 0:1:abc::A/123 = 0000:0001:0abc:0000:0000:0000:0000:000A/123
        String result = "";
        String[] ipv6AddrAndPrefix = ipv6Addr.split("/");
        String ipv6AddrPart = ipv6AddrAndPrefix[0];
        String prefix = "";
        if (ipv6AddrAndPrefix.length > 1) prefix = ipv6AddrAndPrefix[1];

        String ipv6Part = ipv6AddrPart;
        String ipv4Part = "";
        int totalTokens = 8;
        int startIndexOfIpv4 = ipv6Addr.indexOf('.');
        if (startIndexOfIpv4 > 0)
        {
            ipv6Part = ipv6AddrPart.substring(0, ipv6AddrPart.lastIndexOf(':') + 1);
            ipv4Part = ipv6AddrPart.substring(ipv6AddrPart.lastIndexOf(':') + 1, ipv6AddrPart.length());
            totalTokens = 6;
        }

        String ipv6AddrModify = ipv6Part;

        // A bare "::" ahead of any IPv4 tail becomes six zero groups, followed by either two more
        // zero groups or the IPv4 part.
        if (ipv6AddrModify.equals("::"))
        {
            result = "0000:0000:0000:0000:0000:0000";
            if (startIndexOfIpv4 > 0) result = result + ":" + ipv4Part;
            else result = result + ":0000:0000";
            if (ipv6AddrAndPrefix.length > 1) result = result + "/" + prefix;
            return result;
        }

        boolean startWithDoubleColon = false;
        boolean endWithDoubleColon = false;

        // A "::" at either end is cut off here, and its zero groups are added after the loop. For
        // example, "fe80::" leaves "fe80" and later gains seven groups of 0000.
        if (ipv6Part.endsWith("::"))
        {
            ipv6AddrModify = ipv6Part.substring(0, ipv6Part.indexOf("::"));
            endWithDoubleColon = true;
        }
        else if (ipv6Part.startsWith("::"))
        {
            ipv6AddrModify = ipv6Part.substring(2);
            startWithDoubleColon = true;
        }

        if (ipv6AddrModify.endsWith(":"))
        {
            ipv6AddrModify = ipv6AddrModify.substring(0, ipv6AddrModify.lastIndexOf(":"));
        }
        String[] ipv6AddrArray = ipv6AddrModify.split(":");
        int arrLength = ipv6AddrArray.length;
        for (int i = 0; i < arrLength; i++)
        {
            String addrToken = "";
            if (ipv6AddrArray[i].length() == 0)
            {
                // An empty token marks an inner "::" and stands for totalTokens - arrLength + 1
                // zero groups. For example, "fe80::1" splits into 3 tokens, so 6 zero groups give
                // fe80:0000:0000:0000:0000:0000:0000:0001.
                for (int j = 0; j <= (totalTokens - arrLength); j++) addrToken += "0000:";
                addrToken = addrToken.substring(0, addrToken.length() - 1);
            }
            else if (ipv6AddrArray[i].length() == 4)
            {
                addrToken = ipv6AddrArray[i];
            }
            else
            {
                addrToken = padLeftWithZero(ipv6AddrArray[i], 4 - ipv6AddrArray[i].length());
            }
            result += addrToken + ":";
        }
        result = result.substring(0, result.length() - 1);
        if (startWithDoubleColon || endWithDoubleColon)
        {
            String addrToken = "";
            // Adds the groups that are still missing. For example, "::1" leaves one token, so
            // seven 0000 groups go in front of 0001.
            for (int j = 0; j < totalTokens - arrLength; j++) addrToken += "0000:";
            if (startWithDoubleColon) result = addrToken + result;
            else
            {
                addrToken = addrToken.substring(0, addrToken.length() - 1);
                result = result + ":" + addrToken;
            }
        }
        if (startIndexOfIpv4 > 0) result = result + ":" + ipv4Part;
        if (ipv6AddrAndPrefix.length > 1) result = result + "/" + prefix;
        return result;
    }

    private static String padLeftWithZero(String s, int n)
    {
        if (s != null)
        {
            while (n > 0)
            {
                s = "0" + s;
                n--;
            }
        }
        return s;
    }

}
