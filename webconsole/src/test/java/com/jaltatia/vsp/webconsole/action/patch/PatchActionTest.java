/*
 * Tests patch handling through the search, detail and list pages. The patch archive comes from
 * MEDIA, copied into FOLDER or served over HTTP by a local MediaServer. The tests find patches in
 * a folder and on the web, download or upload a patch into the cache, drive it through install,
 * activate, deactivate and remove, and delete its file. One test calls PatchDataset directly, and
 * one follows a running download through a push listener and cancels it. Patch actions answer at
 * once and keep running, so finished() waits on patchStatus.inProcess before the page status is
 * read. removeThePatch() clears every file a test may leave, plus the status cache when the test
 * created it.
 */
package com.jaltatia.vsp.webconsole.action.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.MediaServer;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.PatchDataset;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.ajax4jsf.event.PushEventListener;
import org.apache.commons.io.FileUtils;
import org.jboss.seam.contexts.Contexts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The patches through the patch pages, with a patch of our own
 * (src/test/resources/patch) and the stand-in of the console's patch plugins, which keeps the
 * patches' states in /var/lib/vsp-stubs/patch.
 */
public class PatchActionTest {

    private static final String SEARCH_PAGE = "/sysmaint/patch/patchsearch.action";
    private static final String PATCH_PAGE = "/sysmaint/patch/patchdetail.action";
    private static final String LIST_PAGE = "/sysmaint/patch/patchlist.action";
    /**
     * Copied into FOLDER for server-path searches and served by MediaServer for web searches and
     * downloads.
     */
    private static final File MEDIA = new File("src/test/resources/patch");
    private static final File FOLDER = new File("/vsp-template/patch-media-test");
    private static final String PATCH = "vsp-patch-1.0.0.1";
    /**
     * Where a downloaded or uploaded patch ends up; its file name is also the name requested from
     * MediaServer.
     */
    private static final File CACHED = new File("/vspdata/patch/cache/" + PATCH + ".tar.gz");
    private static final File STATUS_CACHE = new File("/vspdata/patch/cache/persist/patch-status.data");

    private ConsoleServer.Client browser;
    private boolean statusCached;

    @Before
    public void login() throws Exception {
        // Recorded so teardown deletes the status cache only when this test created it.
        statusCached = STATUS_CACHE.exists();
        browser = ConsoleServer.login();
    }

    @After
    public void removeThePatch() throws Exception {
        // deleteQuietly ignores absent files, so one cleanup serves every test whichever files it
        // left.
        FileUtils.deleteQuietly(FOLDER);
        FileUtils.deleteQuietly(CACHED);
        FileUtils.deleteQuietly(new File("/tmp/vsp/upload/patch/" + CACHED.getName()));
        FileUtils.deleteQuietly(new File("/var/lib/vsp-stubs/patch/" + PATCH));
        if (!statusCached) {
            STATUS_CACHE.delete();
        }
        // The application context outlives the test, so the listener bound by the last test is
        // removed here.
        Contexts.getApplicationContext().remove("patchPushListener");
    }

