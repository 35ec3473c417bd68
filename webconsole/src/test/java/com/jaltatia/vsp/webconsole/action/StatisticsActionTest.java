/*
 * Drives the statistics page through one conversation. Loading the page returns a cid, and every
 * later post carries it so that generateStats, dowloadCSV and cleanupGraph all act on the same
 * statisticsList. The first test checks the first graph's title, that its image lands under
 * GRAPHS, the CSV download's header and length, and that cleanup deletes the image. The second
 * test checks that a zero duration is refused.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The performance statistics: graphs and CSV files that Debian's rrdtool draws and fetches
 * from the statistics thread's RRD files.
 */
public class StatisticsActionTest {

    private static final String PAGE = "/sysmaint/vspstatistics.action";
    private static final String GRAPHS = "/opt/jaltatia/vsp/tomcat/webapps/webconsole/images/statistics/";

    @Test
    public void drawsTheGraphsAndGivesTheirNumbers() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // the page shows the interval, whose getter begins the page's conversation
        List<String> answer = browser.post(PAGE, "component=statisticsAction", "action=load",
            "get=statisticsAction.interval,statisticsAction.selectedDomains");
        // Later posts send this cid so they reach the state this conversation holds.
        String cid = value(answer, "cid");
        assertTrue(answer.toString(), value(answer, "statisticsAction.selectedDomains").contains("Domain-0"));

        answer = browser.post(PAGE, "cid=" + cid, "component=statisticsAction", "action=generateStats",
            "get=statisticsList[0].title,statisticsList[0].graphHref");
        assertEquals(answer.toString(), "true", value(answer, "outcome"));
        assertEquals("CPU Usage", value(answer, "statisticsList[0].title"));
        String href = value(answer, "statisticsList[0].graphHref");
        // Only the name after the href's last slash is kept and resolved under GRAPHS. For
        // example, an href ending in "/cpu.png" maps to GRAPHS + "cpu.png". A size above 1000
        // bytes shows that an image was actually written.
        File graph = new File(GRAPHS + href.substring(href.lastIndexOf('/') + 1));
        assertTrue(graph.getPath(), graph.length() > 1000);

        answer = browser.post(PAGE, "cid=" + cid, "component=statisticsAction", "action=dowloadCSV",
            "arg=#{statisticsList[0]}");
        assertEquals("attachment; filename=CPU_Usage.csv", browser.getHeader("Content-disposition"));
        assertEquals(answer.toString(), "Time, Domain-0 CPU (Percent), cdom CPU (Percent)", answer.get(0));
        assertTrue(answer.toString(), answer.size() > 1400);

        // leaving the page (the conversation's end) removes the graphs
        browser.post(PAGE, "cid=" + cid, "component=statisticsAction", "action=cleanupGraph");
        assertTrue(!graph.exists());
    }

    @Test
    public void refusesAnEmptyDuration() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=statisticsAction", "action=load", "get=statisticsAction.interval"),
            "cid");
        // A duration of 0 lies below the one-minute minimum, so generateStats answers outcome
        // false along with the validation message.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=statisticsAction", "set.interval.duration=0",
            "action=generateStats");
        assertEquals("false", value(answer, "outcome"));
        assertTrue(answer.toString(),
            answer.contains("message: ERROR A valid duration has to be specified, minimum value is 1 minute."));
    }
}
