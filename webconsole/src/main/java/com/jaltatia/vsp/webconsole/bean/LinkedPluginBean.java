package com.jaltatia.vsp.webconsole.bean;

import java.io.Serializable;

/**
 * Bean to hold the linked plugin data.
 *
 */
public class LinkedPluginBean implements Serializable {
    /**
     * URL to be linked.
     */
    private String url;

    /**
     * Menu string to be displayed.
     */
    private String menuString;

    private static final long serialVersionUID = 1L;


    /**
     * There is no no-argument constructor, so instances are created only with both a URL and a
     * menu string.
     */
    public LinkedPluginBean(String url, String menuString) {
        this.url = url;
        this.menuString = menuString;
    }

    public String getUrl() {
        return url;
    }

    public String getMenuString() {
        return menuString;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMenuString(String menuString) {
        this.menuString = menuString;
    }

}
