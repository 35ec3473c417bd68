package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;

import org.richfaces.model.TreeNode;
import org.richfaces.model.TreeNodeImpl;

/**
 * Overrides isLeaf() so that FileBean nodes are leaves unless they are
 * directories; all other nodes use the original implementation.
 */
public class VspTreeNodeImpl<T> extends TreeNodeImpl<T> implements TreeNode<T> {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(VspTreeNodeImpl.class);

	@SuppressWarnings("unchecked")
	@Override
	public boolean isLeaf() {
		
		// FileBean data sets leaf status from getIsDirectory alone, so a directory shows as
		// expandable even with no children. Other data uses super.isLeaf().
		if (getData() instanceof FileBean) {
			
			FileBean file = (FileBean)getData();
						
			if (file.getIsDirectory()) {
				return false;
			}
			else {
				return true;
			}
		}     
				
		return super.isLeaf(); // Uses original isLeaf implementation
		
	}
	
}
