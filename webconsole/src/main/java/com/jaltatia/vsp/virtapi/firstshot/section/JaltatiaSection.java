/*
 * Extends Section with product-specific hook lists, GUI extensions, upgrade, virtual disk
 * descriptions and bootloader settings. Each list is read and replaced as a whole. An upgrade is
 * set as an Upgrade but read back only as an UpgradeType. The EPW prompt has no getter: it is
 * written by one add-or-modify call taking a flag and an encrypted password.
 */
package com.jaltatia.vsp.virtapi.firstshot.section;

import com.jaltatia.ovf.envelope.extns.UpgradeType;
import com.jaltatia.vsp.virtapi.firstshot.types.AvBoot;
import com.jaltatia.vsp.virtapi.firstshot.types.AvVirtualDiskDesc;
import com.jaltatia.vsp.virtapi.firstshot.types.CodeHook;
import com.jaltatia.vsp.virtapi.firstshot.types.GUIExtension;
import com.jaltatia.vsp.virtapi.firstshot.types.SanityHook;
import com.jaltatia.vsp.virtapi.firstshot.types.Upgrade;
import com.jaltatia.vsp.virtapi.firstshot.types.WebHook;

import java.util.List;

public interface JaltatiaSection extends Section {
    /**
     * This default info text belongs to this section type and differs from ProductSection's.
     */
    public static final String DEFAULT_INFO = "Jaltatia Section";

    public List<WebHook> getWebHookList();

    public List<CodeHook> getCodeHookList();

    public List<SanityHook> getSanityHookList();

    public void setWebHookList(List<WebHook> webHookList);


    public void setCodeHookList(List<CodeHook> codeHookList);

    public void setSanityHookList(List<SanityHook> sanityHookList);

    public void setExtensionsList(List<GUIExtension> extensionList);

    public List<GUIExtension> getExtensionsList();

    public void setUpgrade(Upgrade upgrade);

    public UpgradeType getUpgradeType();

    public void setAvVirtualDiskDescList(List<AvVirtualDiskDesc> avDiskList);

    public List<AvVirtualDiskDesc> getAvVirtualDiskDescList();

    public void addOrModifyPromptForEPW(Boolean isQuestionAsked, String encryptedPasswordToAnswerQuestion);

    public void setAvBootloader(AvBoot avBootType);

    public AvBoot getAvBootloader();
}
