/*
 * Collects descriptive fields for one disk and computes its capacity from the sector count and
 * sector size. The two numeric fields are kept as strings but are only accepted when they parse as
 * a long.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public class DiskHelper
{

  private String  id          = null;
  private String  name        = null;
  private String  sectors     = null;
  private String  sectorSize  = null;

  private String volGroupName;
  private String type = null;

  public DiskHelper()
  {
  }

  public void setId(String value)
  {
    id = value;
  }

  public void setName(String value)
  {
    name = value;
  }

  public void setSectors(String value)
  {
    // The Long is built only to test the text. On null, non-numeric or out-of-range input the
    // exception is swallowed and the previous value stays.
    try
    {
      @SuppressWarnings("unused")
      Long sec = new Long(value);
      sectors = value;
    } catch (Exception e)
    {
    }
  }

  public void setSectorSize(String value)
  {
    try
    {
      @SuppressWarnings("unused")
      Long sec = new Long(value);
      sectorSize = value;
    } catch (Exception e)
    {
    }
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public String getSectors()
  {
    return sectors;
  }

  public String getSectorSize()
  {
    return sectorSize;
  }

  public String getCapacity()
  {
    String response = null;
    // Multiplies sectors by sector size, so 2048 sectors of 512 bytes give "1048576". If either
    // value is still null the parse fails and null is returned.
    try
    {
      Long lsectors = new Long(sectors);
      Long size = new Long(sectorSize);
      Long capacity = lsectors * size;
      response = String.valueOf(capacity);

    } catch (Exception e)
    {
    }
    return response;

  }


  @Override
  public String toString()
  {
    return new String("name=" + name + ", id=" + id + ", sectors=" + sectors
        + ", sectorSize=" + sectorSize + ", type="
        + type);
  }

  public void setVolGroupName(String volGroupName)
  {
    this.volGroupName = volGroupName;
  }

  public String getVolGroupName()
  {
    return volGroupName;
  }


  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }
}
