/*
 * Serves EULA documents from a fixed directory, chosen by the "filename" request parameter. doGet
 * strips any directory part from the parameter and reads the whole file into memory. It then picks
 * a Content-disposition download name and writes the bytes to the response. Any exception is
 * logged, and the response gets no explicit error status.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Small Servlet to download EULA file. No authentication is needed to access the Servlet


public class DownloadLicenseServlet extends HttpServlet{

    private static final long serialVersionUID = 2L;
    private static Logger logger = LoggerHelper.getLogger(DownloadLicenseServlet.class);  
    static final String  EULA_DIRECTORY = "/opt/jaltatia/vsp/eula/";
    /**
     * These fields carry the current request's name, file and stream between the steps of doGet,
     * and they belong to the servlet instance rather than to one call.
     */
    String fileName;
    File file; 
    FileInputStream fis;

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    byte[] b = null;
    try{
    	fileName = req.getParameter("filename");
    	if(fileName != null)
    		{
    			// only the plain file name is used so the path stays inside the EULA directory
    			file = new File(EULA_DIRECTORY+new File(fileName).getName());
    			fis = new FileInputStream(file);
    		}	
    		// The array is sized from the file length cast to int, so the whole file is buffered
    		// before anything is sent.
    		int len = (int) file.length();
    		b = new byte[len];

    		fis.read(b,0,len);
    		fis.close();
    		resp.setContentType("application/x-download");
    		
    		// The name match ignores case, but the header always carries the fixed spelling; for
    		// example, "jaltatiaglobaleulagerman.doc" is sent as "JaltatiaGlobalEULAGerman.doc".
    		if(fileName.equalsIgnoreCase("JaltatiaGlobalEULAJapanese.doc"))
    		{
    			resp.setHeader ("Content-disposition", "attachment; filename=JaltatiaGlobalEULAJapanese.doc");
    			resp.setHeader ("pragma", "public");
    		}
    		else if(fileName.equalsIgnoreCase("JaltatiaGlobalEULARussian.pdf"))
    		{
    			resp.setHeader ("Content-disposition", "attachment; filename=JaltatiaGlobalEULARussian.pdf");
    			resp.setHeader ("pragma", "public");
    		}
    		else if(fileName.equalsIgnoreCase("JaltatiaGlobalEULASpanish.pdf"))
    		{
    			resp.setHeader ("Content-disposition", "attachment; filename=JaltatiaGlobalEULASpanish.pdf");
    			resp.setHeader ("pragma", "public");
    		}    
    		else if(fileName.equalsIgnoreCase("JaltatiaGlobalEULAFrench.doc"))
    		{
    			resp.setHeader ("Content-disposition", "attachment; filename=JaltatiaGlobalEULAFrench.doc");
    			resp.setHeader ("pragma", "public");
    		}
    		else if(fileName.equalsIgnoreCase("JaltatiaGlobalEULAGerman.doc"))
    		{
    			resp.setHeader ("Content-disposition", "attachment; filename=JaltatiaGlobalEULAGerman.doc");
    			resp.setHeader ("pragma", "public");
    		}
    		else{
    			// Any other existing file in the directory is still served, under the download
    			// name eula.html.
    			resp.setHeader ("Content-disposition", "attachment; filename=eula.html");
    			resp.setHeader ("pragma", "public");
    		}
    		resp.getOutputStream().write(b);
    		resp.setContentLength(b.length);
    } catch (Exception e) {
        // Errors are only logged here; the client receives whatever the container sends for a
        // response this method left unwritten.
        logger.error(" - Error in downloading License file  - "+ fileName+" - "+e.getMessage()); 
    }
   }
}
