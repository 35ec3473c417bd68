/*
 * Reads the server type from a properties file on the dom0 host over ssh and turns it into a
 * ServerParameters object. getSystemParameters calls getServerType, which runs one grep-and-perl
 * pipeline through a newly created Dom0CommandExecutor. A result of S8300D yields parameters with
 * that type and a public NIC that cannot be changed; any other result yields default parameters.
 */
package com.jaltatia.vsp.webconsole.util.hardware;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ServerParameters;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.StrUtil;

public class ServerParametersManager {

    private static String SYSTEM_PARAMETERS_CONFIG = "/opt/jaltatia/vsp/SystemProperties";
    /**
     * Greps the ServerType line and has perl strip the key and the quotes, so a line
     * ServerType="S8300D" prints S8300D.
     */
    private static String GET_SYSTEM_PARAMETERS_CONFIG = "grep \"ServerType\" " + SYSTEM_PARAMETERS_CONFIG + " | perl -p -e \"s/ServerType=[\\\"]*(.*)[\\\"]/\\\\1/g\"";
    private static Logger logger = LoggerHelper.getLogger(ServerParametersManager.class);

    private String getServerType() {

        logger.info("calling dom0 command: '" + GET_SYSTEM_PARAMETERS_CONFIG + "' to get server type...");
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand(GET_SYSTEM_PARAMETERS_CONFIG);
        // A missing result or a nonzero exit both end in a null return, which getSystemParameters
        // turns into default parameters.
        if (output == null || output.getExitValue() != 0) {
            logger.info("the command failed. return default server type");
        }
        else {
            if (output.getOutput() == null) {
                return null;
            }
            // Trimming removes the newline that grep leaves after the value.
            return output.getOutput().trim();
        }
        return null;
    }


    public ServerParameters getSystemParameters() {

        String serverType = getServerType();
        logger.info("Returned serverType:'" + serverType + "'");
        // Only this exact type changes anything; every other value falls through to a default
        // ServerParameters object.
        if (StrUtil.theSame(serverType, "S8300D")) {
            ServerParameters serverParameters = new ServerParameters();
            serverParameters.setServerType("S8300D");
            serverParameters.setAvpublicNicChangeable(false);
            return serverParameters;
        }
        return new ServerParameters();
    }
}
