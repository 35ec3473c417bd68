/*
 * Chooses rrdtool's -x grid specification from a graph's seconds per pixel. A fixed table of XlabT
 * rows holds base and major grid steps, label steps, precision and label format. getXAxis scans
 * the table for the best row, and that row's toString yields the colon-separated string rrdtool
 * expects.
 */
package com.jaltatia.vsp.webconsole.statistics;

public class RRDImplGraphFormatXAxis {

    /**
     * Constant names print through the enum's default toString, so they appear verbatim in the -x
     * string.
     */
    enum TMT { SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR };

    class XlabT {
        long minsec;
        long length;
        
        TMT gridtm; long gridst;    // small tic
        TMT mgridtm; long mgridst;  // big tic
        TMT labtm; long labst;      // major grid
        long precis;
        String stst;
        
        public XlabT(long minsec, long length, TMT gridtm, long gridst, TMT mgridtm,
                long mgridst, TMT labtm, long labst, long precis, String stst) {
            this.minsec = minsec;
            this.length = length;
            this.gridtm = gridtm;
            this.gridst = gridst;
            this.mgridtm = mgridtm;
            this.mgridst = mgridst;
            this.labtm = labtm;
            this.labst = labst;
            this.precis = precis;
            this.stst = stst;
        }
        
        /**
         * Emits eight fields: grid unit and step, major unit and step, label unit and step,
         * precision and format; minsec and length are left out.
         */
        @Override
        public String toString() {
            return gridtm+":"+gridst+":"+mgridtm+":"+mgridst
                +":"+labtm+":"+labst+":"+precis+":"+stst;
        }
        
    }
    /**
     * Rows must stay in rising minsec order, since the scan stops at the first larger value. Where
     * two rows share a minsec, such as 60 or 180, the later one wins.
     */
    XlabT[] xlab = {
            new XlabT( 0 ,   0 , TMT.SECOND, 30, TMT.MINUTE,  5, TMT.MINUTE,  5, 0, "%H:%M" ),
            new XlabT( 2 ,   0 , TMT.MINUTE,  1, TMT.MINUTE,  5, TMT.MINUTE,  5, 0, "%H:%M" ),
            new XlabT( 5 ,   0 , TMT.MINUTE,  2, TMT.MINUTE, 10, TMT.MINUTE, 10, 0, "%H:%M" ),
            new XlabT( 10,   0 , TMT.MINUTE,  5, TMT.MINUTE, 20, TMT.MINUTE, 20, 0, "%H:%M" ),
            new XlabT( 30,   0 , TMT.MINUTE, 10, TMT.HOUR   ,  1, TMT.HOUR   ,  1, 0, "%H:%M" ),
            new XlabT( 60,   0 , TMT.MINUTE, 30, TMT.HOUR   ,  2, TMT.HOUR   ,  2, 0, "%d-%b %H:%M" ),
            new XlabT( 60,  86400 , TMT.MINUTE, 30, TMT.HOUR   ,  2, TMT.HOUR   ,  6, 0, "%d-%b %H:%M" ),
            new XlabT( 180,  0 , TMT.HOUR   ,  1, TMT.HOUR   ,  6, TMT.HOUR   ,  6, 0, "%d-%b %H:%M" ),
            new XlabT( 180,  86400 , TMT.HOUR   ,  1, TMT.HOUR   ,  6, TMT.HOUR   ,  12, 0, "%d-%b %H:%M" ),
            new XlabT( 600,  0 , TMT.HOUR   ,  6, TMT.DAY    ,  1, TMT.DAY    ,  1, 24*3600, "%d-%b" ),
            new XlabT( 1200,  0 , TMT.HOUR   ,  6, TMT.DAY    ,  1, TMT.DAY    ,  1, 24*3600, "%d-%b" ),
            new XlabT( 1800, 0 , TMT.HOUR   , 12, TMT.DAY    ,  1, TMT.DAY    ,  2, 24*3600, "%d-%b" ),
            new XlabT( 2400, 0 , TMT.HOUR   , 12, TMT.DAY    ,  1, TMT.DAY    ,  2, 24*3600, "%d-%b" ),
            new XlabT( 3600, 0 , TMT.DAY    ,  1, TMT.WEEK   ,  1, TMT.WEEK   ,  1, 7*24*3600,
                "Week %V" ),
            new XlabT( 3*3600, 0 , TMT.WEEK   ,  1, TMT.MONTH  ,  1, TMT.WEEK   ,  2, 7*24*3600,
                "Week %V" ),
            new XlabT( 3*7200, 0 , TMT.MONTH  , 1, TMT.MONTH  ,  1, TMT.MONTH  ,  1, 30*24*3600,
                "%b" ),
            new XlabT( 2*24*3600, 0 , TMT.MONTH  , 1, TMT.MONTH  ,  3, TMT.MONTH  ,  3, 30*24*3600,
                "%b" ),
            new XlabT( 315360, 0 , TMT.MONTH  , 3, TMT.YEAR   ,  1, TMT.YEAR   ,  1, 365*24*3600,
                "%Y" ),
            new XlabT( 10*24*3600, 0 , TMT.YEAR   ,  1, TMT.YEAR   ,  1, TMT.YEAR   ,  1, 365*24*3600,
                "%y" ),
            new XlabT( -1 ,   0 , TMT.MONTH,  0, TMT.MONTH,  0, TMT.MONTH,  0, 0, "" ),
            };

    
    /**
     * Picks the last row whose minimum seconds per pixel does not exceed the
     * graph's seconds per pixel, and returns it in rrdtool's -x format.
     */
    public String getXAxis(int width, long startMs, long endMs) {
        // For example, a width of 400 over 86,400,000 ms gives 86400 s and 216 s per pixel. Rows
        // up to the second 180 row qualify, 600 stops the scan, and the result is
        // HOUR:1:HOUR:6:HOUR:12:0:%d-%b %H:%M.
        long durationSec = (endMs - startMs) / 1000;
        // Integer division, so width must be positive; zero throws ArithmeticException. An end
        // before the start gives a negative value, the first row fails the test, and xlab[0] is
        // returned.
        long secondsPerPixel = durationSec / width;
        XlabT x, bestXlab = xlab[0];
        for (int i=0; i<xlab.length; i++) {
            x = xlab[i];
            if (x.minsec <= secondsPerPixel) {
                bestXlab = x;
            } else {
                break;
            }
        }
        
        return bestXlab.toString();
    }

    
}
