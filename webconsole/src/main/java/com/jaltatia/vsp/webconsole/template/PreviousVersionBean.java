/*
 * Pairs a product name with a product version, both readable and writable. Two beans are equal
 * only when both values match, but the hash comes from the name alone.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * A product and version that the template may upgrade (Upgrade element of the Jaltatia section).
 */
public class PreviousVersionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String productName;
    public String productVersion;

    public PreviousVersionBean() {
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof PreviousVersionBean) {
            PreviousVersionBean another = (PreviousVersionBean) object;
            // Both values must match, so the same product name with a different version is
            // unequal.
            equal = Comparison.equals(productName, another.productName)
                    && Comparison.equals(productVersion, another.productVersion);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // For example, name "A" with version 1.0 and name "A" with version 2.0 hash alike but are
        // unequal. A null name gives 0.
        return (productName == null) ? 0 : productName.hashCode();
    }
}
