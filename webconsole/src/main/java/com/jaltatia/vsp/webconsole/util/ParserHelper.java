package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.TemplateParser;

import java.io.IOException;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.jdom.JDOMException;

/**
 * Wraps the manifest and template parsers so that a parse failure is logged, reported through
 * MessageDisplayUtil.handleError, and returned as null instead of thrown.
 */
public class ParserHelper {
	
	private static Logger logger = LoggerHelper.getLogger(ParserHelper.class);
	/**
	 * attempts to parse the vsp manifest file located at manifestFileName.  
	 * If the parse fails, an error message will be added to errorMessages 
	 * and the method will return null. If the parse is successful the 
	 * method will return a ManifestData object whose values have
	 * been set from the manifest file.
	 * @param manifestFileName fully qualified name of manifest file
	 * @param manifestParser that will parse the file and set the properties in the
	 * ManifestData object returned by the method.
	 * @param facesRequest whether the error is reported through the faces context
	 * @param errorMessages to add errors to.
	 * @return ManifestData object containing data read from the manifest file or null
	 * if the parsing failed.
	 **/
	public static ManifestData parseVspManifestAndHandleErrors(
			String manifestFileName,
			ManifestParser manifestParser,
			boolean facesRequest,
			List<String> errorMessages) {

		logger.info("Trying to parse manifest: " + manifestFileName);

		ManifestData manifestData = null;
		try {
			// Only the three caught exception types produce the null result. Any runtime exception
			// from the parser reaches the caller.
			manifestData = manifestParser.parse(manifestFileName);
			logger.info("Successfully parsed manifest: " + manifestFileName);
		} catch (ManifestParserException mpe) {
			logger.error("Error parsing manifest file " + manifestFileName + ". " + mpe.toString());
			// The file name is the {0} argument, so the default text reads e.g. "Error parsing
			// Manifest file: /tmp/m.xml".
			Object[] msgArguments = { manifestFileName };
			MessageDisplayUtil.handleError(
                 facesRequest, errorMessages,
                 "error.parsing.manifest",
                 "Error parsing Manifest file: {0}", msgArguments, null);	
			
		} catch (IOException ioe) {
			logger.error("Error parsing manifest file " + manifestFileName + ". " + ioe.getMessage());
			Object[] msgArguments = { manifestFileName };
			MessageDisplayUtil.handleError(
                 facesRequest, errorMessages,
                 "error.parsing.manifest",
                 "Error parsing Manifest file: {0}", msgArguments, null);	
		}  catch (ChecksumAlgorithmException cae) {
			logger.error("Error parsing manifest file " + manifestFileName + ". " + cae.getMessage());
			Object[] msgArguments = { manifestFileName };
			MessageDisplayUtil.handleError(
                 facesRequest, errorMessages,
                 "error.parsing.manifest",
                 "Error parsing Manifest file: {0}", msgArguments, null);				
		}

		return manifestData;
	}
	
	/**
	 * Same contract as the manifest variant: null on a parse or validation failure, after logging
	 * and reporting. The localize flag is passed where the manifest variant passes facesRequest.
	 */
	public static TemplateBean parseTemplateDescriptorAndHandleErrors(
			String upgradeDescriptorFileName,
			TemplateParser templateParser,
			boolean localize,
			List<String> errorMessages) {

		logger.info("Trying to parse upgradeDescriptor: " + upgradeDescriptorFileName);

		TemplateBean templateBean = null;
		try {
			templateBean = templateParser.process(upgradeDescriptorFileName);
			logger.info("Successfully parsed upgradeDescriptor: " + upgradeDescriptorFileName);
		} catch (JDOMException jde) {
			logger.error("Error parsing upgrade descriptor " + upgradeDescriptorFileName + ". " + jde.getMessage());
			Object[] msgArguments = { upgradeDescriptorFileName };
			MessageDisplayUtil.handleError(
					localize,
					errorMessages,
		        	"platform.upgrade.error.parsing.descriptor",
		        	"Error parsing Upgrade Descriptor: {0}",
		        	msgArguments,
		        	null
          );	
			
		} catch (XmlException xe) {
			// getMessage() can be null. The empty string keeps the log line from ending in "null".
			String message = "";
			if (xe.getMessage() != null) {
				message = xe.getMessage();
			}
			
			logger.error("Error parsing upgrade descriptor " + upgradeDescriptorFileName + ". " + message);
			Object[] msgArguments = { upgradeDescriptorFileName };
			MessageDisplayUtil.handleError(
					localize,
					errorMessages,
		        	"platform.upgrade.error.parsing.descriptor",
		        	"Error parsing Upgrade Descriptor: {0}",
		        	msgArguments,
		        	null
           );	
		}
		catch (IOException ioe) {
			logger.error("Error parsing upgrade descriptor " + upgradeDescriptorFileName + ". " + ioe.getMessage());
			Object[] msgArguments = { upgradeDescriptorFileName };
			MessageDisplayUtil.handleError(
					localize,
					errorMessages,
		        	"platform.upgrade.error.parsing.descriptor",
		        	"Error parsing Upgrade Descriptor: {0}",
		        	msgArguments,
		        	null
          );	
		}
		catch (TemplateInvalidException tie) {
			// Unlike the other branches, this message argument is the exception detail, not the
			// file name. The log line uses the null-guarded copy, while handleError receives
			// getMessage() as is.
			String message = "";
			if (tie.getMessage() != null) {
				message = tie.getMessage();
			}
			logger.error("Template is not valid: " + message);
			MessageDisplayUtil.handleError(
					localize,
					errorMessages,
		        	"install_template_not_valid",
		        	"Template is not valid: ",
		        	new Object[] {tie.getMessage()},
		        	null
					);
		}

		return templateBean;
	}

}
