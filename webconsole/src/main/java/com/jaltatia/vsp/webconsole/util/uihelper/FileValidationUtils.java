/*
 * Checks uploaded content against a parsed manifest before it is accepted. Each manifest entry is
 * looked up by file name, must name the SHA1 algorithm, and must carry a digest equal to the SHA-1
 * computed from the content. The two validateChecksum overloads, one for a stored File and one for
 * a byte array, do the lookup and the comparison, and they signal every failure except missing
 * inputs by throwing a specific exception. The two validateUploaded methods wrap them for the user
 * interface, turning each exception into an error message added to the given FacesMessages and a
 * false result. A null manifest skips validation entirely and counts as success.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.utils.Hasher;
import com.jaltatia.vsp.utils.HasherImpl;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ChecksumAlgorithmException;
import com.jaltatia.vsp.webconsole.util.ChecksumGenerationException;
import com.jaltatia.vsp.webconsole.util.ChecksumMismatchException;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ManifestChecksumEntry;
import com.jaltatia.vsp.webconsole.util.ManifestData;
import com.jaltatia.vsp.webconsole.util.ManifestFileException;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.faces.application.FacesMessage;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.model.UploadItem;

/**
 * 
 * Description: Utility class to validate uploaded files against a manifest.
 * 
 */
public class FileValidationUtils implements MessageConstants {

    /**
     * Instance field rather than static, so every FileValidationUtils object fetches its own
     * logger from LoggerHelper.
     */
    Logger logger = LoggerHelper.getLogger(FileValidationUtils.class);
    
    /**
     * 
     * Description: Validate the UploadItem
     * 
     * @param uploadedFileItem
     * @param parsedManifest
     * @param msgs
     * @param fileType
     * @return boolean
     */
    public boolean validateUploadedItem(UploadItem uploadedFileItem,
            ManifestData parsedManifest,
            FacesMessages msgs,
            String fileType) {
        
        // Starts as success so that a null manifest, which skips the whole checksum block, leaves
        // the method returning true; every failure path below sets it to false.
        boolean result = true;
        
        logger.info ("validateUploadedItem called");

        // Stays null unless the manifest branch runs; the closing log line relies on that to print
        // "Null/Unknown" instead of a name.
        String uploadedFileItemFilename = null;
        
        // The item must exist and carry a stored file, and that file must have a non-blank
        // absolute path; otherwise the "local file not specified" message is shown with fileType
        // as its argument.
        if (uploadedFileItem != null
                && uploadedFileItem.getFile() != null
                && !StringUtils.isBlank(uploadedFileItem.getFile()
                        .getAbsolutePath())) {
            // Validate Uploaded File Item
            
            if (parsedManifest != null) {
                // The manifest key comes from the item's own file name passed through
                // FileUtil.getFileNameFromPath, not from the File object that holds the uploaded
                // content.
                uploadedFileItemFilename =  FileUtil.getFileNameFromPath(uploadedFileItem.getFileName());
                try {
                    // Delegates to the File overload, which hashes the stored file and compares
                    // the result with the manifest digest; that overload does not throw
                    // ChecksumGenerationException, so only three exception types are caught here.
                    result = validateChecksum(uploadedFileItem.getFile(), uploadedFileItemFilename, parsedManifest);
                    // A false return, as opposed to an exception, is still reported to the user
                    // with the uploaded-file mismatch message.
                    if(result == false)
                    {
                        logger.error("Unable to Validate Checksum for file: "
                                     + uploadedFileItem.getFileName());
                        Object[] msgArguments = new Object[] { uploadedFileItemFilename };
                        MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            msgs,
                            "manifest.uploaded.checksum.mismatch",
                            "The checksum calculated for a uploaded file \"{0}\" does not match the checksum in the manifest.",
                            msgArguments, null);

                    }
                } catch (ChecksumAlgorithmException cae) {
                    // Each catch logs the problem, adds one error message with the uploaded file
                    // name as its argument, passes the exception along with it, and marks
                    // validation failed. For example, a manifest entry whose algorithm is "MD5"
                    // lands here with the key manifest.checksum.algorithm.
                    logger.error("Error: Unable to download file: " + cae.getMessage());
                    Object[] msgArguments = new Object[] {
                            uploadedFileItemFilename };

                    MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            msgs,
                            "manifest.checksum.algorithm",
                            "The template manifest specifies an unsupported checksum algorithm.",
                            msgArguments, cae);

                    result = false;
                } catch (ManifestFileException mfe) {
                    // Reached when the manifest has no entry under the resolved file name, for
                    // example an upload named setup.iso checked against a manifest that lists only
                    // setup.ova.
                    logger.error("Error: Unable to download file: " + mfe.getMessage());
                    Object[] msgArguments = new Object[] {
                            uploadedFileItemFilename };

                    MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            msgs,
                            "manifest.file.missing",
                            "A required file \"{0}\" is not listed in the template manifest.",
                            msgArguments, mfe);

                    result = false;
                } catch (ChecksumMismatchException cme) {
                    // Reached when both digests exist but differ; the result becomes false here
                    // because validateChecksum threw instead of returning.
                    logger.error("Error: Unable to download file: " + cme.getMessage());
                    Object[] msgArguments = new Object[] {
                            uploadedFileItemFilename };

                    MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            msgs,
                            "manifest.checksum.mismatch",
                            "The checksum calculated for a downloaded file \"{0}\" does not match the checksum in the manifest.",
                            msgArguments, cme);

