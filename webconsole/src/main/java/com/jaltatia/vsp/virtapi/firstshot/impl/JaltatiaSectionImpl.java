/*
 * Wraps one JaltatiaSectionType XML bean and exposes its info text, upgrade data, prompt-for-EPW
 * setting, boot loader, and lists of GUI extensions, hooks and disk descriptions. Getters build a
 * fresh list on each call by wrapping every array element in a matching Impl class. Setters cast
 * each list element to Binding and store its underlying XML object, replacing the whole array.
 * Construction already edits the bean, so wrapping it is not read-only.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.ovf.envelope.extns.AvBootType;
import com.jaltatia.ovf.envelope.extns.AvVirtualDiskDescType;
import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.ovf.envelope.extns.CodeHookType;
import com.jaltatia.ovf.envelope.extns.GUIExtensionType;
import com.jaltatia.ovf.envelope.extns.PreviousVersionType;
import com.jaltatia.ovf.envelope.extns.SanityHookType;
import com.jaltatia.ovf.envelope.extns.UpgradeType;
import com.jaltatia.ovf.envelope.extns.WebHookType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.types.AvBoot;
import com.jaltatia.vsp.virtapi.firstshot.types.AvBootImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.AvVirtualDiskDesc;
import com.jaltatia.vsp.virtapi.firstshot.types.CodeHook;
import com.jaltatia.vsp.virtapi.firstshot.types.GUIExtension;
import com.jaltatia.vsp.virtapi.firstshot.types.PreviousVersion;
import com.jaltatia.vsp.virtapi.firstshot.types.SanityHook;
import com.jaltatia.vsp.virtapi.firstshot.types.Upgrade;
import com.jaltatia.vsp.virtapi.firstshot.types.WebHook;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.AvVirtualDiskDescImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.CodeHookImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.GUIExtensionImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.SanityHookImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.WebHookImpl;

import java.util.ArrayList;
import java.util.List;

import org.dmtf.schemas.ovf.envelope.x1.MsgType;

/**
 * This is a glue-layer class between the underlying Java-Beans implementation of the {@link JaltatiaSectionType} and the com.virtapi.ovf bindings class abstractions.
 */
public class JaltatiaSectionImpl implements JaltatiaSection, Binding
{
    /**
     * The only state; this object keeps no copies, so all reads and writes go through this bean.
     */
    private JaltatiaSectionType jaltatiaSectionType;

