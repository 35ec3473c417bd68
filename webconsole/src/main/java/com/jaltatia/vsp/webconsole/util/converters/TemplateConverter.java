/*
 * Maps FileBean choices to and from JSF option text by hash code: each bean is rendered as its
 * hashCode, and submitted text is resolved by scanning the list given to the constructor for a
 * bean with that hash.
 */
package com.jaltatia.vsp.webconsole.util.converters;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.Serializable;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class TemplateConverter implements Converter, Serializable
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger( TemplateConverter.class );

    private List<FileBean> values;
    
    public TemplateConverter(List<FileBean> vals){
    	values=vals;
    }
    public String getAsString( FacesContext facesContext, UIComponent component, Object value )
    {
        if( value == null )
        {
            return "";
        }
        return String.valueOf(value.hashCode());
    }

    public Object getAsObject( FacesContext facesContext, UIComponent component, String text )
    {
        if( text == null )
        {
            return null;
        }
        // Non-numeric or empty text throws NumberFormatException from here.
        int hash = Integer.valueOf(text);
        // The first bean with a matching hash wins, so of two beans sharing a hash the later one
        // cannot be chosen; no match returns null.
        for(FileBean val:values){
        	if(val.hashCode()==hash){
        		logger.fine("Template selected:"+val.getId()+" - "+val.getHref());
        		return val;
        	}
        }
        return null;
    }
}
