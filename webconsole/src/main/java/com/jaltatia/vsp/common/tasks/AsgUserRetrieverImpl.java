/*
 * Reads user names from the ASG password file, taking the text before the first colon on each
 * non-blank line, and caches them in an instance list. getListOfAsgUsers always rereads the file
 * and replaces that cache. isAsgUser uses the cache and rereads only while it is empty, so a file
 * that yields no users is read again on every check. All file access goes through getFileContents,
 * which subclasses can override.
 */
package com.jaltatia.vsp.common.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AsgUserRetrieverImpl implements AsgUserRetriever
{
    private Logger logger = LoggerHelper.getLogger(AsgUserRetrieverImpl.class);
    private static String ASG_PASSWORD_FILE = "/etc/asg/passwd.conf";
    private List<String> asgUsersList = new ArrayList<String>();

    public List<String> getListOfAsgUsers() throws IOException
    {
        List<String> listOfAsgUsers = new ArrayList<String>();
        logger.info("getListOfAsgUsers");
        String asgPasswordFileContents = getFileContents(ASG_PASSWORD_FILE);
        // each line starts with the user name followed by ':'
        String[] allAsgUsers = asgPasswordFileContents.split("\n");

        int count = 0;
        for(String user: allAsgUsers)
        {
            if(StringUtils.isNotBlank(user))
            {
                // Every non-blank line must contain a colon: without one, indexOf returns -1 and
                // substring throws. For example, "admin:x:..." becomes "admin".
                user = user.substring(0, user.indexOf(":"));
                allAsgUsers[count] = user;
                listOfAsgUsers.add(user);
            }
            count++;
        }

        asgUsersList = listOfAsgUsers;
        // The array is logged after the names were written back into it; blank lines keep their
        // original text.
        logger.info("getListOfAsgUsers: " + (asgUsersList.size() == 0 ? "[]" : ArrayUtils.toString(allAsgUsers)));
        return listOfAsgUsers;
    }

    public boolean isAsgUser(String userName) throws IOException
    {
        logger.info("isAsgUser: [" + userName + "]");
        boolean result = false;

        List<String> listOfAsgUsers = asgUsersList;
        if(asgUsersList.isEmpty())
        {
            listOfAsgUsers = this.getListOfAsgUsers();
        }

        // The match is exact and case-sensitive, with no trimming of userName.
        result = listOfAsgUsers.contains(userName);
        logger.info("isAsgUser: [" + userName + "] = " + result);
        return result;
    }

    protected String getFileContents(String filename) throws IOException
    {
        return FileUtils.readFileToString(new File(filename));
    }

}