                    result = false;
                }
            }
        } else {
            // Covers a null item, an item with no stored file and a blank absolute path alike;
            // fileType names the kind of file in both the log and the message.
            logger.error("Local " + fileType + " file not specified.");
            Object[] msgArguments = new Object[] { fileType };
            MessageDisplayUtil
                .displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    msgs,
                    "local.file.not.specified",
                    "Local {0} file Not specified.",
                    msgArguments, null);
            result = false;
        }
        
        // Runs on every path; the file name appears only when the manifest branch resolved one,
        // otherwise "Null/Unknown" is logged.
        logger.info ("validate Uploaded " + fileType + " file: " +
                (uploadedFileItem != null && uploadedFileItemFilename != null ? uploadedFileItemFilename: "Null/Unknown") +
                " was " + (result ? "Successful": "Unsuccessful"));
            
        return result;
    }
    
    /**
     * 
     * Description: Validate the uploaded bytes
     * 
     * @param data
     * @param uploadedFilename
     * @param parsedManifest
     * @param facesMessages
     * @param fileType
     * @return boolean
     */
    public boolean validateUploadedFileData(byte[] data, 
                                            String uploadedFilename,
                                            ManifestData parsedManifest,
                                            FacesMessages facesMessages,
                                            String fileType) 
    {
        logger.info ("validateUploadedFileData called.");

        // Byte-array counterpart of validateUploadedItem: the caller supplies the manifest name
        // directly, and the data itself is not checked here because the byte overload turns null
        // or empty data into a false result; a null manifest again means success.
        boolean result = true;
        
        if (parsedManifest != null) 
        {
            try 
            {
                // A false return here means the data was null or empty or the name was blank, as
                // checked at the top of the byte overload; it is reported with the uploaded-file
                // mismatch message.
                result = validateChecksum(data, uploadedFilename, parsedManifest);
                if(result == false) 
                {
                    logger.error("Unable to Validate Checksum for data specified for file: " + uploadedFilename);
                    Object[] msgArguments = new Object[] { uploadedFilename };
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                                         facesMessages,
                                                         "manifest.uploaded.checksum.mismatch",
                                                         "The checksum calculated for a uploaded file \"{0}\" does not match the checksum in the manifest.",
                                                         msgArguments, 
                                                         null);
                }
            } 
            catch (ChecksumAlgorithmException cae) 
            {
                // The three manifest-related catches use the same message keys as
                // validateUploadedItem, each passing the uploaded name as the argument and the
                // caught exception along with the message.
                logger.error("Error: Unable to validate uploaded file data: . " + cae.getMessage());
                Object[] msgArguments = new Object[] { uploadedFilename };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                    facesMessages,
                                    "manifest.checksum.algorithm",
                                    "The template manifest specifies an unsupported checksum algorithm.",
                                    msgArguments, 
                                    cae);
        
                result = false;
            } 
            catch (ManifestFileException mfe) 
            {
                logger.error("Error: Unable to validate uploaded file data: . " + mfe.getMessage());
                Object[] msgArguments = new Object[] { uploadedFilename };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                    facesMessages,
                                    "manifest.file.missing",
                                    "A required file \"{0}\" is not listed in the template manifest.",
                                    msgArguments, mfe);
        
                result = false;
            } 
            catch (ChecksumMismatchException cme) 
            {
                logger.error("Error: The checksum calculated for a uploaded file \"" + uploadedFilename +
                        " does not match the checksum in the manifest. " + cme.getMessage());
                Object[] msgArguments = new Object[] { uploadedFilename };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                    facesMessages,
                                    "manifest.checksum.mismatch",
                                    "The checksum calculated for a uploaded file \"{0}\" does not match the checksum in the manifest.",
                                    msgArguments, cme);
                
                result = false;
            }
            catch(ChecksumGenerationException cge)
            {
                // Only the byte overload throws this, when the hasher fails with an IOException or
                // UnsupportedEncodingException; it has its own message key,
                // manifest.checksum.generation.error.
                logger.error("Error generating checksum for uploaded data of file: " 
                            + uploadedFilename + ". " + cge.getMessage());
                
                Object[] msgArguments = new Object[]{uploadedFilename};
                
                MessageDisplayUtil.displayMessageRichFacesSummary(
                                                                  FacesMessage.SEVERITY_ERROR, 
                                                                  facesMessages, 
                                                                  "manifest.checksum.generation.error", 
                                                                  "Error generating checksum for file: {0}", 
                                                                  msgArguments, 
                                                                  cge);
                
                result = false;
            }
        }
        
        // True means the data matched its manifest digest or no manifest was given; every false
        // path has already queued an error message.
        return result;
    }
    
    
    /**
     * 
     * Description: Validate checksum of a local file.
     * 
     * @param fileWhoseChecksumNeedsToBeValidated
     * @param fileNameInManifest
     * @param parsedManifest
     * @return boolean
     * @throws ChecksumAlgorithmException
     * @throws ManifestFileException
     * @throws ChecksumMismatchException
     */
    public boolean validateChecksum(File fileWhoseChecksumNeedsToBeValidated,
            String fileNameInManifest,
            ManifestData parsedManifest) throws ChecksumAlgorithmException,
            ManifestFileException, ChecksumMismatchException {

        // Stays true on success; mismatches are reported by throwing, so false is returned only
        // when the file or the manifest is null.
        boolean result = true;
        
        ManifestChecksumEntry manifestEntry = null;
        
        // A blank manifest name falls back to the File's own name, so callers may pass null to
        // look the file up under that name; with a null File the name stays blank and the method
        // returns false below.
        if(StringUtils.isBlank(fileNameInManifest) && fileWhoseChecksumNeedsToBeValidated != null)
        {
            fileNameInManifest = fileWhoseChecksumNeedsToBeValidated.getName();
        }
    
        if (fileWhoseChecksumNeedsToBeValidated != null
                && parsedManifest != null) 
        {
                // Check with "fileNameInManifest", not
                // "fileWhoseChecksumNeedsToBeValidated"
                // because the absolute path of the file is not the same as what
                // is in the manifest file.
                manifestEntry = parsedManifest
                        .getManifestChecksumEntry(fileNameInManifest);
                
                
                // A lookup that finds nothing is an exception, not a false result, so the caller
                // can tell a missing listing apart from a bad digest.
                if (manifestEntry == null) 
                {
                    throw new ManifestFileException("Unable to find entry for \""
                                                    + fileNameInManifest
                                                    + "\" in the manifest file.");
                } 
                else 
                {
                    // Validate Algorithm
                    if (!"SHA1".equals(manifestEntry.getAlgorithmName())) 
                    {
                        // The algorithm name must equal "SHA1" exactly, letter case included;
                        // "sha1" or "SHA-1" in the manifest is rejected here before any hashing is
                        // done.
                        throw new ChecksumAlgorithmException("Algorithm: "
                                + manifestEntry.getAlgorithmName()
                                + " is not supported.  Supported Algorithm is: "
                                + "SHA1");
                    } else {
                        // compute SHA-1 and compare it against the
                        // digest on the manifest
    
                        Hasher hasher = new HasherImpl();
                        String calculatedChecksumOfDownloadedFile = hasher
                                .getSHA1DigestOfFile(fileWhoseChecksumNeedsToBeValidated);
    
                        logger.info("validateFileChecksum: File: ["
                                + fileWhoseChecksumNeedsToBeValidated
                                + "] - Generated checksum = ["
                                + calculatedChecksumOfDownloadedFile
                                + "] checksum from manifest = ["
                                + manifestEntry.getDigest() + "]");
    
                        // String.equals makes the comparison exact: the manifest digest must match
                        // the hasher's output character for character, including letter case and
                        // any surrounding whitespace, or this throws.
                        if (!calculatedChecksumOfDownloadedFile
                                .equals(manifestEntry.getDigest())) 
                        {
                            throw new ChecksumMismatchException(
                                    "Checksum for file \""
                                            + fileWhoseChecksumNeedsToBeValidated.getName()
                                            + "\" does not match with Checksum specified in the manifest.");
                        }
                    }
                }
            
        } else {
            result = false;
        }

        // Reaching here with true means the entry existed, named SHA1 and its digest matched the
        // file.
        return result;
    }
    /**
     * 
     * Description: Validate checksum of the bytes.
     * 
     * @param dataWhoseChecksumNeedsToBeValidated
     * @param fileNameInManifest
     * @param parsedManifest
     * @return boolean
     * @throws ChecksumAlgorithmException
     * @throws ManifestFileException
     * @throws ChecksumMismatchException
     * @throws ChecksumGenerationException
     */
    public boolean validateChecksum (byte [] dataWhoseChecksumNeedsToBeValidated,
                                     String fileNameInManifest,
                                     ManifestData parsedManifest)
    throws ChecksumAlgorithmException,
           ManifestFileException, 
           ChecksumMismatchException,
           ChecksumGenerationException
    {
        // As in the File overload, true means a match, mismatches throw, and false means an input
        // check failed.
        boolean result = true;
        
        ManifestChecksumEntry manifestEntry = null;
    
        // Verify various parameters
        if (dataWhoseChecksumNeedsToBeValidated == null || 
            dataWhoseChecksumNeedsToBeValidated.length == 0 ||
            parsedManifest == null ||
            StringUtils.isBlank(fileNameInManifest))
        {
            // Unlike the File overload there is no name fallback, so a blank name, a null or
            // zero-length array, or a null manifest all give false without any lookup; an empty
            // upload therefore never reaches hashing.
            result = false;
        } else 
        {
            manifestEntry = parsedManifest.getManifestChecksumEntry(fileNameInManifest);
            
            // Same missing-entry rule as the File overload, which lets the caller show the
            // manifest.file.missing message.
            if (manifestEntry == null) 
            {
                throw new ManifestFileException("Unable to find entry for \""
                                                + fileNameInManifest
                                                + "\" in the manifest file.");
            }
            else 
            {
                // Validate Algorithm
                if (!"SHA1".equals(manifestEntry.getAlgorithmName())) 
                {
                    throw new ChecksumAlgorithmException("Algorithm: "
                            + manifestEntry.getAlgorithmName()
                            + " is not supported.  Supported Algorithm is: "
                            + "SHA1");
                } 
                else 
                {
                    // compute SHA-1 and compare it against the
                    // digest on the manifest

                    Hasher hasher = new HasherImpl();
                    // The empty initial value only satisfies Java's definite-assignment rule;
                    // every path that leaves the try without assigning it throws.
                    String calculatedChecksumOfDataBytes = "";
                    try{
                        calculatedChecksumOfDataBytes = hasher.getSHA1DigestOfBytes(dataWhoseChecksumNeedsToBeValidated);
                    }
                    catch(UnsupportedEncodingException uee)
                    {
                        // UnsupportedEncodingException is a subclass of IOException, so it must be
                        // caught first, and the catches would not compile in the reverse order;
                        // both become ChecksumGenerationException carrying the manifest name.
                        throw new ChecksumGenerationException("Unable to generate checksum for data specified for file: "
                                                              + fileNameInManifest + 
                                                              " due to a UnsupportedEncodingException: " + uee.toString());
                    }
                    catch(IOException ioe)
                    {
                        throw new ChecksumGenerationException("Unable to generate checksum for data specified for file: "
                                                              + fileNameInManifest + 
                                                              " due to a IOException: " + ioe.toString());
                    }
                    catch(NoSuchAlgorithmException nsae)
                    {
                        // A missing SHA-1 implementation becomes ChecksumAlgorithmException, so
                        // callers show the same unsupported-algorithm message as for a manifest
                        // that names another algorithm.
                        throw new ChecksumAlgorithmException("Algorithm used for Checksum generation is not supported. "
                                                             + nsae.toString());
                    }
                    
                    logger.info ("validateFileChecksum: File: [" +
                            dataWhoseChecksumNeedsToBeValidated +
                            "] - Generated checksum = [" + 
                            calculatedChecksumOfDataBytes + 
                            "] checksum from manifest = [" +
                            manifestEntry.getDigest() + "]");

                    // The same exact String.equals comparison as in the File overload; a
                    // difference throws rather than returning false.
                    if(!calculatedChecksumOfDataBytes.equals(manifestEntry.getDigest()))
                    {
                        throw new ChecksumMismatchException("Checksum for data "
                                                        + " does not match with Checksum of its corresponding file " 
                                                        + "[" + fileNameInManifest + "]" 
                                                        + " specified in the manifest.");
                    }
                }
            }
        }

        
        return result;
    }
}
