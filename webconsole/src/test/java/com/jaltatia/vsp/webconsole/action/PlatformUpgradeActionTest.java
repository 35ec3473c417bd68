/*
 * Tests the platform upgrade pages end to end. They search for upgrade descriptors in a server
 * repository folder or over HTTP, upload a descriptor, manifest and image, and download and parse
 * a descriptor into its configurations and domain rows. Before each test a logged-in client is
 * made and a conversation id is taken from the search page's load action. The page helper adds
 * that id and the platformUpgrade component to every post and requires HTTP 200. Media come from
 * the test resources, either copied into a test folder under /vsp-template or served by a local
 * MediaServer. removeMedia deletes that folder and the folders the console writes received media
 * into.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.MediaServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Finding, uploading and downloading and parsing an upgrade descriptor through the
 * upgrade pages, with upgrade media of our own (src/test/resources/platformupgrade) in a folder
 * of the console's server repository and on a web server on localhost.
 */
public class PlatformUpgradeActionTest {

    /**
     * The pages share this prefix; page() appends a name such as search, upload, select or
     * display, then ".action".
     */
    private static final String PAGES = "/sysmaint/platformupgrade/vsp-upgrade-descriptor-";
    private static final File MEDIA = new File("src/test/resources/platformupgrade");
    private static final File REPOSITORY = new File("/vsp-template");
    /** the folder of the server repository the tests put their media in */
    private static final File FOLDER = new File(REPOSITORY, "upgrade-media-test");

    /**
     * Both are set anew for each test by login; every post carries cid, so values set in one post,
     * such as the manifest or the selected descriptor, stay available to later posts.
     */
    private ConsoleServer.Client browser;
    private String cid;

    @Before
    public void login() throws Exception {
        browser = ConsoleServer.login();
        // The load action on the search page opens the conversation, and its cid is read from the
        // answer.
        cid = value(browser.post(PAGES + "search.action", "component=platformUpgrade", "action=load"), "cid");
    }

    @After
    public void removeMedia() throws Exception {
        // This runs even after a failed test, and deleteDirectory returns quietly when the folder
        // is absent, for instance in tests that never create it.
        FileUtils.deleteDirectory(FOLDER);
        // where the console keeps what it downloaded or was sent
        for (String name : new String[] { "vsp-cdom-upgrade", "vsp-both-upgrade", "vsp-both-upgrade.mf" }) {
            // These are the folders under the repository that the console fills with uploaded or
            // downloaded media during these tests; deleting them keeps leftovers out of later
            // tests.
            FileUtils.deleteDirectory(new File(REPOSITORY, name));
        }
    }

