/*
 * Static helpers for workflows: summing the disk capacities of one VM in a parsed template,
 * formatting times as HH:mm:ss, and deriving file and template names from paths. The methods share
 * no state, and each formatter is created per call.
 */
package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    public static long getLogicalVolumeCapacity( TemplateBean parsedDescriptor, String domainVirtualSystemId) {
        List<VMBean> vmBeanList = parsedDescriptor.getVmBeans();
        long lv_capacity = 0;
        for (VMBean bean : vmBeanList) {
            // Only the first VM whose name equals the id is summed, because of the break below. If
            // no VM matches, the result is 0. For example, disks of 1024 and 2048 MB give 3072.
            if (!bean.getName().equals(domainVirtualSystemId)) {
                continue;
            }
            List<DiskBean> beans = bean.getDiskBeans();
            for (DiskBean diskBean : beans) {
                try {
                    // Any exception from a disk bean is wrapped in a RuntimeException, which
                    // aborts the whole sum.
                    lv_capacity += diskBean.getCapacityMb();
                } catch (Exception e) {
                    throw new RuntimeException(
                            "exception while fetching capacity from disk bean. This should be a bug. If it's not a bug we'll need to handle it.",
                            e);
                }
            }
            break;
        }
        return lv_capacity;
    }
    
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime()); 
    }

    public static String getHHMMSSFormattedTime(long milliSeconds) {
        // Formats the instant in the default time zone as a clock time, not as a duration; 3600000
        // ms shows 01:00:00 only when that zone is UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date(milliSeconds));
    }
    
    public static String getHHMMSSFormattedSeconds(long seconds, Locale locale) {
	    // The cast to int truncates seconds beyond the int range before formatting.
	    return StrUtil.formatDuration((int)seconds, locale);
    }

    public static String getFileNameFromSource(String source){
    	String result = null;
    	// With "/" as separator: "/a/b.txt" gives "b.txt", "b.txt" is returned unchanged, and
    	// "/a/" or null gives null.
    	if (source != null && !source.endsWith(File.separator)) {
    		int index = source.lastIndexOf(File.separator);
    		if (index != -1) {
    			result = source.substring(index+1);
    		} else {
    			result = source;
    		}
    	}
    	return result;
    }
    public static String getTemplateNameFromTemplateFileName(String fullTemplateFileName){
		String templateName = Util.getFileNameFromSource(fullTemplateFileName);
		if (templateName != null) {
			int suffix = templateName.lastIndexOf(TemplateConfig.TEMPLATE_EXT);
			// suffix > 0 keeps a name that is nothing but the extension; lastIndexOf takes the
			// last occurrence, which need not be at the end of the name.
			if (suffix > 0) {
				templateName = templateName.substring(0, suffix);
			}
		}
		return templateName;
    }
}
