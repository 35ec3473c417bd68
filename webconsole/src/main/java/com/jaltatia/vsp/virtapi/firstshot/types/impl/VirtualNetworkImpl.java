/*
 * Adapts one network entry of a network section binding to the VirtualNetwork interface, reading
 * and writing its name and description and inserting extra attributes through an XMLBeans cursor.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.Msg;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;

import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;

public class VirtualNetworkImpl implements VirtualNetwork, Binding
{
  private static Logger log = Logger.getLogger(VirtualNetworkImpl.class);
  
  private NetworkSectionType.Network network;

  public VirtualNetworkImpl(NetworkSectionType.Network network)
  {
    this.network = network;
  }

  @Override
  public Msg getDescription()
  {
    return null;
  }

  @Override
  public void setDescription(String value)
  {
    // A new message element replaces any previous description on each call.
    MsgType msgTtype = MsgType.Factory.newInstance();
    msgTtype.setStringValue(value);
    network.setDescription(msgTtype);
  }

  @Override
  public String getName()
  {
    return network.getName();
  }

  @Override
  public Map<String, String> getOtherAttributes()
  {
    return null;
  }

  @Override
  public void setOtherAttribute(String name, String namespace, String value)
  {
    // These info-level logs record the network XML before and after the insert.
    log.info("setOtherAttribute() entered with namespace = " + namespace + ", name = " + name + ", value = " + value);
    log.info("setOtherAttribute() network.xmlText() = " + network.xmlText());
    
    XmlCursor cursor = network.newCursor();
    // A new cursor sits on the element's start token; one step forward moves it inside the
    // element, where attributes are inserted.
    cursor.toNextToken();
    cursor.insertAttributeWithValue(name, namespace, value);
    // Disposing releases the cursor's resources once the attribute is in place.
    cursor.dispose();
    
    log.info("setOtherAttribute() after add attribute, network.xmlText() = " + network.xmlText());
  }

  @Override
  public void setName(String name)
  {
    network.setName(name);
  }

  @Override
  public Object getUnderlyingJavaBinding()
  {
    return network;
  }
}
