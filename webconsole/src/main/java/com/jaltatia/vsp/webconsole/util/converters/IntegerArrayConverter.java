/*
 * Converts between Integer values and the text of a JSF input, accepting only whole numbers of 1
 * or more. Text that fails to parse, or parses to 0 or less, marks the component invalid and
 * queues a localized error for its client id, with field_label and row_label filling the message's
 * placeholders.
 */
package com.jaltatia.vsp.webconsole.util.converters;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.io.Serializable;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class IntegerArrayConverter implements Converter, Serializable
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger( IntegerArrayConverter.class );

    public String getAsString( FacesContext facesContext, UIComponent component, Object value )
    {
        if( value == null )
        {
            return "";
        }
        
        // The value must be an Integer; another type raises ClassCastException.
        return String.valueOf((Integer)value);
    }

    public Object getAsObject( FacesContext facesContext, UIComponent component, String text )
    {
        if( text == null )
        {
            return null;
        }
        String fieldLabel = (String) component.getAttributes().get( "field_label" );
        String rowLabel = (String) component.getAttributes().get( "row_label" );
        Object[] param = { fieldLabel, rowLabel };
        Locale locale = facesContext.getViewRoot().getLocale();

        boolean error = false;
        int hash = 0;
        
        try
        {
            // parseInt does not trim, so " 5" fails, and values past Integer.MAX_VALUE such as
            // "3000000000" also fail here as format errors.
            hash = Integer.parseInt( text );
        }
        catch( NumberFormatException nfe )
        {
            error = true;
            ( (UIInput) component ).setValid( false );

            String errMsg = ResourceBundleHelper.getInstance().formatMessage(
                            ResourceBundleHelper.getInstance().getResourceValue(
                                            "integer_format_invalid",
                                            "The {0} for {1} must be an integer.",
                                            locale ),
                            param, locale );
            FacesMessage message = new FacesMessage( FacesMessage.SEVERITY_ERROR, errMsg, errMsg );
            facesContext.addMessage( component.getClientId( facesContext ), message );
        }
        // Runs only after a successful parse, so one bad input gets one message; for example "0"
        // or "-4" parse fine but are flagged as not higher than 0.
        if(!error && hash<1){
        	( (UIInput) component ).setValid( false );
        	String errMsg = ResourceBundleHelper.getInstance().formatMessage(
        			ResourceBundleHelper.getInstance().getResourceValue(
        					"integer_value_invalid",
        					"The {0} for {1} must be higher than 0.",
        					locale ),
        					param, locale );
        	FacesMessage message = new FacesMessage( FacesMessage.SEVERITY_ERROR, errMsg, errMsg );
        	facesContext.addMessage( component.getClientId( facesContext ), message );
        }
        // The parsed number is returned even when flagged invalid, and 0 when parsing failed.
        return hash;
    }
}
