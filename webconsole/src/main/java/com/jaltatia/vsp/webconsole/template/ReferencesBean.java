/*
 * Wraps the list of FileBean entries, creating an empty list when it is first read through the
 * getter. Equality and hash code depend only on that list.
 */
package com.jaltatia.vsp.webconsole.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReferencesBean implements Serializable {
	
	public List < FileBean > fileBeans;
	
	public ReferencesBean() {
	}

	public List < FileBean > getFileBeans() {
		// After this call the field is non-null, but setFileBeans(null) can make it null again.
		if (fileBeans == null) {
			fileBeans = new ArrayList < FileBean > ();
		}
		return fileBeans;
	}

	public void setFileBeans(List < FileBean > fileBeans) {
		this.fileBeans = fileBeans;
	}
	
	 @Override
	    public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((fileBeans == null) ? 0 : fileBeans.hashCode());
	        return result;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;
	        ReferencesBean other = (ReferencesBean) obj;
	        // A null list and an empty list are unequal, so calling getFileBeans on one bean can
	        // change the result.
	        if (fileBeans == null) {
	            if (other.fileBeans != null)
	                return false;
	        } else if (!fileBeans.equals(other.fileBeans))
	            return false;
	        return true;
	    }
}
