package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This is a callable that gives the list of partitions using fdisk.
 */
public class FdiskList implements Callable {

    String lv;
    Dom0CommandExecutor comEx;
    private static Logger log = LoggerHelper
            .getLogger(FdiskList.class);


    /**
     * Instantiates a callable with the lv and Dom0CommandExecutor to run the fdisk command
     * @param lv the path of the lv that will be listed to get the partitions
     * @param comEx the Dom0CommandExecutor that is used to run the command
     */
    public FdiskList(String lv, Dom0CommandExecutor comEx){
        this.lv=lv;
        this.comEx=comEx;

    }

    @Override
    public List<PartitionInfo> call(){
        CommandExecutorOutput out=comEx.runSshCommand("fdisk -l "+lv);
        ArrayList<PartitionInfo> list = new ArrayList<>();
        // A nonzero exit throws rather than returning an empty list, so callers never mistake a
        // failed fdisk for a disk with no partitions.
        if(out.getExitValue()!=0){
            log.error("could not list partitions; command executor output: "+out.getError());
            throw new RuntimeException("could not list partitions");
        }else{
            String output = out.getOutput();
            String[] outputarray=output.split("\n");
            String[][] outputlines = new String[outputarray.length][10];//splits lines and words
            int i = 0;
            // Skips every line up to and including the partition table header (the first line
            // containing "Device"). Afterwards i indexes the first partition line, or the end of
            // the output when there is no partition table.
            while(i < outputarray.length && !outputarray[i++].contains("Device")){ }//skip first lines
            String header = outputarray[i-1];
            String[] headerWords = header.trim().split("\\s+");
            for (; i < outputarray.length; i++) {
                // Splits on single spaces: the first word is the device name and the partition type
                // is the words from the header's last column on, one fewer when the Boot column is
                // empty. Example: "/dev/sda2 4096 8191 8e Linux LVM" gives "/dev/sda2" and "Linux LVM".
                if (outputarray[i].trim().isEmpty()) {
                    continue;
                }
                outputlines[i] = outputarray[i].split(" "); //fills the words in each argument
                PartitionInfo pi = new PartitionInfo();
                pi.setPartitionName(outputlines[i][0]);
                String[] words = outputarray[i].trim().split("\\s+");
                String type = "";
                for (int w = headerWords.length - (header.contains("Boot") && !outputarray[i].contains(" * ") ? 2 : 1); w < words.length; w++)
                    type += (type.isEmpty() ? "" : " ") + words[w];
                pi.setPartitionType(type.isEmpty() ? outputlines[i][outputlines[i].length - 1] : type);
                list.add(pi);//adds new pair each time
            }
            return list;
        }
    }
}