    public JaltatiaSectionImpl(JaltatiaSectionType jaltatiaSectionType)
    {
        this.jaltatiaSectionType = jaltatiaSectionType;
        // Info counts as missing when the element is absent, its text is null, or the text is
        // empty. For example, an Info of "" becomes "Jaltatia Section", while a non-empty Info is
        // left alone.
        if (jaltatiaSectionType.getInfo() == null || 
        		jaltatiaSectionType.getInfo().getStringValue() == null ||
        		jaltatiaSectionType.getInfo().getStringValue().length() == 0) {
        	MsgType msgType = MsgType.Factory.newInstance();
            msgType.setStringValue("Jaltatia Section");
            this.jaltatiaSectionType.setInfo(msgType);
        }
        // Runs on every construction, so wrapping any section overwrites whatever version it
        // carried with 1.1.
        this.jaltatiaSectionType.setVersion("1.1");
    }

    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#getUpgradeType()
	 */
    public UpgradeType getUpgradeType()
    {

        // Hands back the raw XML type, which is null when the section has no upgrade element.
        return this.jaltatiaSectionType.getUpgrade();
    }

    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#setUpgrade(com.jaltatia.vsp.virtapi.firstshot.types.Upgrade)
	 */
    public void setUpgrade(Upgrade upgrade)
    {
        //Sets the upgrade type.
        UpgradeType ut = UpgradeType.Factory.newInstance();
        // The upgrade element is built fresh and set only at the end, so any upgrade the section
        // already had is replaced, not merged.
        MsgType upgradeInfo = ut.addNewInfo();
        upgradeInfo.setStringValue(upgrade.getInfo());
        
        //The add previous versions section.
        List<PreviousVersion> pvs = upgrade.getPreviousVersions();
        String temp;
        // Each previous version becomes one new child. A product name exactly equal to "" is
        // skipped, while the product version is always copied.
        for (PreviousVersion pv : pvs)
        {
            //Load the previous version type object.
            PreviousVersionType pvt = ut.addNewPreviousVersion();
            //Check if the product name is populated.
            if (!"".equals(temp=pv.getProductName()))
                pvt.setProductName(temp);
            pvt.setProductVersion(pv.getProductVersion());
        }
        // The new element is attached only after the loop, so if a getter throws, the section
        // keeps its earlier upgrade.
        this.jaltatiaSectionType.setUpgrade(ut);
    }
    
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#getExtensionsList()
	 */
    public List<GUIExtension> getExtensionsList() {
        
        //To get the list of extensions in the Jaltatia section.
        GUIExtensionType[] ga = this.jaltatiaSectionType.getGUIExtensionArray();
        // A new list is built on each call, so adding or removing items in it does not change the
        // section; setExtensionsList stores a changed list.
        ArrayList<GUIExtension> gl = new ArrayList<GUIExtension>();
        
        //Sets the values in the type to the guiExtension form.
        for (GUIExtensionType g : ga)
        {
            GUIExtension ex = new GUIExtensionImpl(g); 
            gl.add(ex); 
        }
        return gl;
    }
    
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#setExtensionsList(java.util.List)
	 */
    public void setExtensionsList(List<GUIExtension> list) {
        //The number of GUI extensions.
        GUIExtensionType[] ga = new GUIExtensionType[list.size()];
        
        // Each element must implement Binding and wrap a GUIExtensionType, or the cast throws
        // ClassCastException; a null element throws NullPointerException.
        for (int i =0; i<list.size(); i++)
        {
            Binding b = (Binding) list.get(i);
            ga[i]= (GUIExtensionType) b.getUnderlyingJavaBinding();
        }
        // The whole array is replaced, so an empty list removes every GUI extension.
        this.jaltatiaSectionType.setGUIExtensionArray(ga);
        
    }
    
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#getWebHookList()
	 */
    public List<WebHook> getWebHookList()
    {
        // Builds a fresh list with one WebHookImpl per stored web hook, in array order.
        WebHookType[] hookType = this.jaltatiaSectionType.getWebHookArray();
        ArrayList<WebHook> hooks = new ArrayList<WebHook>();
        
        for (WebHookType h: hookType)
        {
            WebHook hook = new WebHookImpl(h);
            hooks.add(hook);
        }
        
        return hooks;
    }
    
    public List<CodeHook> getCodeHookList()
    {
        // Builds a fresh list with one CodeHookImpl per stored code hook, in array order.
        CodeHookType[] hookType = this.jaltatiaSectionType.getCodeHookArray();
        ArrayList<CodeHook> hooks = new ArrayList<CodeHook>();
        
        for (CodeHookType h: hookType)
        {
            CodeHook hook = new CodeHookImpl(h);
            hooks.add(hook);
        }
        
        return hooks;
    }
    
    
    
    public List<SanityHook> getSanityHookList()
    {
        SanityHookType[] hookType = this.jaltatiaSectionType.getSanityHookArray();
        ArrayList<SanityHook> hooks = new ArrayList<SanityHook>();
        
        for (SanityHookType h: hookType)
        {
            SanityHook hook = new SanityHookImpl(h);
            hooks.add(hook);
        }
        
        return hooks;
    }
    
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#setWebHookList(java.util.List)
	 */
    public void setWebHookList(List<WebHook> list)
    {
        //Gets the underlying type value.
        WebHookType[] s = new WebHookType[list.size()];
        
        // Elements must be Binding objects over WebHookType, and the array set below replaces all
        // existing web hooks.
        for (int i =0; i<list.size(); i++)
        {
            Binding b = (Binding) list.get(i);
            s[i]= (WebHookType) b.getUnderlyingJavaBinding();
        }
        
        jaltatiaSectionType.setWebHookArray(s);
    }
 
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.binding.Binding#getUnderlyingJavaBinding()
	 */
    public Object getUnderlyingJavaBinding() {
        // Returns the live bean, not a copy, so callers that edit it change this section too.
        return this.jaltatiaSectionType;
    }
    
    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#getInfo()
	 */
    public String getInfo()
    {
    	 // Relies on the Info element that the constructor makes sure exists.
    	 return jaltatiaSectionType.getInfo().getStringValue();
    }

    /* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection#setInfo(java.lang.String)
	 */
    public void setInfo(String info)
    {
        // A new MsgType replaces the old Info element. Unlike the constructor, no default is
        // applied, so an empty string is stored as given.
        MsgType msgType = MsgType.Factory.newInstance();
        msgType.setStringValue(info);
        jaltatiaSectionType.setInfo(msgType);
    }
    
