/*
 * Holds three plain strings for a dedicated NIC: a mapping, an element name and an instance ID.
 * They are set and read through matching setters and getters with no checks or conversion.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.DedicatedNIC;

public class DedicatedNICImpl implements DedicatedNIC
{
  private String mapping;
  private String elementName;
  private String instanceId;
  
  /**
   * Leaves every field null until its setter is called.
   */
  public DedicatedNICImpl()
  {
  }
  
  public void setMapping(String mapping)
  {
    this.mapping = mapping;
  }
  
  public void setElementName(String elementName)
  {
    this.elementName = elementName;
  }
  
  public void setInstanceID(String instanceId)
  {
    this.instanceId = instanceId;
  }
  
  public String getMapping()
  {
    return mapping;
  }
  
  public String getElementName()
  {
    return elementName;
  }
  
  public String getInstanceId()
  {
    return instanceId;
  }
  
  
}
