/*
 * Adapts an UpgradeType binding to the Upgrade interface, appending previous-version entries to
 * the binding and managing a single info message on it.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.PreviousVersionType;
import com.jaltatia.ovf.envelope.extns.UpgradeType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.PreviousVersion;
import com.jaltatia.vsp.virtapi.firstshot.types.PreviousVersionImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.Upgrade;

import java.util.ArrayList;

import org.dmtf.schemas.ovf.envelope.x1.MsgType;

public class UpgradeImpl implements Upgrade, Binding
{
    private UpgradeType upgradeType;

    public UpgradeImpl(UpgradeType newInstance)
    {
        this.upgradeType = newInstance;
    }

    @Override
    public void addNewPreviousVersion(String productName, String productVersion)
    {
        // Each call appends a new entry, even when the same product name and version were added
        // before.
        PreviousVersionType prev = upgradeType.addNewPreviousVersion();
        prev.setProductName(productName);
        prev.setProductVersion(productVersion);
    }

    public void setInfo(String info)
    {
        MsgType msg = upgradeType.getInfo();
        // Reuses an existing info element so repeated calls update one message instead of adding
        // more.
        if (msg == null)
        {
            msg = upgradeType.addNewInfo();
        }
        msg.setStringValue(info);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return upgradeType;
    }

    @Override
    public String getInfo()
    {
        MsgType msg = upgradeType.getInfo();
        if (msg != null)
        {
            return msg.getStringValue();
        }
        // An absent info element reads as an empty string rather than null.
        return "";
    }

    @Override
    public ArrayList<PreviousVersion> getPreviousVersions()
    {
        // A fresh list of new wrappers is built per call, so adding or removing list entries does
        // not change the binding.
        ArrayList<PreviousVersion> list = new ArrayList<PreviousVersion>();
        for(PreviousVersionType pvt:upgradeType.getPreviousVersionArray())
        {
            list.add(new PreviousVersionImpl(pvt));
        }
        return list;
    }

}
