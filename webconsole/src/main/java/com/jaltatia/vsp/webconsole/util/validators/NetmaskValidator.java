/*
 * Checks IPv4 netmasks and network addresses by turning each dotted quad into a 32-character
 * string of '0' and '1'. validate requires a valid IPv4 text whose bits are a run of ones followed
 * only by zeros, with at least one leading one. validateNetAddressForNetmask requires every
 * address bit after the mask length to be zero.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import java.util.regex.Pattern;

public class NetmaskValidator
{
	public static boolean validate(String netmask)
	{
		boolean valid = false;
		int netmaskLength = -1;

		if(!IpAddressValidator.validate(netmask)) return false;
		char[] binaryNetmask = getBinary(netmask);
		if (binaryNetmask != null)
		{
			netmaskLength =  getNetmaskLenght(binaryNetmask);
			if ((netmaskLength > 0) && (netmaskLength <= 32)) valid = true;
		}
		return valid;
	}

	public static boolean validateNetAddressForNetmask(String address, String netmask)
	{
		boolean valid = false;
		int netmaskLength = -1;
		char[] binaryAddress = getBinary(address);
		char[] binaryNetmask = getBinary(netmask);

		if (binaryNetmask != null && binaryAddress != null)
		{

			netmaskLength =  getNetmaskLenght(binaryNetmask);
			if (netmaskLength == 32) valid = true;
			else if ((netmaskLength > 0) && (netmaskLength < 32))
			{
				for(int i= netmaskLength; i<32; i++)
				{
					valid = true;
					if(binaryAddress[i] == '1')
					{
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}

	private static char[] getBinary(String address)
	{
		Pattern pattern = Pattern.compile("\\.");
		String[] stringBytes = pattern.split(address);
		if(stringBytes.length != 4) return null;
		int[] intBytes = new int[4];
		for(int i = 0; i < 4; i++)
		{
			try
			{
				intBytes[i] = Integer.parseInt(stringBytes[i]);
			}
			catch(NumberFormatException ex)
			{
				return null;
			}
        	if( (intBytes[i] <0) || (intBytes[i] > 255) )
        	{
        		return null;
        	}
		}

		String[] binaryBytes = new String[4];
		String stringBinaryAddress = "";
		for(int i = 0; i < 4; i++)
		{
			try
			{
				binaryBytes[i] = Integer.toBinaryString(intBytes[i]);
			}
			catch(Exception ex)
			{
				return null;
			}
			// Left-pads each octet to 8 bits, so that 10 becomes 00001010 and bit positions line
			// up across the four octets.
			while(binaryBytes[i].length()<8)
			{
				binaryBytes[i] = "0" + binaryBytes[i];
			}
			stringBinaryAddress+=binaryBytes[i];
		}

		return stringBinaryAddress.toCharArray();
	}

	private static int getNetmaskLenght(char[] binaryNetmask)
	{
		int netmaskLength = -1;

		int i = 0;
		while(i<32)
		{
			if('1' != binaryNetmask[i]) break;
			i++;
		}
		netmaskLength =  i;

		// Any one after the first zero makes the mask non-contiguous and returns -1.
		while(i<32)
		{
			if('1' == binaryNetmask[i++])
			{
				netmaskLength =  -1;
				break;
			}
		}

		return netmaskLength;
	}

}
