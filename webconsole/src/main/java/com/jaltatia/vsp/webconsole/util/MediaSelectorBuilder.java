/*
 * Builds the JSF list of media sources to choose from. Each option's value is the enum constant's
 * name. Its label comes from the resource key "file_media_" plus that name, falling back to the
 * constant's toString.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.VspSupportedMediaTypes;

import java.util.ArrayList;

import javax.faces.model.SelectItem;

public class MediaSelectorBuilder {
    public static ArrayList<SelectItem> create() {
        return create(false);
    }

    /**
     * The order is fixed: poetic, http, vspserver, cddvd, usb. localfilesystem is added last, and
     * only when allowLocalFileSystem is true. A new list is built on every call, so callers may
     * change it.
     */
    public static ArrayList<SelectItem> create(boolean allowLocalFileSystem) {
        ArrayList<SelectItem> mediaList = new ArrayList<SelectItem>();

        mediaList.add(new SelectItem(VspSupportedMediaTypes.poetic.name(),
                getLable(VspSupportedMediaTypes.poetic.name(), VspSupportedMediaTypes.poetic.toString())));
        mediaList.add(new SelectItem(VspSupportedMediaTypes.http.name(),
                getLable(VspSupportedMediaTypes.http.name(), VspSupportedMediaTypes.http.toString())));
        mediaList.add(new SelectItem(VspSupportedMediaTypes.vspserver.name(),
                getLable(VspSupportedMediaTypes.vspserver.name(), VspSupportedMediaTypes.vspserver.toString())));
        mediaList.add(new SelectItem(VspSupportedMediaTypes.cddvd.name(),
                getLable(VspSupportedMediaTypes.cddvd.name(), VspSupportedMediaTypes.cddvd.toString())));
        mediaList.add(new SelectItem(VspSupportedMediaTypes.usb.name(),
                getLable(VspSupportedMediaTypes.usb.name(), VspSupportedMediaTypes.usb.toString())));

        if (allowLocalFileSystem) {
            mediaList.add(new SelectItem(VspSupportedMediaTypes.localfilesystem.name(),
                    getLable(VspSupportedMediaTypes.localfilesystem.name(),
                            VspSupportedMediaTypes.localfilesystem.toString())));
        }
        return mediaList;
    }

    /**
     * For example, key usb looks up file_media_usb. The locale is passed as null.
     */
    public static String getLable(String key, String defaultValue) {
        return ResourceBundleHelper.getInstance().getResourceValue("file_media_" + key, defaultValue, null);
    }
}
