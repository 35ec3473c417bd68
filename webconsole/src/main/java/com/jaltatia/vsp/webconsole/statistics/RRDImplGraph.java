/*
 * Builds an rrdtool graph command line from a GraphRequest and runs it through the CommandRunner.
 * formGraphCommand puts the arguments in a fixed order: options, one DEF per variable, one LINE2
 * per variable, then trailing COMMENT items. createGraph logs the result and hands the array to
 * the runner. The x-axis string comes from RRDImplGraphFormatXAxis, and the consolidation function
 * depends on how long ago the start time lies.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RRDImplGraph {
    
    private static Logger logger = LoggerHelper.getLogger(RRDImplGraph.class);
    
    private CommandRunner commandRunner;
    private RRDFileLocator rrdFileLocator;

    /**
     * One day in milliseconds (86,400,000), because it is compared against millisecond
     * differences.
     */
    private static final int DAY = 24*60*60*1000;
    
    public RRDImplGraph(CommandRunner commandRunner, RRDFileLocator rrdFileLocator) {
        this.commandRunner = commandRunner;
        this.rrdFileLocator = rrdFileLocator;
    }

    public void createGraph(GraphRequest spec) {
        logger.fine("createGraph: " + spec);
        String[] cmd = formGraphCommand(spec);
        // The arguments are joined only when fine logging is on, so nothing is built otherwise.
        if (logger.isFineEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (String s : cmd) {
                sb.append(s + " ");
            }
            logger.fine("rrdcommand:\n" + sb.toString());
        }
        commandRunner.runCommand(cmd);
    }


    protected String[] formGraphCommand(GraphRequest spec) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("rrdtool");
        cmd.add("graph");
        cmd.add(spec.getPngFilename());
        cmd.add("-w" + spec.getWidth());
        cmd.add("-h" + spec.getHeight());
        cmd.add("-t"); cmd.add(spec.getTitle());
        cmd.add("-l0");
        
        // If an upper limit is specified in the spec, use it
        long upperLimit = spec.getUpperLimit();
        // A zero or negative limit adds no -u option, so rrdtool scales the top of the graph
        // itself.
        if (upperLimit > 0) {
            cmd.add("-u" + upperLimit);
        }

        String units = spec.getUnits();
        if (units!=null && units.length()>0) {
            cmd.add("--vertical-label"); cmd.add(units);
        }
        
        // rrdtool takes seconds, so integer division truncates; for example, 1,500,999 ms becomes
        // 1500.
        cmd.add("--start"); cmd.add(""+spec.getStartTimeMs()/1000);
        cmd.add("--end"); cmd.add(""+spec.getEndTimeMs()/1000);

        String base = spec.getBase();
        // Only null omits --base; an empty string is still passed as an argument.
        if (base != null) {
            cmd.add("--base"); cmd.add(base);
        }

        String xaxis = new RRDImplGraphFormatXAxis().getXAxis(
                spec.getWidth(),
                spec.getStartTimeMs(),
                spec.getEndTimeMs());
        cmd.add("-x"); cmd.add(xaxis);
        
        String cf = "LAST";
        boolean showMax = false;
        // If the time period is too long, use lower resolution RRD data
        // (note - some leeway here because usually get e.g. DAY+1 sec)
        long now = System.currentTimeMillis();
        // The test measures the start time against the current clock, not the request's span. A
        // start more than 86,410,000 ms ago switches to AVERAGE and honours isShowMax; otherwise
        // max lines stay off and LAST is reduced with AVERAGE.
        if ((now-spec.getStartTimeMs()) > DAY + 10*1000) {
            cf = "AVERAGE";
            showMax = spec.isShowMax();
        }
        else {
            cf += ":reduce=AVERAGE";
        }
        
        // first a bunch of DEF lines, one per variable
        int vNum = 0;
        // vNum counts only non-null variables. For example, vars [a, null, b] yield V0 and V1,
        // with V0MAX and V1MAX added when showMax is set.
        for (StatVariable v : spec.getVars()) {
            if (v == null) {
                logger.warn("Got null in list of vars (probably a removed variable)");
                continue;
            }
            logger.fine("Graphing: " + v);
            String rrdFile = rrdFileLocator.fullRrdPath(v.getRrdFile());
            cmd.add("DEF:V"+vNum+"="+rrdFile+":"+v.getName()+":"+cf);
            if (showMax) {
                cmd.add("DEF:V"+vNum+"MAX="+rrdFile+":"+v.getName()+":"+"MAX");
            }
            vNum++;
        }
        
        // Then one 'LINE' line for each variable
        int i=2;
        vNum=0;
        // This loop must skip nulls exactly as the DEF loop does, so that each V name here matches
        // a DEF above; colours are picked by the same index.
        for (StatVariable v : spec.getVars()) {
            if (v == null) {
                continue;
            }
            String label = v.getLabel();
            if (spec.isUseDomainAsLabel()) {
                label = v.getVmDisplayName();
            }
            cmd.add("LINE2:V"+vNum+GraphColours.getLight(vNum)+":"+
                    (showMax?"Avg ":"") + label);
            if (showMax) {
                cmd.add("LINE2:V"+vNum+"MAX"+GraphColours.getDark(vNum)+":"+
                        "Max " + label);
            }
            i++;
            vNum++;
        }
        
        // Three blank comment lines come before the period line, whose literal colon is escaped
        // for rrdtool.
        cmd.add("COMMENT:\\s");
        cmd.add("COMMENT:\\s");
        cmd.add("COMMENT:\\s");
        cmd.add("COMMENT:Period\\: "
                    + fmtDate(spec.getStartTimeMs()) + " to " + fmtDate(spec.getEndTimeMs()));
        
        return cmd.toArray(new String[]{});
    }

    /**
     * A new SimpleDateFormat is made on each call in the default time zone. The backslash in the
     * pattern is not a pattern letter, so it appears in the output and the time colon reaches
     * rrdtool escaped.
     */
    private String fmtDate(long t) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH\\:mm");
        return sdf.format(new Date(t));
    }
}
