/*
 * Serves file probe and copy requests while an install or upgrade is running. The static basePath
 * must first be set through setTemplateLocation; until then every request fails with 500. The
 * relName parameter names a file under basePath. Its presence of checkExists selects a probe of
 * basePath/relName through DownloadWrapper; otherwise the file is fetched into /tmp/vspcp with a
 * DownloadWrapper named after the currently installed template. relName is canonicalised and
 * refused unless it lands inside /tmp/vspcp. Failures write the exception message to the body and
 * return 500.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class VspCpServlet
 */

public class VspCpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(VspCpServlet.class);

    /**
     * Shared by all requests; null means no install or upgrade is in progress.
     */
    private static String basePath = null;

    public VspCpServlet() {
        super();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        logger.info("doGet: " + request.toString());
        PrintWriter out = response.getWriter();

        response.setContentType("text/plain");

        try {

            if (basePath == null) {
                logger.error("install/upgrade not in progress (basePath not set)");
                throw new Exception("Install/Upgrade not in progress");
            }

            String destDir = "/tmp/vspcp";
            String relName = getRelNameFromRequest(request);
            // Example: relName "../etc/x" resolves to /etc/x, which lacks the "/tmp/vspcp/" prefix
            // and is refused; "" or "." resolve to the directory itself and are refused too.
            if (!isUnderDirectory(destDir, relName)) {
                logger.error("relName " + relName + " resolves outside " + destDir);
                throw new Exception("Invalid parameter relName");
            }
            boolean checkExists = getCheckExistsFromRequest(request);

            logger.info("basePath=" + basePath);

            if (checkExists) {
                int status = checkIfFileExists(basePath, relName);
                // Integer division accepts any 2xx code: 204 gives 2, while 404 gives 4 and is
                // passed back as the error status.
                if (status / 100 == 2) {
                    out.println("file exists");
                } else {
                    out.println("Could not read file");
                    response.sendError(status, "Error");
                }
            } else {
                copyFile(basePath, relName, destDir);
                out.println("ok, downloaded");
            }
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            logger.warn("Returning error: " + ex.getMessage());
            out.println(ex.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error");
        }
    }

    /**
     * Example: relName=a returns "a", relName=a&relName=b throws, and a missing relName throws.
     */
    private String getRelNameFromRequest(HttpServletRequest request)
            throws Exception {

        Map<String, String[]> params = request.getParameterMap();

        for (String k : params.keySet()) {
            String[] values = params.get(k);
            if (k.equals("relName")) {
                if (values.length != 1) {
                    throw new Exception("Invalid parameter " + k);
                }
                return values[0];
            }
        }

        logger.error("No file specified (relName parameter missing)");
        throw (new Exception("No file specified (relName parameter missing)"));
    }

    private static boolean isUnderDirectory(String dir, String relName)
            throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, relName).getCanonicalFile();
        // The trailing separator keeps sibling directories out: /tmp/vspcpx/f begins with
        // "/tmp/vspcp" but not with "/tmp/vspcp/".
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Only the key's presence matters, so "?checkExists=false" or an empty value still selects the
     * probe.
     */
    private boolean getCheckExistsFromRequest(HttpServletRequest request) {
        Map<String, String[]> params = request.getParameterMap();

        for (String k : params.keySet()) {
            if (k.equals("checkExists")) {
                logger.info("checking if file exists");
                return true;
            }
        }
        return false;
    }

    private int checkIfFileExists(String basePath, String relName)
            throws Exception {

        logger.info("checkIfFileExists: " + basePath + " " + relName);

        DownloadWrapper dw = new DownloadWrapper(null);

        // The status code comes from DownloadWrapper and is used as an HTTP status by doGet.
        int status = dw.doesFileExist(basePath + "/" + relName);
        logger.info("urlDownloader.doesFileExist returned " + status);
        return status;
    }

    private void copyFile(String basePath, String relName, String destDir)
            throws Exception {
        logger.info("copyFile: " + basePath + " " + relName);

        File f = new File(destDir + "/" + relName);
        // Parent of the destination file, created with mkdirs so nested relNames work; a failed
        // mkdirs is only logged and the download is still attempted.
        File dir = new File(f.getParent());

        if (!dir.exists()) {
            logger.info("Creating " + dir.getAbsolutePath());
            if (!dir.mkdirs()) {
                logger.error("Creating " + dir.getAbsolutePath() + " failed");
            }
        }

        CurrentlyInstalledTemplateBean citb = new CurrentlyInstalledTemplateBean();
        DownloadWrapper dw = new DownloadWrapper(citb.getName(), destDir);

        dw.getFile(basePath, relName, null);

    }

    /**
     * Must be called before doGet can succeed; passing null makes the servlet reject requests
     * again.
     */
    public static void setTemplateLocation(String loc) {
        logger.info("setTemplateLocation: " + loc);
        basePath = loc;
    }
}
