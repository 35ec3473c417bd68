package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.io.FileWriter;

/**
 * Helper class for generating a root certificate and domu certificates
 * with openssl.
 * 
 */

public class CertHelper {

    /** 
     * Directory under root directory where the CA files are kept.
     */
    private final String caDir = "CA";

    /**
     * Directory under root directory where certs are kept.
     */
    private static final String certsDir = "/certs";

    /**
     * Directory under root directory where Certificate
     * Revocation Lists are kept.
     */
    private final String crlDir = "/crl";

    /**
     * Directory under roo directory where the new certs
     * are kept
     */
    private final String newcertsDir = "/newcerts";

    /**
     * Directory under root directory where private key
     * is kept
     */
    private final String privateDir = "/private";

    /**
     * Index database file of the CA.
     */
    private final String dbFileName = "index.txt";

    /**
     * File containing the next serial number expected
     * to be used.
     */
    private final String serialFileName = "serial";

    /**
     * name of the file containing configuration for
     * the required toolset (openssl).
     */
    private static final String configFileName = "cdomssl.cnf";

    /** 
     * The filename for the root certificate.
     */
    private static final String cdomCertName = "cdom.crt";

    /** 
     * The filename for the root key.
     */
    private static final String cdomKeyName = "cdom.key";

    /**
     * The path to the root directory.
     */
    private String rootDirectory = null;

    /**
     * The name of the configuration file.
     */
    private String configurationFile = null;

    /**
     * A modified configuration file. If CN is being changed,
     * the the CN = ... line should change, but that is the only
     * line that should change (and identical to the original).
     */
    private String modifiedConfigFile = null;    

    /**
     * Logger instance.
     */
    private transient Logger logger = null;

    

    /**
     * Create an instance of an object that can create self-signed
     * certificates 
     * @param rootDirectory the path to the directory where certificates
     *     will be kept.
     * @param configFile the fully qualified path to the
     *     configuration file.
     */
    public CertHelper(String rootDirectory, String configFile) {
        // The logger is created before the argument check so the null error can be logged.
        logger = LoggerHelper.getLogger(CertHelper.class);

        if (rootDirectory == null || configFile == null) {
            String message = "A parameter to CertHelper constructor was null";
            logger.error(message);
            throw new IllegalArgumentException("neither parameter can be null");
        }

        // A trailing separator is added so later concatenation forms paths, e.g. "/data/x" + "CA"
        // becomes "/data/x/CA"; caDir has no leading slash, unlike the other directory names.
        if (!rootDirectory.endsWith(File.separator)) {
            rootDirectory = rootDirectory + File.separator;
        }

        this.rootDirectory = rootDirectory;
        this.configurationFile = configFile;
    }

    
    /**
     * Creates the root certificate and root key.
     * @return String specifying the directory where the 
     *     files were placed, or null if the method failed.
     */
    public String createCdomRoot() {
        String response = null;

        // The directories, index and serial files must exist before openssl runs. A null
        // domainName skips the config copy, so the original configurationFile is used.
        if (!checkStructure()) {
            // error has already been reported
            return response;
        }

        if (!initCertDir(null)) {
            // error has already been reported
            return response;
        }

        // working directory is always under root
        String execDir = rootDirectory + this.caDir;
        // -keyout and -out are relative, so cdom.key and cdom.crt are written in execDir, which is
        // the path returned.
        String command = "/usr/bin/openssl req -x509 -days 10000 -newkey rsa:2048 -sha256 -text " +
            "-config " + configurationFile + " -keyout " +
            cdomKeyName + " -out " + cdomCertName + " -nodes";

        if (runCommand(command, execDir)) {
            response = execDir;
        }
        return response;        
    }

    /**
     * Creates a domu certificate request (and accompanying key).
     * @param domainName the common name (host name and domain name
     *     for which the domu certificate is being excercised.
     * @return the directory in which the domu certificate and key
     *     were created, or null if failed.
     */
    public String createDomuCert(String domainName) {
        String response = null;

        // The || short-circuits, so initCertDir is skipped if the structure check fails. Only a
        // non-null domainName makes initCertDir set the modifiedConfigFile used below.
        if (!checkStructure() || !initCertDir(domainName)) {
            // error has already been reported
            return response;
        }

        String execDir = rootDirectory + this.caDir;
        String command = "/usr/bin/openssl req -days 10000 -newkey rsa:2048 -sha256 -text " +            
            " -config " + modifiedConfigFile +
            " -keyout certs/domu.key -out certs/domu.csr -nodes";
        if (runCommand(command, execDir)) {
            response = execDir + certsDir;
        }
        return response;
    }


