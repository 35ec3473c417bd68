package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents the parts of a version string on a number of levels; 
 * 1) Release - represents the major release for the product
 * 2) Minor Version - represents the minor version of the release of the product
 * 3) Service Pack - represents the service pack number for the release/minor version of the product
 * 4) Patch - represents the patch number for the service pack for the release/minor version for the product 
 * 5) Build - represents the build number for the patch for the service pack for the release/minor 
 * version for the product 
 */
public class VersionStringParts implements Comparable<VersionStringParts> {
	
	/**
	 * Parsed as up to five dot-separated numbers. Parts that are absent or non-numeric stay -1, so
	 * "7.1" is 7.1.-1.-1.-1 and compares lower than "7.1.0".
	 */
	private static Logger logger = LoggerHelper.getLogger(VersionStringParts.class);
	
	/**
	 * Constructor for creating an instance of the VersionStringParts from a string
	 * containing the version details of the installed product.
	 * @param version, can be of the form major release number, minor version, 
	 * service pack number, patch release and build. Values must be separated by
	 * '.' (a period/full stop). For example; A.B.C.D.E or A.B.C or A.B.C.D or A.B.C.D.E
	 */
	public VersionStringParts(String version) {
		// remove leading and trailing whitespace
		version = version.trim();
		
		// check to see if string is empty.
		if(StringUtils.isBlank(version)) {
			return;
		}

		// Use '.' (period/full stop) as the delimiter to parse the parts
		// of the version string
		StringTokenizer strtok = new StringTokenizer(version, ".", false);
			
		int part = 0;
		String token = null;
		while (strtok.hasMoreTokens()) {
			token = strtok.nextToken();
			switch (part){
			case 0:
				majorRelease = getInt(token);
				break;
			case 1:
				minorVersion = getInt(token);
				break;
			case 2:
				servicePack = getInt(token);
				break;
			case 3:
				patch = getInt(token);
				break;
			case 4:
				build = getInt(token);
				break;
			default:
				break;
			}
			part++;
		}
	}
	
	private int getInt(String token) {
		int result = -1;
		// isNumeric accepts digits only, so "-1", "+2" and "1a" all become -1. A digit run too
		// long for an int makes parseInt throw NumberFormatException.
		if(StringUtils.isNumeric(token)) {
			result = Integer.parseInt(token);			
		}
		return result;
	}
	
	private int majorRelease = -1;
	
	private int minorVersion = -1;

	private int servicePack = -1;

	private int patch = -1;
	
	private int build = -1;
	
	@Override
	public int compareTo(VersionStringParts versionParts) {
		int result = -1;

		// Fields are compared in this order: major, minor, service pack, then patch before build.
		// For example, 1.0.0.5.1 vs 1.0.0.1.2 returns 1 because patch 5 > 1, even though build 1
		// < 2.
		if (majorRelease > versionParts.getMajorRelease()) {
			result=1;
		} else if (majorRelease < versionParts.getMajorRelease()) {
			result = -1;
		} else if (minorVersion > versionParts.getMinorVersion()) {
			result = 1;
		} else if (minorVersion < versionParts.getMinorVersion()) {
			result = -1;
		} else if (servicePack > versionParts.getServicePack()) {
			result = 1;
		} else if (servicePack < versionParts.getServicePack()) {
			result = -1;
		} else if (patch > versionParts.getPatch()) {
			result = 1;
		} else if (patch < versionParts.getPatch()) {
			result = -1;
		} else if (build >  versionParts.getBuild()) {
			result = 1;
		} else if (build < versionParts.getBuild()) {
			result = -1;
		} else {
			result = 0;
		}
		
		if (logger.isFineEnabled()) {
			logger.fine("Current version [" + this.toString() + "] comparision result to specified Version [" + 
								versionParts.toString() + "] is; [" + result + "]");
		}
		return result;
	}
	
	public int getMajorRelease() {
		return majorRelease;
	}

	public void setMajorRelease(int majorRelease) {
		this.majorRelease = majorRelease;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getServicePack() {
		return servicePack;
	}

	public void setServicePack(int servicePack) {
		this.servicePack = servicePack;
	}

	public int getPatch() {
		return patch;
	}

	public void setPatch(int patch) {
		this.patch = patch;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}
	    
    @Override
    public String toString() {
        // Always prints five fields, -1 included: "7.1" prints as "7.1.-1.-1.-1".
        StringBuffer toStr = new StringBuffer();
        toStr.append(majorRelease).append(".");
        toStr.append(minorVersion).append(".");
        toStr.append(servicePack).append(".");
        toStr.append(patch).append(".");
        toStr.append(build);
        return toStr.toString();
    }

}
