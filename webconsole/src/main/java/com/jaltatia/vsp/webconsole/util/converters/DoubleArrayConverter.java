/*
 * Converts between Double values and the text of a JSF input. Output drops a trailing ".0" so
 * whole numbers show without a fraction. Input is parsed as a double; text that will not parse
 * marks the component invalid and queues a localized error for its client id, labelled with the
 * component's field_label and row_label attributes.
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

public class DoubleArrayConverter implements Converter, Serializable
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger( DoubleArrayConverter.class );

    public String getAsString( FacesContext facesContext, UIComponent component, Object value )
    {
        if( value == null )
        {
            return "";
        }
        
        // The value must be a Double; any other type raises ClassCastException here.
        String val = String.valueOf((Double)value);
        // For example 3.0 becomes "3.0" and then "3", while 2.5 stays "2.5"; scientific output
        // such as "1.0E10" does not end in ".0" and is kept.
        if( val.endsWith(".0")) {
        	return val.substring(0,val.length()-2);
        }
        return val;
    }

    public Object getAsObject( FacesContext facesContext, UIComponent component, String text )
    {
        if( text == null )
        {
            return null;
        }
        // These attributes fill {0} and {1} of the message; a missing attribute yields null in its
        // place.
        String fieldLabel = (String) component.getAttributes().get( "field_label" );
        String rowLabel = (String) component.getAttributes().get( "row_label" );
        Object[] param = { fieldLabel, rowLabel };
        Locale locale = facesContext.getViewRoot().getLocale();

        boolean error = false;
        double hash = 0;
        try
        {
            hash = Double.parseDouble( text );
        }
        catch( NumberFormatException nfe )
        {
            error = true;
            ( (UIInput) component ).setValid( false );

            String errMsg = ResourceBundleHelper.getInstance().formatMessage(
                            ResourceBundleHelper.getInstance().getResourceValue(
                                            "integer_format_invalid",
                                            "The {0} for {1} must be an number.",
                                            locale ),
                            param, locale );
            FacesMessage message = new FacesMessage( FacesMessage.SEVERITY_ERROR, errMsg, errMsg );
            facesContext.addMessage( component.getClientId( facesContext ), message );
        }
        // After a parse failure this is still 0.0, returned alongside the invalid flag and the
        // queued message.
        return hash;
    }
}
