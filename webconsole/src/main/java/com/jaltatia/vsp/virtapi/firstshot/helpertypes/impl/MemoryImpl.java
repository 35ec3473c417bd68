/*
 * Holds a memory amount as two separate strings, size and units, which callers set and read back
 * unchanged.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;

public class MemoryImpl implements VirtualMemory
{

  /**
   * Both start null and are never parsed, so nothing ties a size to its units or checks that
   * either value is numeric or known.
   */
  String units = null;
  String size = null;

  public MemoryImpl()
  {
  }
  
  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory#setUnits(java.lang.String)
   */
  public void setUnits(String units)
  {
    this.units = units;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory#setSize(java.lang.String)
   */
  public void setSize(String size)
  {
    this.size = size;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory#getUnits()
   */
  public String getUnits()
  {
    return units;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory#getSize()
   */
  public String getSize()
  {
    return size;
  }

}