    @Test
    public void descriptorsAreFoundInTheServerRepositoryAndOnTheWeb() throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, "cdom"), FOLDER);
        // Choosing vspserver makes the page propose the repository root as the location.
        List<String> answer = page("search", "set.selectedMedia=vspserver", "action=reloadLocationForMedia",
            "get=platformUpgrade.platformUpgradeURL");
        assertTrue(answer.toString(), answer.contains("platformUpgrade.platformUpgradeURL: /vsp-template/"));
        // rootNode.leaf being false means the result's root node has children, so at least one
        // descriptor was found in the folder.
        answer = page("search", "set.platformUpgradeURL=" + FOLDER + "/", "action=searchForPlatformUpgradeDescriptors",
            "get=platformUpgrade.rootNode.leaf");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.rootNode.leaf: false"));

        // The web server is stopped in finally, so a failed assertion does not leave it running
        // for the next test.
        MediaServer web = new MediaServer(MEDIA, null);
        try {
            answer = page("search", "set.selectedMedia=http", "set.platformUpgradeURL=" + web.getUrl() + "cdom/",
                "action=searchForPlatformUpgradeDescriptors", "get=platformUpgrade.rootNode.leaf");
            assertTrue(answer.toString(), answer.contains("outcome: true"));
            assertTrue(answer.toString(), answer.contains("platformUpgrade.rootNode.leaf: false"));
        } finally {
            web.stop();
        }
    }

    @Test
    public void aSearchFindingNothingOrAnInvalidLocationIsReported() throws Exception {
        // The folder exists but is empty, so the location is accepted, yet no descriptor is found.
        FOLDER.mkdirs();
        List<String> answer = page("search", "set.selectedMedia=vspserver", "set.platformUpgradeURL=" + FOLDER + "/",
            "action=searchForPlatformUpgradeDescriptors");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(),
            answer.contains("message: ERROR Unable to find any upgrade descriptor at URL: " + FOLDER + "/"));

        // vspserver is still selected from the previous post in this conversation, and /tmp/ is
        // refused as an invalid location for it.
        answer = page("search", "set.platformUpgradeURL=/tmp/", "action=searchForPlatformUpgradeDescriptors");
        assertTrue(answer.toString(), answer.contains("message: ERROR Invalid URL location: /tmp/"));
        // An ftp URL is refused when http media are selected.
        answer = page("search", "set.selectedMedia=http", "set.platformUpgradeURL=ftp://127.0.0.1/",
            "action=searchForPlatformUpgradeDescriptors");
        assertTrue(answer.toString(), answer.contains("message: ERROR Invalid URL location: ftp://127.0.0.1/"));
        // A location of a single space counts as missing.
        answer = page("search", "set.platformUpgradeURL= ", "action=searchForPlatformUpgradeDescriptors");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR An appropriate URL for the selected media is required."));
    }

    @Test
    public void theUploadedDescriptorManifestAndImageAreKeptInTheRepository() throws Exception {
        File cdom = new File(MEDIA, "cdom");
        // The descriptor and manifest are sent as text form fields, not as files; the console
        // keeps them in a folder named after the descriptor.
        List<String> answer = page("upload", "set.upgradeDescriptorName=vsp-cdom-upgrade.ovf",
            "set.upgradeDescriptorFile=" + text(new File(cdom, "vsp-cdom-upgrade.ovf")),
            "set.manifestName=vsp-cdom-upgrade.mf", "set.manifestFile=" + text(new File(cdom, "vsp-cdom-upgrade.mf")),
            "action=uploadUpgradeDescriptorAndManifest");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        File kept = new File(REPOSITORY, "vsp-cdom-upgrade");
        assertTrue(new File(kept, "vsp-cdom-upgrade.ovf").isFile());
        assertTrue(new File(kept, "vsp-cdom-upgrade.mf").isFile());

        // The image goes as a multipart file through the upload listener. It is kept next to the
        // uploaded descriptor, and the size reported must equal the size of the resource image.
        answer = browser.postFile(PAGES + "upload.action", new File(cdom, "udom.tgz"), "cid=" + cid,
            "component=platformUpgrade", "upload=richUploadListener", "action=uploadImage",
            "get=platformUpgrade.imageName,platformUpgrade.imageFileSize");
        assertTrue(answer.toString(), answer.contains("platformUpgrade.imageName: " + new File(kept, "udom.tgz")));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.imageFileSize: 360"));
    }

    @Test
    public void uploadsAreCheckedAgainstTheManifest() throws Exception {
        File cdom = new File(MEDIA, "cdom");
        // This is kept in a variable so the same manifest text is sent with each upload below.
        String manifest = "set.manifestFile=" + text(new File(cdom, "vsp-cdom-upgrade.mf"));
        List<String> answer = page("upload", "set.upgradeDescriptorName=vsp-cdom-upgrade.ovf",
            "set.upgradeDescriptorFile=" + text(new File(cdom, "vsp-cdom-upgrade.ovf")),
            "set.manifestName=vsp-cdom-upgrade.txt", manifest, "action=uploadUpgradeDescriptorAndManifest");
        // A manifest whose name does not end in .mf is refused.
        assertTrue(answer.toString(), answer.contains("message: ERROR File extension for Manifest must be: .mf"));
        // This post leaves out the descriptor name and the manifest, relying on those kept in the
        // conversation; the trailing space changes the descriptor text, so its checksum no longer
        // matches.
        answer = page("upload", "set.upgradeDescriptorFile=" + text(new File(cdom, "vsp-cdom-upgrade.ovf")) + " ",
            "set.manifestName=vsp-cdom-upgrade.mf", "action=uploadUpgradeDescriptorAndManifest");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.toString().contains("does not match the checksum in the manifest"));

        // a descriptor of both domains cannot be uploaded
        File both = new File(MEDIA, "both");
        answer = page("upload", "set.upgradeDescriptorName=vsp-both-upgrade.ovf",
            "set.upgradeDescriptorFile=" + text(new File(both, "vsp-both-upgrade.ovf")),
            "set.manifestName=vsp-both-upgrade.mf", "set.manifestFile=" + text(new File(both, "vsp-both-upgrade.mf")),
            "action=uploadUpgradeDescriptorAndManifest");
        assertTrue(answer.toString(), answer.contains(
            "message: ERROR Upload option for Dom0 Cdom combined Upgrade is Currently not available."));

        // an image that is not the one of the manifest is refused and not kept
        page("upload", "set.upgradeDescriptorName=vsp-cdom-upgrade.ovf",
            "set.upgradeDescriptorFile=" + text(new File(cdom, "vsp-cdom-upgrade.ovf")),
            "set.manifestName=vsp-cdom-upgrade.mf", manifest, "action=uploadUpgradeDescriptorAndManifest");
        // The valid descriptor and manifest posted just before give the image a manifest to be
        // checked against; the fake image is written into the test folder so removeMedia deletes
        // it.
        File image = new File(FOLDER, "udom.tgz");
        FileUtils.writeStringToFile(image, "not the image", "UTF-8");
        answer = browser.postFile(PAGES + "upload.action", image, "cid=" + cid, "component=platformUpgrade",
            "upload=richUploadListener", "action=uploadImage", "get=platformUpgrade.imageName");
        assertTrue(answer.toString(), answer.toString().contains("udom.tgz\" does not match the checksum"));
        // The refused image is not kept: imageName stays null.
        assertTrue(answer.toString(), answer.contains("platformUpgrade.imageName: null"));
    }

    @Test
    public void aDescriptorIsDownloadedAndParsedWithTheServicesTemplateAndItsConfigurations() throws Exception {
        // These media hold a descriptor with two configurations, plus a services VM descriptor
        // that parsing fetches.
        FileUtils.copyDirectory(new File(MEDIA, "both"), FOLDER);
        List<String> answer = page("select", "set.selectedMedia=vspserver",
            "set.selectedUpgradeDescriptor=" + FOLDER + "/vsp-both-upgrade.ovf",
            "action=downloadAndParseUpgradeDescriptorAndManifest",
            "get=platformUpgrade.multipleConfigurations,platformUpgrade.configurationBeansForGUI[0].id,"
                + "platformUpgrade.configurationBeansForGUI[0].selected,platformUpgrade.configurationBeansForGUI[1].id,"
                + "platformUpgrade.puDomainBeanList[2].domainInfoType,platformUpgrade.puDomainBeanList[2].domainName,"
                + "platformUpgrade.puDomainBeanList[2].productVersion,platformUpgrade.puDomainBeanList[3].domainName,"
                + "puDomainBeanList[0].domainInfoType,puDomainBeanList[0].domainName,puDomainBeanList[2].domainInfoType,"
                + "puDomainBeanList[2].domainName,puDomainBeanList[2].productVersion,puDomainBeanList[3].domainName");
        // On success the outcome names the display page, where the parsed descriptor is shown.
        assertTrue(answer.toString(), answer.contains("outcome: " + PAGES + "display.action"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.multipleConfigurations: true"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.configurationBeansForGUI[0].id: small"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.configurationBeansForGUI[0].selected: true"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.configurationBeansForGUI[1].id: large"));
        // Rows 2 and 3 list the new versions, Domain-0 at the descriptor's version and the
        // services VM, while row 0 is the current Domain-0.
        assertTrue(answer.toString(), answer.contains("platformUpgrade.puDomainBeanList[2].domainInfoType: New"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.puDomainBeanList[2].domainName: Domain-0"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.puDomainBeanList[2].productVersion: 1.1.0.0.0"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.puDomainBeanList[3].domainName: services_vm"));
        // the same rows in the data model that the page's version table shows
        for (String row : new String[] { "[0].domainInfoType: Current", "[0].domainName: Domain-0", "[2].domainInfoType: New",
            "[2].domainName: Domain-0", "[2].productVersion: 1.1.0.0.0", "[3].domainName: services_vm" }) {
            assertTrue(answer.toString(), answer.contains("puDomainBeanList" + row));
        }
        // Parsing also copied the services VM descriptor into the console's folder for this
        // descriptor.
        assertTrue(new File(REPOSITORY, "vsp-both-upgrade/Services_VM.ovf").isFile());

        // the other configuration is chosen the way the page's radio buttons do
        answer = page("display", "set.configurationBeansForGUI[0].selected=false",
            "set.configurationBeansForGUI[1].selected=true", "get=platformUpgrade.configurationBeansForGUI[1].selected");
        // The display page accepts the selection posted in the same conversation, without an
        // action.
        assertTrue(answer.toString(), answer.contains("platformUpgrade.configurationBeansForGUI[1].selected: true"));
    }

    @Test
    public void aDescriptorWithoutItsManifestIsNotParsed() throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, "cdom"), FOLDER);
        // Only the manifest is removed, so the descriptor is present but cannot be checked.
        new File(FOLDER, "vsp-cdom-upgrade.mf").delete();
        List<String> answer = page("select", "set.selectedUpgradeDescriptor=" + FOLDER + "/vsp-cdom-upgrade.ovf",
            "action=downloadAndParseUpgradeDescriptorAndManifest", "get=platformUpgrade.parsedUpgradeDescriptor");
        // List.contains needs the exact line "outcome: ", which is an empty outcome, while the
        // error is matched anywhere in the answer's text.
        assertTrue(answer.toString(), answer.contains("outcome: "));
        assertTrue(answer.toString(), answer.toString().contains("message: ERROR"));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.parsedUpgradeDescriptor: null"));
    }

    @Test
    public void anEditedDescriptorIsRefusedFromTheRepositoryAndOverHttp() throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, "cdom"), FOLDER);
        File ovf = new File(FOLDER, "vsp-cdom-upgrade.ovf");
        // Changing the version string in the copy breaks the descriptor's checksum, while the
        // manifest stays as it was.
        FileUtils.writeStringToFile(ovf, text(ovf).replace("1.1.0.0.0", "4.1.7.0.0"), "UTF-8");
        String checksum = "message: ERROR The checksum calculated for a downloaded file does not match the checksum in the manifest.";
        List<String> answer = page("select", "set.selectedMedia=vspserver", "set.selectedUpgradeDescriptor=" + ovf,
            "action=downloadAndParseUpgradeDescriptorAndManifest", "get=platformUpgrade.parsedUpgradeDescriptor");
        assertTrue(answer.toString(), answer.toString().contains(checksum));
        assertTrue(answer.toString(), answer.contains("platformUpgrade.parsedUpgradeDescriptor: null"));

        // The same edited folder is served over HTTP, to show that the manifest check applies to
        // downloaded descriptors too.
        MediaServer web = new MediaServer(FOLDER, null);
        try {
            answer = page("select", "set.selectedMedia=http", "set.selectedUpgradeDescriptor=" + web.getUrl()
                + "vsp-cdom-upgrade.ovf", "action=downloadAndParseUpgradeDescriptorAndManifest",
                "get=platformUpgrade.parsedUpgradeDescriptor");
            assertTrue(answer.toString(), answer.toString().contains(checksum));
            assertTrue(answer.toString(), answer.contains("platformUpgrade.parsedUpgradeDescriptor: null"));
        } finally {
            web.stop();
        }
    }

    /**
     * Posts the form of an upgrade page to the platformUpgrade component, in this test's
     * conversation.
     */
    private List<String> page(String page, String... params) throws Exception {
        // Two slots go before the caller's parameters: page("search", "action=load") posts
        // cid=<cid>, component=platformUpgrade and action=load to the search page.
        String[] form = new String[params.length + 2];
        form[0] = "cid=" + cid;
        form[1] = "component=platformUpgrade";
        System.arraycopy(params, 0, form, 2, params.length);
        List<String> answer = browser.post(PAGES + page + ".action", form);
        // Every page post must answer 200, so a server error fails right here and shows the
        // answer.
        assertEquals(answer.toString(), 200, browser.getStatus());
        return answer;
    }

    private static String text(File file) throws Exception {
        return FileUtils.readFileToString(file, "UTF-8");
    }
}