    /**
     * Runs no structure check and uses the modifiedConfigFile set by an earlier createDomuCert on
     * this instance. Relative file arguments resolve against rootDirectory/CA, and the signed cert
     * goes to certs/domu.crt there. Returns null on failure.
     */
    public String signDomuCert(String caCert, String caKey, 
            String domuCert, String domuKey) {
        String response = null;

        String execDir = rootDirectory + this.caDir;

        String command = "/usr/bin/openssl ca -days 10000 -verbose -config " +
            modifiedConfigFile + " -extensions usr_cert -cert " + caCert + " -keyfile " +
            caKey + " -in " + domuCert + " -out certs/domu.crt -batch";
        if (runCommand(command, execDir)) {
            response = execDir + certsDir;
        }
        return response;
    }

    /**
     * Returns the default location of the rootDirectory for
     * this certificate set.
     * @param vscid the VSC's id, which is appended with the cert
     *     subdirectory for the path.
     */
    public static String getDefaultRootDirectory (String vscid) {
        // CERTS_DIR is appended to vscid directly, with no separator added in between.
        return TemplateConfig.DATA_REPOSITORY + File.separator
            + vscid + TemplateConfig.CERTS_DIR;
    }

    /**
     * Returns the default location for the configuration file
     * used to generate the certs.
     */
    public static String getDefaultConfigFile() {
        return TemplateConfig.CONFIG_DIR + File.separator + 
            configFileName;
    }

    /**
     * Returns the location where the root cert will be located.
     */
    public static String getDefaultRootCert() {
        // certsDir already starts with "/", e.g. REPO + "/certs" + "/" + "cdom.crt".
        return TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + 
            certsDir + File.separator + cdomCertName;
    }

    /**
     * Returns the location where root key will be located.
     */
    public static String getDefaultRootKey() {
        return TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + 
            certsDir + File.separator + cdomKeyName;
    }

    /**
     * Gets the set value of the rootDirectory.
     */
    public String getRootDirectory() {
        return rootDirectory;
    }    

    /**
     * Gets the set value of the configurationFile.
     */
    public String getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Verifies that the directory structure exists.
     * @return false if fails.
     */
    protected boolean checkStructure() {

        // Parents are created before children, and each level fails if a non-directory with that
        // name exists.
        if (!mkdir(rootDirectory)) {
            return false;
        }

        // first create the parent (caDir)
        String caBase = rootDirectory + this.caDir;
        if (!mkdir(caBase)) {
            return false;
        }

        // then create its children
        if (!mkdir(caBase + certsDir)) {
            return false;
        }
        if (!mkdir(caBase + crlDir)) {
            return false;
        }
        if (!mkdir(caBase + newcertsDir)) {
            return false;
        }
        if (!mkdir(caBase + privateDir)) {
            return false;
        }
        return true;
    }

    /**
     * Initializes the cert directory before creating certs.
     * For example, also creates the dbFile and the serial 
     * number file.
     */
    protected boolean initCertDir(String domainName) {

        // create the index file
        String caBase = rootDirectory + this.caDir;
        String indexFile = caBase + File.separator + dbFileName;
        try {
            File db = new File(indexFile);
            // An existing index file is kept, so earlier records survive; it fails only if the
            // path is not a plain file.
            if (!db.exists()) {
                if (!db.createNewFile()) {
                    logger.error("could not create dbfile " + indexFile);
                    return false;
                }
            } else if (!db.isFile()) {
                logger.error(indexFile + " already exists, but is not a plain file");
                return false;
            }
        } catch (Exception e) {
            logger.error("attempting to create " + indexFile + ": ", e);
            return false;
        }

        // create the serial file
        String serialFile = caBase + File.separator + serialFileName;
        FileWriter fwriter = null;
        try {
            File sfile = new File(serialFile);
            // The serial file is written only when absent, so an existing counter is never reset;
            // a new file starts at "00".
            if (!sfile.exists()) {
                fwriter = new FileWriter(serialFile);
                fwriter.write("00\n");
                fwriter.flush();
                fwriter.close();
            }
        } catch (Exception e) {
            logger.error("attempting to write " + serialFile + ": ", e);
            try {
                if (fwriter != null) {
                    fwriter.close();
                }
            } catch (Exception x) {
                logger.error("error handling, could not close " + 
                                serialFile + ": " + x.toString());
            }
            return false;
        }

        // create the config file for the Domu, copying it to the
        // root directory so it can be edited
        if (domainName != null) {
            // Any old copy is deleted first, because sed only matches the literal "CN = VSP" and
            // cannot change a CN that an earlier call already replaced.
            String cfgFile = rootDirectory + configFileName;

            File cfg = new File(cfgFile);
            if (cfg.exists() && !cfg.delete()) {
                logger.error("Could not delete " + cfgFile + " as prep for creating a domu cert");
                return false;
            }
            try {
                FileUtil.copyFileToDir(configurationFile, rootDirectory);
                if (changeCN(cfgFile, domainName)) {
                    modifiedConfigFile = cfgFile;
                    return true;
                } else {
                    logger.error("Could not modify " + cfgFile + " as prep for creating a domu cert");
                    return false;
                }
            } catch (Exception e) {
                logger.error("attempting to copy " + configurationFile + ": ", e);
                return false;
            }   
        }

        // wherever we got to, we succeeded if we got to here
        return true;
    }

