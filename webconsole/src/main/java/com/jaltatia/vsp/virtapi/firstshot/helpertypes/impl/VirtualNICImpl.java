package com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;

/**
 * Holds a virtual NIC's index, property reference, connection, MAC address, namespace and transmit
 * queue length as strings, stored exactly as given. Each stays null until set.
 */
public class VirtualNICImpl implements VirtualNIC
{

  String index = null;
  String propref = null;
  String connection = null;
  String macAddress = null;
  String namespace = null;
  String txqlen = null;

  public VirtualNICImpl()
  {
  }

  public void setIndex(String index)
  {
    this.index = index;
  }

  public void setPropref(String propref)
  {
    this.propref = propref;
  }

  public void setConnection(String connection)
  {
    this.connection = connection;
  }

  public void setMACAddress(String macAddress)
  {
    this.macAddress = macAddress;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  public void setTxqlen(String txqlen)
  {
    this.txqlen = txqlen;
  }

  public String getIndex()
  {
    return index;
  }

  public String getPropref()
  {
    return propref;
  }

  public String getConnection()
  {
    return connection;
  }

  public String getMACAddress()
  {
    return macAddress;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getTxqlen()
  {
    return txqlen;
  }

}
