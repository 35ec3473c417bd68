/*
 * Holds one template section: free info text, an EPW prompt, a bootloader and seven lists of hook,
 * console, GUI extension, disk and previous-version beans. Each list getter creates and stores its
 * list on first call, and the console getter also seeds one default entry. Setters store the given
 * reference as it is, so later changes through the caller's list show up in the bean. equals
 * checks all ten fields through Comparison, while hashCode uses only the info text and the list
 * sizes.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable template section. The list getters create their lists on first use, so they never
 * return null.
 */
public class JaltatiaSectionBean implements Serializable {
    private static final long serialVersionUID = 7387015805348613275L;
    /**
     * Public, so callers can set it directly without the setter.
     */
    public String info;
    /**
     * These package-private fields stay null until a getter or setter runs, and code in the same
     * package that reads them directly sees that null.
     */
    PromptForEpwBean promptForEpwBean;
    List<CodeHookBean> codeHookBeans;
    List<WebHookBean> webHookBeans;
    List<SanityHookBean> sanityHookBeans;
    List<PreviousVersionBean> previousVersionBeans;
    List<ConsoleBean> consoleBeans;
    List<GUIExtensionBean> guiExtensionBeans;
    List<DiskBean> diskBeans;
    BootloaderBean bootloaderBean;

    public List<GUIExtensionBean> getGuiExtensionBeans() {
        if (this.guiExtensionBeans == null) {
            // The new list is stored before it is returned, so items a caller adds to it stay in
            // the bean.
            this.guiExtensionBeans = new ArrayList<GUIExtensionBean>();
        }
        return guiExtensionBeans;
    }

    public void setGuiExtensionBeans(List<GUIExtensionBean> guiExtensionBeans) {
        // A null here is not kept for long: the next getter call replaces it with a fresh empty
        // list.
        this.guiExtensionBeans = guiExtensionBeans;
    }

    public List<ConsoleBean> getConsoleBeans() {
        if (this.consoleBeans == null) {
            // Only a null field gets the "text" default. After setConsoleBeans(new ArrayList()),
            // this getter returns the empty list unchanged, but after setConsoleBeans(null) the
            // default comes back.
            this.consoleBeans = new ArrayList<ConsoleBean>();
            // A fresh bean's console list holds one ConsoleBean of type "text". Calling this
            // getter stores that default in the field.
            consoleBeans.add(new ConsoleBean());
            consoleBeans.get(0).setType("text");
        }
        return consoleBeans;
    }

    public void setConsoleBeans(List<ConsoleBean> consoleBeans) {
        this.consoleBeans = consoleBeans;
    }

    public List<SanityHookBean> getSanityHookBeans() {
        if (this.sanityHookBeans == null) {
            this.sanityHookBeans = new ArrayList<SanityHookBean>();
        }
        return sanityHookBeans;
    }

    public void setSanityHookBeans(List<SanityHookBean> sanityHookBeans) {
        this.sanityHookBeans = sanityHookBeans;
    }

