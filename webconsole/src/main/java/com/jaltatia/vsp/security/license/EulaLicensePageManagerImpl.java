/*
 * Tracks whether the end-user license agreement was accepted by keeping a marker file next to the
 * EULA HTML file. Accepting writes the EULA file's last-modified time into the marker, and
 * platformLicenseExist compares the two, so replacing the EULA undoes an earlier acceptance.
 * checkPlatformLicenseExist only tests that the marker exists and caches a positive answer in a
 * static flag, throwing EulaLicenseNotAcceptedException otherwise. getLicenseText reads the EULA
 * into one string and lowercases a fixed set of upper-case tag names; rejecting logs out the
 * current Seam identity.
 */
package com.jaltatia.vsp.security.license;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.EulaLicenseNotAcceptedException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import javax.security.auth.login.LoginException;

import org.jboss.seam.security.Identity;

public class EulaLicensePageManagerImpl implements LicensePageManager {
	private static final Logger logger = LoggerHelper.getLogger(EulaLicensePageManagerImpl.class);
	/**
	 * Shared by every instance in the JVM; once true, checkPlatformLicenseExist stops looking at
	 * the disk, so deleting the marker later does not change its answer.
	 */
	public static boolean eulaFileExist=false;
	/**
	 * Rebuilt from the file on each getLicenseText call, so a value given to setLicenseText lasts
	 * only until the next read.
	 */
	private String licenseText = "";
	public static String  EULA_TEXT_FILENAME_WITH_FULL_PATH = "/opt/jaltatia/vsp/eula/eula.html";
	public static String  EULA_ACCEPTED_FILENAME_WITH_FULL_PATH = "/opt/jaltatia/vsp/eula/eulaAccepted.txt";
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.license.LicensePageManager#checkPlatformLicenseExist()
	 */
	@Override
	public boolean checkPlatformLicenseExist() throws EulaLicenseNotAcceptedException{

		boolean fileExist = false;
		File licenseFile = null;
		
		if(!eulaFileExist) {
			try	{
				licenseFile = new File(EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);
				fileExist = licenseFile.exists();	
			}catch (Exception e){
				logger.error(" - Error in checking license exist -  "+e.getMessage());
			}
			
			// If probing the file throws, the error is only logged, fileExist stays false and the
			// call ends in EulaLicenseNotAcceptedException.
			if(fileExist) {
				eulaFileExist=true;
				return eulaFileExist;
			} else {
				throw new EulaLicenseNotAcceptedException();
			}
		} else {
			return true;
		}

	}
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.license.LicensePageManager#platformLicenseExist()
	 */
	@Override
	public boolean platformLicenseExist(){
		boolean licenseExist = false;
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br = null;
		
		try{
			  File licenseFile = new File(EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);
			  if(licenseFile.exists()){
				  File eulaFile = new File(EULA_TEXT_FILENAME_WITH_FULL_PATH);
				  Long licenseDate = null;
				  if(eulaFile.exists()) { 
					  licenseDate= new Long(eulaFile.lastModified());
				  }
				  String licenseCreationDate="";
				  if(eulaFile.exists()) { 
					  fstream = new FileInputStream(licenseFile);
					  in = new DataInputStream(fstream);
					  br = new BufferedReader(new InputStreamReader(in));
					  licenseCreationDate = br.readLine();
				  }
				   
				  // Compares the EULA's last-modified milliseconds, as decimal text, with the
				  // marker's first line, ignoring case and surrounding spaces; a marker holding
				  // 5000 with the EULA modified at 5000 gives true, but a EULA saved again at 7000
				  // gives false.
				  if(!licenseDate.toString().trim().equalsIgnoreCase(licenseCreationDate.trim())) {
					  return false;
				  } else {
					  return true;
				  }
			  } else {
				  return false;
			  }
		}catch (Exception e){//Catch exception if any
			logger.error(" - Error in checking license exist -  "+e.getMessage());
		} finally {
			// Each stream is closed in its own try, so one failed close does not skip the others.
			if( fstream != null ) {
				try{
					fstream.close();
				} catch ( Exception ex ) {
			    	logger.error("Error in closing the File Stream");
			    }
			}
			if( in != null ) {
				try{
					in.close();
				} catch ( Exception ex ) {
			    	logger.error("Error in closing the Input Reader");
			    }
			}
			if( br != null ) {
				try{
					br.close();
				} catch ( Exception ex ) {
					logger.error("Error in closing the Buffered reader");
			    }
		    }			
		}	   
		// Reached only after an exception was caught, so the result here is false.
		return licenseExist;	
	}
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.license.LicensePageManager#licenseAccepted()
	 */
	@Override
	public void licenseAccepted() {
		BufferedWriter output = null;
		try {
			File licenseFile = new File(EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);
			  licenseFile.createNewFile();
			  File eulaFile = new File(EULA_TEXT_FILENAME_WITH_FULL_PATH);
			  // Stays 0 when the EULA file is missing, so the marker then holds 0.
			  long eulaLicenseCreated=0;
			  if(eulaFile.exists()) {
				  eulaLicenseCreated= eulaFile.lastModified();
			  }
			  
			   Long licenseCreated= new Long(eulaLicenseCreated);
			   // FileWriter truncates the marker, so a repeated acceptance replaces the old
			   // timestamp instead of appending to it.
			   output = new BufferedWriter(new FileWriter(licenseFile));
			   output.write(licenseCreated.toString());
			   output.flush();
			   output.close();
		} catch(Exception e) {
			logger.error(" - Error in license accept - "+e.getMessage());
		} finally {
			if( output != null ) {
				try{
					output.close();
				} catch ( Exception ex ) {
		    		logger.error("Error in closing the buffered writer");
		    	}
			}			  				
		 }	
	}
	  
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.license.LicensePageManager#licenseRejected()
	 * 
	 *  just logout
	 */
	@Override
	public void licenseRejected(){
		try {
			Identity id = Identity.instance();
			if (id == null) { // this is an error - should never happen
				String errMsg = "Unable to logout user: [] as Seam Identity is unavailable.";
				logger.error(errMsg);
				throw new LoginException(errMsg);
			}
			id.logout();

		} catch (Exception e) {
			// The LoginException for a missing identity and any logout failure are logged here and
			// never reach the caller.
			logger.error(" - Error in license reject -  " + e.getMessage());
		}

	}
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.license.LicensePageManager#getLicenseText()
	 */
	@Override
	public String getLicenseText() {
		try	{
			// Cleared first so text from an earlier call is not added to.
			licenseText="";
	        FileInputStream fstream = new FileInputStream(EULA_TEXT_FILENAME_WITH_FULL_PATH);
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
		    while ((strLine = br.readLine()) != null)   {
		    	// readLine strips line endings, so lines are joined with no separator; the lines
		    	// "a" and "b" become "ab".
		    	licenseText = licenseText + strLine;
		    }		      
		    in.close();	
		    licenseText = replaceToSmallHtmlTags(licenseText);		    	
		}catch (Exception e){//Catch exception if any
			// On failure the text read so far is returned as it is, without the tag conversion.
			logger.error(" - Error in getting License text -  "+e.getMessage());
		}
		return licenseText;
	}
	
