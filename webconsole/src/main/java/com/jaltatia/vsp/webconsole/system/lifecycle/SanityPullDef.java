/*
 * Holds one pull sanity plugin definition for a domain as public fields, and toString prints all
 * fourteen of them on one line.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

public class SanityPullDef {
  public String  domainName;
  public String  pluginType;
  public String  name;
  public String  fileRef;
  public String  parameterString;
  public String  returnType;
  /**
   * Integer timing and count fields default to 0 when they are never set.
   */
  public int     startDelay;
  public int     responseDelay;
  public int     frequency;
  public int     recoveryCount;
  public String  recoveryAction;
  public int     faultCount;
  public String  faultAction;
  public String  virtualSystemCollectionId;


  @Override
  public String toString() {
      // Each field is appended as label = value, and a null field appears as the text null.
      StringBuffer buf = new StringBuffer();
      buf.append("domainName = " + domainName);
      buf.append(", name = " + name);
      // pluginType is printed under the label type, and name comes before it in the output.
      buf.append(", type = " + pluginType);
      buf.append(", fileRef = " + fileRef);
      buf.append(", parameterString = " + parameterString);
      buf.append(", returnType = " + returnType);
      buf.append(", startDelay = " + startDelay);
      buf.append(", responseDelay = " + responseDelay);
      buf.append(", frequency = " + frequency);
      buf.append(", recoveryCount = " + recoveryCount);
      buf.append(", recoveryAction = " + recoveryAction);
      buf.append(", faultCount = " + faultCount);
      buf.append(", faultAction = " + faultAction);
      buf.append(", virtualSystemCollectionId = " + virtualSystemCollectionId);

      return buf.toString();
  }
}
