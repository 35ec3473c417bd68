/*
 * Adapts a VirtualSystemCollectionType binding to the VirtualSystemCollection interface, keeping a
 * Java list of VirtualSystem wrappers alongside the binding's content array. One constructor
 * builds a new collection document from existing wrappers, the other wraps a parsed binding and
 * creates a VirtualSystemImpl2 for each content entry. setVirtualSystems updates both the list and
 * the content array, while the section methods work on the binding alone and build fresh wrappers
 * on each read. Both constructors leave the collection with an info message, which getInfo relies
 * on.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.impl.JaltatiaSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.DiskSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.NetworkSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.ProductSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.StartupSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystemCollection;

import java.util.ArrayList;
import java.util.List;

import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.EntityType;
import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.SectionType;
import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemCollectionDocument;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemCollectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;

public class VirtualSystemCollectionImpl2 implements VirtualSystemCollection, Binding
{
    private VirtualSystemCollectionDocument colldoc = null;  // xml bean java binding to virtual system collection xml 
    private VirtualSystemCollectionType vscoll = null;  // xml bean java binding to virtual system collection xml
    
    /**
     * In the first constructor and in setVirtualSystems this is the caller's own list, stored
     * without copying.
     */
    private List<VirtualSystem> virtualSystemList;  // list of virtual systems 
    
    /**
     * VirtualSystemCollectionImpl2
     * @param virtualSystemList List<VirtualSystem> 
     * @param applianceName id of the collection
     */
    public VirtualSystemCollectionImpl2(List<VirtualSystem> virtualSystemList, String applianceName)
    {
        this.virtualSystemList = virtualSystemList;
        
        // Only this constructor sets colldoc; otherwise toXml prints the collection binding
        // itself.
        colldoc = VirtualSystemCollectionDocument.Factory.newInstance();
        vscoll = colldoc.addNewVirtualSystemCollection();
        vscoll.setId(applianceName);
        
        ArrayList<EntityType> virtualSystemTypeList = new ArrayList<EntityType>();
        // Each VirtualSystem must implement Binding over a VirtualSystemType, otherwise the cast
        // throws ClassCastException.
        for(VirtualSystem vs:virtualSystemList)
        {
            VirtualSystemType vsType = (VirtualSystemType)((Binding)vs).getUnderlyingJavaBinding();
            // A virtual system without info text gets an empty message, and this change is made on
            // the caller's binding itself.
            if ((vsType.getInfo() == null) || (vsType.getInfo().getStringValue() == null))
            {
                MsgType msgType = MsgType.Factory.newInstance();
                msgType.setStringValue("");
                vsType.setInfo(msgType);
            }
            virtualSystemTypeList.add(vsType);        
        }
        // The target array is sized to the list so toArray fills it; the cast in the loop above
        // keeps every element a VirtualSystemType.
        vscoll.setContentArray(virtualSystemTypeList.toArray(new VirtualSystemType[virtualSystemList.size()]));
        
        // The collection's info is always reset to an empty message here.
        MsgType msgType = MsgType.Factory.newInstance();
        msgType.setStringValue("");
        vscoll.setInfo(msgType);
    }

    public VirtualSystemCollectionImpl2(VirtualSystemCollectionType vscoll)
    {
        virtualSystemList = new ArrayList<VirtualSystem>();
        this.vscoll=vscoll;
        EntityType[] elist = vscoll.getContentArray();
        // Every content entry is cast to VirtualSystemType, so any other entity type in the
        // content throws ClassCastException.
        for ( EntityType et : elist )
        {
            virtualSystemList.add(new VirtualSystemImpl2((VirtualSystemType)et));
        }
        // An empty message is stored here only if the binding has no info yet.
        if ((this.vscoll.getInfo() == null) || (this.vscoll.getInfo().getStringValue() == null))
        {
            MsgType msgType = MsgType.Factory.newInstance();
            msgType.setStringValue("");
            this.vscoll.setInfo(msgType);
        }
    }

   
    @Override
    public List<VirtualSystem> getVirtualSystems()
    {
        // The list is created lazily when none is held; the live list is returned, so a caller's
        // changes alter it without touching the binding's content array.
        if ( virtualSystemList == null)
        {
            virtualSystemList = new ArrayList<VirtualSystem>();
        }
        return virtualSystemList;
    }

    public void toXml() 
    {
        // colldoc is null after the binding constructor, so the collection element itself is
        // printed in that case; output goes to standard out.
        String xmlStr = (colldoc != null) ? colldoc.xmlText() : vscoll.xmlText();
        System.out.println("colldoc xml = " + xmlStr);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return vscoll;
    }

    @Override
    public String getId()
    {
        return null;
    }

    @Override
    public String getInfo()
    {
        // Relies on the info element the constructors set; it is not null-checked here.
        return vscoll.getInfo().getStringValue();
    }

    /**
     * Only jaltatia, disk, network, product and startup sections are wrapped; any other section is
     * skipped.
     */
    @Override
    public Section[] getSectionArray()
    {
        // New wrappers are created on every call, so the result is a snapshot of the binding's
        // sections at that moment.
        SectionType[] lis = vscoll.getSectionArray();
        ArrayList<Section> ret = new ArrayList<Section>();
        Section[] retlis = new Section[0];
        for ( SectionType sec : lis )
        {
            if (sec instanceof JaltatiaSectionType)
            {
                ret.add(new JaltatiaSectionImpl((JaltatiaSectionType)sec));
            }
            if (sec instanceof DiskSectionType)
            {
                ret.add(new DiskSectionImpl((DiskSectionType)sec));
            }
            if (sec instanceof NetworkSectionType)
            {
                ret.add(new NetworkSectionImpl((NetworkSectionType)sec));
            }
            if (sec instanceof ProductSectionType)
            {
                ret.add(new ProductSectionImpl((ProductSectionType)sec));
            }
            if (sec instanceof StartupSectionType)
            {
                ret.add(new StartupSectionImpl((StartupSectionType)sec));
            }
           
        }   
        // The returned array holds only the recognised sections. For example, three sections with
        // two recognised give an array of length 2.
        return ret.toArray(retlis);
    }
    
    @Override
    public void addStartupSection(StartupSection startupSection)
    {
        StartupSectionType startupSectionType = (StartupSectionType)((Binding)startupSection).getUnderlyingJavaBinding();
        // addNewSection appends an empty section, then the last slot is filled from the given
        // binding; with two sections already present, the new one lands at index 2.
        vscoll.addNewSection();
        vscoll.setSectionArray(vscoll.getSectionArray().length-1,startupSectionType);        
    }

    public void addProductSection(ProductSection productSection)
    {
        ProductSectionType pSectionType = (ProductSectionType)((Binding)productSection).getUnderlyingJavaBinding();
        vscoll.addNewSection();
        // Same append-then-fill steps as addStartupSection, so the product section always goes
        // last.
        vscoll.setSectionArray(vscoll.getSectionArray().length-1,pSectionType);
    }
    /**
     * get the first product section
     */
    public ProductSection getProductSection()
    {
        // Stays null when no product section exists; otherwise the first one in section order is
        // wrapped.
        ProductSection response=null;
        SectionType[] typeArray=vscoll.getSectionArray();
        if ( typeArray!=null )
        {
          final int len = typeArray.length;
          for ( int i=0;i<len; i++ )
          {
            if ( typeArray[i] instanceof ProductSectionType )
            {
              response=new ProductSectionImpl((ProductSectionType)typeArray[i]);
              break;
            }
          }        
        }
        return response;
    }

    @Override
    public void setVirtualSystems(List<VirtualSystem> vsList)
    {
        // The list reference is replaced before the array is built, and the array keeps the list's
        // order.
        this.virtualSystemList=vsList;
        VirtualSystemType[] virtualSystemTypeArray = new VirtualSystemType[vsList.size()];
        for ( int i = 0; i < vsList.size(); i++ )
        {
            VirtualSystem vs = vsList.get(i);
            virtualSystemTypeArray[i] = (VirtualSystemType) ((Binding)vs).getUnderlyingJavaBinding();
        }
        vscoll.setContentArray(virtualSystemTypeArray);
    }
    
    @Override
    public void setInfo(String info)
    {
        // A new message replaces any previous info on each call.
        MsgType msgType = MsgType.Factory.newInstance();
        msgType.setStringValue(info);
        vscoll.setInfo(msgType);
    }
}
