/*
 * Holds the product description as a plain serializable bean. Every field starts null and is
 * filled only through its setter, with no checks on the values passed in.
 */
package com.jaltatia.vsp.webconsole.system;

import java.io.Serializable;

/**
 * Describes the running product: its type, name, id, vendor (all read from vsp.properties) and
 * the version found on the console domain.
 */
public class ProductInfo implements Serializable {
    /**
     * An explicit value keeps Java from computing one from the class shape, so adding a field does
     * not by itself break reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String name;
    private String productId;
    private String productVendor;
    private String version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductVendor() {
        return productVendor;
    }

    public void setProductVendor(String productVendor) {
        this.productVendor = productVendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