    public String getInfo() {
        // Unlike the lists, info has no default and may be null.
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<CodeHookBean> getCodeHookBeans() {
        if (this.codeHookBeans == null) {
            this.codeHookBeans = new ArrayList<CodeHookBean>();
        }
        return codeHookBeans;
    }

    public void setCodeHookBeans(List<CodeHookBean> codeHookBeans) {
        this.codeHookBeans = codeHookBeans;
    }

    public List<WebHookBean> getWebHookBeans() {
        if (this.webHookBeans == null) {
            this.webHookBeans = new ArrayList<WebHookBean>();
        }
        return webHookBeans;
    }

    public void setWebHookBeans(List<WebHookBean> webHookBeans) {
        this.webHookBeans = webHookBeans;
    }

    public static void main(String args[]) {
        JaltatiaSectionBean s = new JaltatiaSectionBean();
        // Prints an empty bean. toString only fills empty web and code hook lists.
        System.out.println("Str" + s.toString());
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Goes through the getters, so printing also creates empty web and code hook lists on a
        // bean that had none.
        List<WebHookBean> webHookBeans = this.getWebHookBeans();
        List<CodeHookBean> codeHookBeans = this.getCodeHookBeans();
        sb.append("JaltatiaSectionBean-\n");
        // A null prompt appears as "null" through string concatenation.
        sb.append("PromptForEpw: " + this.promptForEpwBean + "\n");
        sb.append("WebHookBeans:\n");
        for (WebHookBean webHookBean : webHookBeans) {
            sb.append(webHookBean.toString() + "\n");
        }
        sb.append("CodeHookBeans:\n");
        for (CodeHookBean codeHookBean : codeHookBeans) {
            sb.append(codeHookBean.toString() + "\n");
        }
        // Only the prompt and the web and code hooks are printed, so two sections can print the
        // same text and still be unequal.
        return sb.toString();
    }

    public PromptForEpwBean getPromptForEpw() {
        // No default is created here, so this may return null.
        return promptForEpwBean;
    }

    public void setPromptForEpw(PromptForEpwBean promptForEpwBean) {
        this.promptForEpwBean = promptForEpwBean;
    }

    /**
     * There is no setter here. Callers add to the returned list.
     */
    public List<PreviousVersionBean> getPreviousVersionBeans() {
        // Without a setter, this getter is the only way to fill the list from outside the package.
        if (previousVersionBeans == null) {
            previousVersionBeans = new ArrayList<PreviousVersionBean>();
        }
        return previousVersionBeans;
    }

    public List<DiskBean> getDiskBeans() {
        if (this.diskBeans == null) {
            this.diskBeans = new ArrayList<DiskBean>();
        }
        return diskBeans;
    }

    public void setDiskBeans(List<DiskBean> diskBeans) {
        this.diskBeans = diskBeans;
    }

    public BootloaderBean getBootloaderBean() {
        // Unlike the console list, no default bootloader is made, so this may return null.
        return bootloaderBean;
    }

    public void setBootloaderBean(BootloaderBean bootloaderBean) {
        this.bootloaderBean = bootloaderBean;
    }

    @Override
    public boolean equals(Object object) {
        // null, or an object of another class, gives false.
        boolean equal = false;
        if (object instanceof JaltatiaSectionBean) {
            JaltatiaSectionBean anotherJaltatiaSection = (JaltatiaSectionBean) object;
            // Reads the fields rather than the getters, so a list takes part as whatever its
            // getter or setter has left there. All ten fields must match.
            if (Comparison.equals(info, anotherJaltatiaSection.info)
                    && Comparison.equals(promptForEpwBean, anotherJaltatiaSection.promptForEpwBean)
                    && Comparison.equals(bootloaderBean, anotherJaltatiaSection.bootloaderBean)
                    && Comparison.equals(codeHookBeans, anotherJaltatiaSection.codeHookBeans)
                    && Comparison.equals(webHookBeans, anotherJaltatiaSection.webHookBeans)
                    && Comparison.equals(sanityHookBeans, anotherJaltatiaSection.sanityHookBeans)
                    && Comparison.equals(previousVersionBeans, anotherJaltatiaSection.previousVersionBeans)
                    && Comparison.equals(consoleBeans, anotherJaltatiaSection.consoleBeans)
                    && Comparison.equals(guiExtensionBeans, anotherJaltatiaSection.guiExtensionBeans)
                    && Comparison.equals(diskBeans, anotherJaltatiaSection.diskBeans)) {
                equal = true;

            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses only the info text and the list sizes, which equal sections always share.
        int hash = info == null ? 0 : info.hashCode();
        // Example: a bean with null info and only the default console list gives 0, 0, 0, 0, then
        // 31*0+1=1, then 31, then 961. The same bean before getConsoleBeans hashes to 0, so
        // calling that getter changes the hash.
        hash = 31 * hash + sizeOf(codeHookBeans);
        hash = 31 * hash + sizeOf(webHookBeans);
        hash = 31 * hash + sizeOf(sanityHookBeans);
        hash = 31 * hash + sizeOf(previousVersionBeans);
        hash = 31 * hash + sizeOf(consoleBeans);
        hash = 31 * hash + sizeOf(guiExtensionBeans);
        hash = 31 * hash + sizeOf(diskBeans);
        return hash;
    }

    /**
     * A null list counts as size 0, the same as an empty one, so a list that was never fetched
     * hashes like a fetched empty list.
     */
    private static int sizeOf(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
