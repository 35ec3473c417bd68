/*
 * Holds the kernel name and extra boot argument for a template's bootloader, with defaults that
 * stay until the setters replace them. Equality compares both fields through Comparison, and
 * hashCode combines the same two fields.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.Arrays;

public class BootloaderBean implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These defaults stay until the setters replace them.
     */
    private String kernel = "pv-grub-x86_32";
    private String extra = "(hd0,1)/grub/menu.lst";

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // With the defaults, this prints "(BootloaderBean- Kernel=pv-grub-x86_32
        // -Extra=(hd0,1)/grub/menu.lst )" followed by a newline.
        return new StringBuilder().append("(BootloaderBean- Kernel=").append(getKernel()).append(" -Extra=")
                .append(getExtra()).append(" )").append("\n").toString();
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (object instanceof BootloaderBean) {
            // Both kernel and extra must match.
            BootloaderBean anotherBootloaderBean = (BootloaderBean) object;
            if (Comparison.equals(kernel, anotherBootloaderBean.kernel)
                    && Comparison.equals(extra, anotherBootloaderBean.extra))
                equal = true;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // null and "", which equals treats alike, both hash 0.
        return Arrays.hashCode(new Object[] {kernel, extra});
    }
}
