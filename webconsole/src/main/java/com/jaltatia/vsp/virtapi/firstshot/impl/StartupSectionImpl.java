/*
 * Wraps an OVF StartupSectionType bean and keeps two views of its items: a Java list of
 * StartupItem wrappers and the bean's own Item array. Adding appends to both, and removing deletes
 * the first match by id from each separately. The list starts empty even if the bean already holds
 * items, so getStartupItemArray reports only items added through this object.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;
import com.jaltatia.vsp.virtapi.firstshot.types.StartupItem;

import java.util.ArrayList;

import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;

public class StartupSectionImpl implements StartupSection, Binding {

	private StartupSectionType startupSectionType;
	private ArrayList<StartupItem> startupItemList;
	
	public StartupSectionImpl(StartupSectionType startupSectionType) {
		this.startupSectionType = startupSectionType;
		
		// A missing Info gets an empty string; an existing Info is kept.
		if (this.startupSectionType.getInfo() == null) {
			MsgType msgType = MsgType.Factory.newInstance();
			msgType.setStringValue("");
			
			this.startupSectionType.setInfo(msgType);
		}
		startupItemList = new ArrayList<StartupItem>();
	}
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.StartupSection#addStartupItem(com.jaltatia.vsp.virtapi.firstshot.types.StartupItem)
	 */
	@Override
	public void addStartupItem(StartupItem startupItem) {
		
		startupItemList.add(startupItem);
		
		//Creates a new Item array each time a StartUpItem is added 
		//Starts by first creating an array of Startup Items from the previous array of Startup Items
		StartupSectionType.Item[] toItemArray = new StartupSectionType.Item[startupItemList.size()];
		StartupSectionType.Item[] fromItemArray = startupSectionType.getItemArray();
		
		// The new array is sized from the list, which assumes the bean holds exactly the items
		// added here before; existing items are copied in order and the new one goes last.
		for (int i = 0; i < fromItemArray.length; i++)
			toItemArray[i] = fromItemArray[i];
		
		// The item must implement Binding with a StartupSectionType.Item underneath, or the cast
		// throws ClassCastException.
		toItemArray[toItemArray.length - 1] = (StartupSectionType.Item) ((Binding)startupItem).getUnderlyingJavaBinding();
		startupSectionType.setItemArray(toItemArray);
	}
	
	public StartupItem[] getStartupItemArray() {
		
		StartupItem[] startupItemArray = new StartupItem[startupItemList.size()];
		return startupItemList.toArray(startupItemArray);
	}
	
	public void removeStartupItem(String id) {
		
		StartupItem startUpItemToRemove = null;
		
		// With items a, b, c, removing "b" drops b from the list and removes bean index 1; an
		// unknown id changes neither.
		for (StartupItem startupItem : startupItemList) {
			
			if (startupItem.getId().equals(id)) { 
				startUpItemToRemove = startupItem;
				break;
			}
		}
		
		if (startUpItemToRemove != null) {
			startupItemList.remove(startUpItemToRemove);
		}
		
		int index = -1;
		StartupSectionType.Item[] itemArray = startupSectionType.getItemArray();
		
		for (int i = 0; i < itemArray.length; i++) {
			
			if (itemArray[i].getId().equals(id)) { 
				index = i;
				break;
			}
		}
		
		if (index >= 0) {
			startupSectionType.removeItem(index);
		}
		
	}
	
	@Override
	public Object getUnderlyingJavaBinding() {
		return startupSectionType;
	}

	/**
	 * The constructor ensures an Info element exists, and setInfo replaces it rather than removing
	 * it.
	 */
	public String getInfo() {
		return startupSectionType.getInfo().getStringValue();
	}

	public void setInfo(String info) {
		MsgType msgType = MsgType.Factory.newInstance();
		msgType.setStringValue(info);
		startupSectionType.setInfo(msgType);
		
	}
}