    protected boolean changeCN(String filename, String domainName) {
        boolean response = false;

        // domainName goes into the sed replacement text, so sed metacharacters are escaped. The
        // array form runs without a shell, and commandString is used only for logging.
        String replacement = escapeSedReplacement(domainName);
        String commandString = "/bin/sed -i 's/CN = VSP/CN = " + replacement + "/' " + filename;
        // Without the g flag, only the first "CN = VSP" on each line is replaced. sed exits 0 even
        // when nothing matches, so success does not prove the CN changed.
        String[] command = {"/bin/sed", "-i", "s/CN = VSP/CN = " + replacement + "/", filename};
        String message;

        CommandExecutor executor = new CommandExecutor();
        CommandExecutorOutput output = executor.execute(command);
        if (output.getExitValue() != 0) {
            message = commandString + " returned " + output.getExitValue();
            logger.error(message);
            // stderr is logged only when its trimmed length is over 1 character, unlike
            // runCommand, which logs any non-blank stderr.
            if (output.getError() != null && output.getError().trim().length() > 1) {
                message = output.getError();
                logger.error(commandString + " returned: " + message);
            }
        } else {
            // otherwise all should be well
            response = true;
            if (logger.isInfoEnabled()) {
                logger.info(commandString + " successful");
                String stdout = output.getOutput();
                if (stdout != null && stdout.trim().length() > 0) {
                    message = commandString + " output: " + output.getOutput();
                    logger.info(message);
                }
            }
        }

        return response;
    }

    /**
     * Escapes a value so that sed treats it as literal replacement text.
     */
    private static String escapeSedReplacement(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Backslash, slash, ampersand and newline are escaped, e.g. "a&b" becomes "a\&b"; an
            // unescaped & would insert the matched text instead.
            if (c == '\\' || c == '/' || c == '&' || c == '\n') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Creates the specified directory if it doesn't exist.
     * @param dirname - complete path name of the directory.
     * @return false if a problem is encountered (including the
     *     file existing and not being a directory), true if
     *     the directory exists upon return.
     */
    protected boolean mkdir(String dirname) {
        // Returns true when the directory already exists.
        boolean response = true;
        try {
            File dir = new File(dirname);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    logger.error("could not make directory " + dirname);
                    response = false;
                }
            } else if (!dir.isDirectory()) {
                logger.error(dirname + " already exists, but is not a directory");
                response = false;
            }
        } catch (Exception e) {
            logger.error("attempting to create " + dirname + ": ", e);
            response = false;
        }
        return response;
    }

    /**
     * Runs the specified command.
     * @param command        command followed by any parameters
     * @param directory        working directory
     * @return true if the command's exit value is 0, false otherwise
     *         or if either parameter is null.
     */
    protected boolean runCommand(String command, String directory) {
        // Null arguments return false without logging.
        if (command == null || directory == null) {
            return false;
        }

        boolean response = false;
        String message = null;

        CommandExecutor executor = new CommandExecutor();
        CommandExecutorOutput output =
            executor.execute(command,
                             null,
                             directory,
                             true);

        if (output.getExitValue() != 0) {
            message = command + " returned " + output.getExitValue();
            logger.error(message);
            if (output.getError() != null && output.getError().trim().length() > 0) {
                message = output.getError();
                logger.error(command + " returned: " + message);
            }
        } else {
            // otherwise all should be well
            response = true;
            if (logger.isInfoEnabled()) {
                logger.info(command + " successful");
                String stdout = output.getOutput();
                if (stdout != null && stdout.trim().length() > 0) {
                    message = command + " output: " + output.getOutput();
                    logger.info(message);
                }
            }
        }

        return response;
    }

}
