/*
 * Runs domain lookups and listing against a libvirt Connect that is opened on first use and then
 * reused by each later call. The URI comes from the "libvirtd" property. Every LibvirtException is
 * rethrown unchecked, with the original as its cause.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import java.util.Properties;

import org.libvirt.Connect;
import org.libvirt.Domain;
import org.libvirt.LibvirtException;

public class LibvirtConnectionImpl implements LibvirtConnection {

  private Properties properties;
  /**
   * Null until the first lookup or listing call opens it; after that, the same connection serves
   * every call.
   */
  private Connect conn;
  /**
   * Default URI used when the properties have no libvirtd entry.
   */
  private static final String LIBVIRT_DRIVER = "xen:///";

  public LibvirtConnectionImpl( Properties properties ) {
      
      this.properties = properties;
      
  }
  
  private Connect getConnection() {
      
      try {
          // Falls back to the Xen driver when no libvirtd URI is configured
          Connect connection = new Connect( properties.getProperty("libvirtd",LIBVIRT_DRIVER ) );
          if (connection == null )
          {
              throw new RuntimeException("Connection is null");
          }
          return connection;
      }
      catch (LibvirtException e)
      {
          // Turns the checked failure into a RuntimeException, so callers of this class see no
          // checked exception.
          throw new RuntimeException( "caught LibvirtException", e );
      }
      
  }

    /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtConnection#domainLookupByID(int)
   */
  public Domain domainLookupByID(int domainId)
  {
      // Opens the connection lazily, so building this object does no libvirt work and a bad URI
      // surfaces on the first call.
      if( conn == null){
          conn = getConnection();
      }
      try
      {
          return conn.domainLookupByID( domainId );
      }
      catch (LibvirtException e)
      {
          throw new RuntimeException( "caught LibvirtException", e );
      }
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtConnection#domainLookupByName(java.lang.String)
   */
  public Domain domainLookupByName(String name)
  {
      if( conn == null){
          conn = getConnection();
      }
      try
      {
          return conn.domainLookupByName( name );
      }
      catch (LibvirtException e)
      {
          throw new RuntimeException( "caught LibvirtException", e );
      }
  }

  /* (non-Javadoc)
 * @see com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtConnection#listDomains()
 */
public int[] listDomains()
  {
      if( conn == null){
          conn = getConnection();
      }
      try
      {
          return conn.listDomains();
      }
      catch (LibvirtException e)
      {
          throw new RuntimeException( "caught LibvirtException ", e );
      }
  }
}