    public void setCodeHookList(List<CodeHook> hooks)
    {
        // Each hook must be a Binding over a CodeHookType; the array replaces every stored code
        // hook, and an empty list clears them.
        CodeHookType[] s = new CodeHookType[hooks.size()];
        
        for (int i =0; i<hooks.size(); i++)
        {
            Binding b = (Binding) hooks.get(i);
            s[i]= (CodeHookType) b.getUnderlyingJavaBinding();
        }
        
        jaltatiaSectionType.setCodeHookArray(s);
    }
    
    /**
     * @return the XML bean object of PromptForEpw. This will never return a null
     * 
     */
    public JaltatiaSectionType.PromptForEpw getPromptForEPW() {
    	JaltatiaSectionType.PromptForEpw ret = jaltatiaSectionType.getPromptForEpw();
    	// When the section has no PromptForEpw, a new standalone instance is returned but not
    	// attached, so edits to it are not saved; addOrModifyPromptForEPW stores a value.
    	if (ret == null) {
    		ret = JaltatiaSectionType.PromptForEpw.Factory.newInstance();
    	}
		return ret;
    	
    }
    
    public void setSanityHookList(List<SanityHook> hooks)
    {
        // Same contract as setCodeHookList, for SanityHookType elements.
        SanityHookType[] s = new SanityHookType[hooks.size()];
        
        for (int i =0; i<hooks.size(); i++)
        {
            Binding b = (Binding) hooks.get(i);
            s[i]= (SanityHookType) b.getUnderlyingJavaBinding();
        }
        
        jaltatiaSectionType.setSanityHookArray(s);
    }
    
    public List<AvVirtualDiskDesc> getAvVirtualDiskDescList() {

        // Reads the bean's AvDisk array and wraps each entry in an AvVirtualDiskDescImpl, in array
        // order.
        AvVirtualDiskDescType[] ga = this.jaltatiaSectionType.getAvDiskArray();
        ArrayList<AvVirtualDiskDesc> gl = new ArrayList<AvVirtualDiskDesc>();

        for (AvVirtualDiskDescType g : ga) {
            AvVirtualDiskDesc ex = new AvVirtualDiskDescImpl(g);
            gl.add(ex);
        }
        return gl;
    }

    public void setAvVirtualDiskDescList(List<AvVirtualDiskDesc> list) {
        // Each element must be a Binding over an AvVirtualDiskDescType, and the whole AvDisk array
        // is replaced.
        AvVirtualDiskDescType[] ga = new AvVirtualDiskDescType[list.size()];

        for (int i =0; i<list.size(); i++) {
            Binding b = (Binding) list.get(i);
            ga[i]= (AvVirtualDiskDescType) b.getUnderlyingJavaBinding();
        }
        this.jaltatiaSectionType.setAvDiskArray(ga);

    }

    
    
    
    /**
     * @param yesPrompt if <code>true</code>, the EPW is prompted for on upgrade. If <code>false</code>, the EPW will not be prompted.
     * @param epwType the EPW value to be set.
     */
    public void addOrModifyPromptForEPW(Boolean yesPrompt, String epwType) {
    	JaltatiaSectionType.PromptForEpw promptForEPW;
    	// Reusing an existing element means repeated calls update one PromptForEpw instead of
    	// adding more.
    	if (jaltatiaSectionType.isSetPromptForEpw()) {
    		promptForEPW = jaltatiaSectionType.getPromptForEpw();

    	} else {
    		promptForEPW = jaltatiaSectionType.addNewPromptForEpw();
    	}
    	// yesPrompt is unboxed, so passing null throws NullPointerException before the text is
    	// set.
    	promptForEPW.setPromptForEpwOnUpgrade(yesPrompt.booleanValue());
    	promptForEPW.setStringValue(epwType);
    }


    public void setAvBootloader(AvBoot avBootloader) {
      // The argument must be a Binding over an AvBootType; its underlying bean becomes the
      // section's boot loader, replacing any earlier one.
      AvBootType abt =   (AvBootType) ((Binding) avBootloader).getUnderlyingJavaBinding();
      this.jaltatiaSectionType.setAvBootloader(abt);
    }

    public AvBoot getAvBootloader() {
      AvBootType abt = this.jaltatiaSectionType.getAvBootloader();
      // A wrapper is returned even when the section has no boot loader, in which case it wraps
      // null.
      return new AvBootImpl(abt);
    }
}