    @Test
    public void patchesAreFoundInTheServerRepositoryAndOnTheWeb() throws Exception {
        FileUtils.copyDirectory(MEDIA, FOLDER);
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=patchSearch", "action=loadConfig"),
            "cid");
        // selectedMedia chooses between a path on the server (vspserver) and an http URL; the
        // folder path is given with a trailing slash.
        List<String> answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=patchSearch",
            "set.selectedMedia=vspserver", "set.patchLocationURL=" + FOLDER + "/", "action=search",
            "get=patchSearch.rootNode.leaf");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // A root node that is not a leaf has children, which here means patches were found.
        assertTrue(answer.toString(), answer.contains("patchSearch.rootNode.leaf: false"));

        MediaServer web = new MediaServer(MEDIA, null);
        try {
            answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=patchSearch", "set.selectedMedia=http",
                "set.patchLocationURL=" + web.getUrl(), "action=search", "get=patchSearch.rootNode.leaf");
            assertTrue(answer.toString(), answer.contains("outcome: true"));
            assertTrue(answer.toString(), answer.contains("patchSearch.rootNode.leaf: false"));
        } finally {
            web.stop();
        }
    }

    @Test
    public void aSearchFindingNothingOrAnInvalidLocationIsReported() throws Exception {
        // An existing but empty folder gives the no-file error, /tmp/ is refused as a location,
        // and a blank location is refused too.
        FOLDER.mkdirs();
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=patchSearch", "action=loadConfig"),
            "cid");
        List<String> answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=patchSearch",
            "set.selectedMedia=vspserver", "set.patchLocationURL=" + FOLDER + "/", "action=search");
        assertTrue(answer.toString(), answer.contains("message: ERROR No File Found on this location"));
        answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=patchSearch", "set.patchLocationURL=/tmp/",
            "action=search");
        assertTrue(answer.toString(), answer.contains("message: ERROR Invalid URL location: /tmp/"));
        answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=patchSearch", "set.patchLocationURL= ",
            "action=search");
        assertTrue(answer.toString(), answer.contains("message: ERROR The file location cannot be empty"));
    }

    @Test
    public void aDownloadedPatchIsInstalledActivatedDeactivatedRemovedAndItsFileDeleted() throws Exception {
        MediaServer web = new MediaServer(MEDIA, null);
        String cid;
        try {
            // The download opens the conversation whose cid all later detail-page posts reuse.
            cid = ConsoleServer.value(browser.post(PATCH_PAGE, "component=patchAction",
                "set.selectedPatch=" + web.getUrl() + CACHED.getName(), "action=download"), "cid");
            // The ID and the cached file are read only after the download task has ended.
            List<String> answer = finished(cid, "get=patchAction.patch.ID,patchAction.patch.patchFile");
            assertTrue(answer.toString(), answer.contains("patchAction.patch.ID: " + PATCH));
            assertTrue(answer.toString(), answer.contains("patchAction.patch.patchFile: " + CACHED));
        } finally {
            web.stop();
        }

        // the list shows it, not yet installed
        browser.post(LIST_PAGE, "component=patchList", "action=load");
        List<String> answer = null;
        // The list loads on its own; this polls up to 40 times 250 ms, about ten seconds. After
        // the loop, answer holds the last reply and is checked whether or not the wait ran out.
        for (int i = 0; i < 40; i++) {
            answer = browser.post(LIST_PAGE, "component=patchList", "get=patchList.inProcess,"
                + "patchList.status.vspPatches.patches[0].ID,patchList.status.vspPatches.patches[0].state");
            if (answer.contains("patchList.inProcess: false")) {
                break;
            }
            Thread.sleep(250);
        }
        assertTrue(answer.toString(), answer.contains("patchList.status.vspPatches.patches[0].ID: " + PATCH));
        assertTrue(answer.toString(), answer.contains("patchList.status.vspPatches.patches[0].state: not_installed"));

        // one patch, by its ID
        answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "patchID=" + PATCH, "action=show",
            "get=patchAction.patch.description,patchAction.patch.state");
        assertTrue(answer.toString(), answer.contains("patchAction.patch.description: Test patch of the platform"));

        // the plugin actions, each reported when it has ended
        String[][] actions = { { "install", "installed", "installed" }, { "activate", "active", "activated" },
            { "deactivate", "installed", "deactivated" }, { "remove", "not_installed", "removed" } };
        for (String[] action : actions) {
            answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=" + action[0]);
            // Each action answers this outcome at once and finishes in the background; finished()
            // waits for it before the state is checked.
            assertTrue(answer.toString(), answer.contains("outcome: -2"));
            answer = finished(cid, "get=patchAction.patch.state");
            assertTrue(answer.toString(), answer.contains("patchAction.patch.state: " + action[1]));
            // The message is searched in the whole answer text, not matched as one whole element.
            assertTrue(answer.toString(), answer.toString().contains("has been successfully " + action[2]));
        }

        // Deleting the cached archive also runs as a task, so its message is read from the status
        // update after it ends.
        browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=removePatchFile");
        answer = finished(cid, "get=patchAction.patch");
        assertTrue(answer.toString(), answer.contains("message: INFO Patch file has been successfully removed."));
        assertFalse(CACHED.exists());
    }

    @Test
    public void anUploadedPatchIsKept() throws Exception {
        // clearUploadedImage opens a conversation with no earlier upload left in it.
        String cid = ConsoleServer.value(browser.post(PATCH_PAGE, "component=patchAction",
            "action=clearUploadedImage"), "cid");
        browser.postFile(PATCH_PAGE, new File(MEDIA, CACHED.getName()), "cid=" + cid, "component=patchAction",
            "upload=richUploadListener");
        // Saving the upload runs as a task that leaves the patch in the cache, still not
        // installed.
        List<String> answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=save");
        assertTrue(answer.toString(), answer.contains("outcome: -2"));
        answer = finished(cid, "get=patchAction.patch.ID,patchAction.patch.state");
        assertTrue(answer.toString(), answer.contains("patchAction.patch.ID: " + PATCH));
        assertTrue(answer.toString(), answer.contains("patchAction.patch.state: not_installed"));
        assertTrue(CACHED.isFile());
    }

    @Test
    public void anInstalledPatchStaysInstalledInTheStatusBuiltFromTheCache() throws Exception {
        // Works without the pages, going straight to the dataset with the archive already in the
        // cache.
        FileUtils.copyFile(new File(MEDIA, CACHED.getName()), CACHED);
        PatchDataset dataset = DataManager.getInstance().getPatchDataset();
        // Order matters: the archive is queried into a patch, the patch is installed, and only
        // then is its file removed; the installed state must survive in the status built from the
        // cache.
        dataset.removePatchFile(dataset.installPatch(dataset.queryPatch(CACHED.getPath())));
        // Index 0 relies on this patch being the only one in the status.
        PatchBean patch = dataset.getPatchStatus().getVspPatches().getPatches().get(0);
        assertEquals(PATCH, patch.getID());
        assertEquals(PatchBean.PATCH_STATE.installed, patch.getState());
    }

    @Test
    public void theRunningPatchOperationIsFollowedAndCanBeCancelled() throws Exception {
        final List<EventObject> pushed = new ArrayList<EventObject>();
        // The listener collects every pushed event; binding it by name lets the page resolve it
        // through #{patchPushListener}.
        Contexts.getApplicationContext().set("patchPushListener", new PushEventListener() {
            public void onEvent(EventObject event) {
                pushed.add(event);
            }
        });
        String cid = ConsoleServer.value(browser.post(PATCH_PAGE, "component=patchAction",
            "action=clearUploadedImage"), "cid");
        browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=addListener",
            "arg=#{patchPushListener}");
        // Here the server is given the patch's file name, and the download is still in progress
        // when the next post arrives, as the assertions below require.
        MediaServer web = new MediaServer(MEDIA, CACHED.getName());
        List<String> answer;
        try {
            browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction",
                "set.selectedPatch=" + web.getUrl() + CACHED.getName(), "action=download");
            answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction",
                "get=patchStatus.inProcess,patchStatus.taskName");
            assertTrue(answer.toString(), answer.contains("patchStatus.inProcess: true"));
            assertTrue(answer.toString(), answer.contains("patchStatus.taskName: download"));
            // At least one event reached the listener while the download was running.
            assertFalse(pushed.isEmpty());

            // nothing else runs meanwhile
            answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=install");
            // While a task runs, any other action is refused with this outcome and message.
            assertTrue(answer.toString(), answer.contains("outcome: -1"));
            assertTrue(answer.toString(), answer.contains("message: ERROR We cannot process your request since a "
                + "patching action is under processing right now."));

            answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=cancel",
                "get=patchStatus.inProcess");
            assertTrue(answer.toString(), answer.contains("patchStatus.inProcess: false"));
            // The partial upload file may remain briefly after cancel, so it is polled for up to
            // ten seconds before both files are required gone.
            for (int i = 0; i < 40 && new File("/tmp/vsp/upload/patch/" + CACHED.getName()).exists(); i++) {
                Thread.sleep(250);
            }
            assertFalse(new File("/tmp/vsp/upload/patch/" + CACHED.getName()).exists());
            assertFalse(CACHED.exists());
        } finally {
            // destroy runs even after a failure, once the server is stopped, and must leave
            // patchStatus with no listeners.
            web.stop();
            browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=destroy");
        }
        answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "get=patchStatus.listeners");
        assertTrue(answer.toString(), answer.contains("patchStatus.listeners: []"));
    }

    /**
     * Waits until the running patch task has ended, then lets the page show its outcome.
     *
     * @return the answer of the page's status update
     */
    private List<String> finished(String cid, String get) throws Exception {
        // At most 40 polls of 250 ms, about ten seconds. On timeout it still posts updateStatus,
        // so the caller's assertions show the state reached.
        for (int i = 0; i < 40; i++) {
            List<String> answer = browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction",
                "get=patchStatus.inProcess");
            if (answer.contains("patchStatus.inProcess: false")) {
                break;
            }
            Thread.sleep(250);
        }
        // updateStatus lets the page take up the finished task's outcome and messages, and the
        // caller's get is answered in this same reply.
        return browser.post(PATCH_PAGE, "cid=" + cid, "component=patchAction", "action=updateStatus", get);
    }
}
