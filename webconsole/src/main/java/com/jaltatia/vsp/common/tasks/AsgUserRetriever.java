/*
 * Declares two lookups of ASG user names, both of which may fail with IOException.
 */
package com.jaltatia.vsp.common.tasks;

import java.io.IOException;
import java.util.List;

public interface AsgUserRetriever
{
    public List<String> getListOfAsgUsers() throws IOException;
    public boolean isAsgUser(String userName) throws IOException;
}