	/**
	 * @param licenseText the licenseText to set
	 */
	@Override
	public void setLicenseText(String licenseText) {
		this.licenseText = licenseText;
	}
	
	//replace capital HTML tags with lowercase ones and escape double quotes
	private String replaceToSmallHtmlTags(String licenseText) {
		// replaceAll treats each pattern as a regex, but these have no special characters, so they
		// match literally and case-sensitively.
		licenseText = licenseText.replaceAll("<P", "<p");
		licenseText = licenseText.replaceAll("P>", "p>");
		licenseText = licenseText.replaceAll("<A", "<a");
		licenseText = licenseText.replaceAll("A>", "a>");
		licenseText = licenseText.replaceAll("<IMG", "<img");
		licenseText = licenseText.replaceAll("IMG>", "img>");
		licenseText = licenseText.replaceAll("<BLOCKQUOTE", "<blockquote");
		licenseText = licenseText.replaceAll("BLOCKQUOTE>", "blockquote>");
		licenseText = licenseText.replaceAll("<BODY", "<body");
		licenseText = licenseText.replaceAll("BODY>", "body>");
		// Runs after the BLOCKQUOTE and BODY replacements; if it ran first, it would turn
		// <BLOCKQUOTE into <bLOCKQUOTE, which the longer pattern would no longer match.
		licenseText = licenseText.replaceAll("<B", "<b");
		licenseText = licenseText.replaceAll("B>", "b>");
		licenseText = licenseText.replaceAll("<STYLE", "<style");
		licenseText = licenseText.replaceAll("STYLE>", "style>");
		licenseText = licenseText.replaceAll("<HTML", "<html");
		licenseText = licenseText.replaceAll("HTML>", "html>");
		licenseText = licenseText.replaceAll("<HEAD", "<head");
		licenseText = licenseText.replaceAll("HEAD>", "head>");
		licenseText = licenseText.replaceAll("<META", "<meta");
		licenseText = licenseText.replaceAll("META>", "meta>");
		licenseText = licenseText.replaceAll("<TITLE", "<title");
		licenseText = licenseText.replaceAll("TITLE>", "title>");	
		licenseText = licenseText.replaceAll("\"", "\\\"");  
		return licenseText;
	}
}
