package com.jaltatia.vsp.webconsole.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.richfaces.model.TreeNode;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file manager's tree: one child keyed by the folder's name, whose href FileManagerAction
     * compares with "folder/"; below it entries sorted by name with their full path as id and href.
     */
    @Test
    public void treeOfFolder() throws Exception {
        File root = tmp.newFolder("vsp-template");
        FileUtils.writeStringToFile(new File(root, "b.iso"), "abc", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "a.ovf"), "", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "sub/c.img"), "12345", "UTF-8");
        FileUtils.writeStringToFile(new File(root, ".hidden"), "", "UTF-8");

        TreeNode<FileBean> tree = FileUtil.getTreeOfFilesNamesInDirectory(root.getPath());
        assertEquals(Arrays.asList("vsp-template"), keys(tree));
        TreeNode<FileBean> top = tree.getChild("vsp-template");
        assertEquals(root.getPath() + "/", top.getData().getHref());
        assertTrue(top.getData().getIsDirectory());
        assertEquals(Arrays.asList("a.ovf", "b.iso", "sub"), keys(top));
        FileBean iso = top.getChild("b.iso").getData();
        assertEquals(root.getPath() + "/b.iso", iso.getId());
        assertEquals(root.getPath() + "/b.iso", iso.getHref());
        assertEquals("3", iso.getSize());
        FileBean img = top.getChild("sub").getChild("c.img").getData();
        assertEquals(root.getPath() + "/sub/c.img", img.getHref());
        assertEquals("5", img.getSize());
        assertFalse(img.getIsDirectory());

        assertEquals(Arrays.asList(".hidden", "a.ovf", "b.iso", "sub"),
                keys(FileUtil.getTreeOfFilesNamesInDirectory(root.getPath(), true).getChild("vsp-template")));
        assertNull(FileUtil.getTreeOfFilesNamesInDirectory(root.getPath() + "/b.iso"));
        assertNull(FileUtil.getTreeOfFilesNamesInDirectory(root.getPath() + "/missing"));
    }

    /**
     * A move replaces its destination; failed copies and moves carry "source|destination", which
     * FileManagerAction splits at the '|' for its message.
     */
    @Test
    public void copyAndMove() throws Exception {
        File src = tmp.newFile("src.iso");
        FileUtils.writeStringToFile(src, "new", "UTF-8");
        File dest = tmp.newFile("dest.iso");
        FileUtils.writeStringToFile(dest, "old", "UTF-8");
        FileUtil.moveFile(src.getPath(), dest.getPath());
        assertFalse(src.exists());
        assertEquals("new", FileUtils.readFileToString(dest, "UTF-8"));

        String missing = tmp.getRoot().getPath() + "/missing.iso";
        try {
            FileUtil.copyFile(missing, dest.getPath());
            fail();
        } catch (FileUtilCopyFileException e) {
            assertEquals(missing + "|" + dest.getPath(), e.getMessage());
        }
        try {
            FileUtil.moveFile(missing, dest.getPath());
            fail();
        } catch (FileUtilMoveFileException e) {
            assertEquals(missing + "|" + dest.getPath(), e.getMessage());
        }
    }

    /**
     * The backup and restore history pages show the last lines of their history files, oldest first.
     */
    @Test
    public void readFileFromEnd() throws Exception {
        File history = tmp.newFile("history");
        FileUtils.writeStringToFile(history, "1\n2\n3\n4\n5\n", "UTF-8");
        assertEquals(Arrays.asList("3", "4", "5"), FileUtil.readFileFromEnd(history.getPath(), 3));
        assertEquals(5, FileUtil.readFileFromEnd(history.getPath(), 10).size());
        assertNull(FileUtil.readFileFromEnd(history.getPath() + ".missing", 10));
    }

    /**
     * The backup history line stays in the writer's buffer until the file is closed; on a full disk
     * that write fails and BackupSendingStatusBean must learn it.
     */
    @Test
    public void addLinesInFileOnFullDisk() throws Exception {
        assertFalse(FileUtil.addLinesInFile("/dev/full", new Vector<String>(Arrays.asList("backup sent"))));
    }

    private static List<Object> keys(TreeNode<FileBean> node) {
        List<Object> keys = new ArrayList<Object>();
        for (Iterator<Map.Entry<Object, TreeNode<FileBean>>> it = node.getChildren(); it.hasNext();) {
            keys.add(it.next().getKey());
        }
        return keys;
    }
}
