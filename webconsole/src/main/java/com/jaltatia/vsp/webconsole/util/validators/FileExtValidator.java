/*
 * Faces validator that rejects a file-extension input unless FileExtParser returns at least one
 * entry and no entry is blank. Both failures raise the same error message, whose detail and
 * summary texts come from the resource bundle in the current view's locale through getMsg.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.patch.FileExtParser;

import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class FileExtValidator implements Validator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value)
			throws ValidatorException {
		String fileExts = (String) value;
		String[] fileExtArray = FileExtParser.parse(fileExts);
		if (fileExtArray.length==0) {
			FacesMessage s= new FacesMessage();
			s.setDetail(getMsg("patch_exts_invalid_detail"));
			s.setSummary(getMsg("patch_exts_invalid_summary"));
			s.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(s);
		}
		for (String item : fileExtArray) {
			// Catches entries that are empty or only whitespace, which the array-length check
			// above lets through.
			if (item.trim().length()==0) {
				FacesMessage s= new FacesMessage();
				s.setDetail(getMsg("patch_exts_invalid_detail"));
				s.setSummary(getMsg("patch_exts_invalid_summary"));
				s.setSeverity(FacesMessage.SEVERITY_ERROR);
				throw new ValidatorException(s);
			}
		}
	}

	public String getMsg(String key){
		// Needs a current Faces request with a view root to find the locale.
		Locale locale =  FacesContext.getCurrentInstance().getViewRoot().getLocale();	
		return ResourceBundleHelper.getInstance().getResourceValue(key, "",
				locale);
	}

}
