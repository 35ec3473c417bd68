package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.IntervalBean;
import com.jaltatia.vsp.webconsole.bean.StatisticBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.statistics.CsvRequest;
import com.jaltatia.vsp.webconsole.statistics.GraphRequest;
import com.jaltatia.vsp.webconsole.statistics.StatVariable;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollector;
import com.jaltatia.vsp.webconsole.statistics.StatisticsConfig;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.faces.FacesMessages;

/**
 * Action handling the interactions with the view of the "VSP Statistics" panel.<br />
 * 
 */

@Scope(ScopeType.CONVERSATION)
@Name("statisticsAction")
public class StatisticsAction extends VABaseAction {

    private static final long serialVersionUID = 9193230664864989954L;
    // The log
    private static Logger logger = LoggerHelper.getLogger(StatisticsAction.class);
    /**
     * The default ends in the same VSP_STATISTICS_PATH that prefixes each graph href. A moved
     * graph is therefore served at its href.
     */
    private String statsDirectory = "/opt/jaltatia/vsp/tomcat/webapps" + TemplateConfig.VSP_STATISTICS_PATH;
    /**
     * Must end with "/" because file names are appended to it directly.
     */
    private String tempDirectory = "/tmp/";

    public static final int WIDTH_GRAPH = 800;
    public static final int HEIGHT_GRAPH = 200;

    /**
     * Injected messages holder used for every error shown to the user.
     */
    @In
    FacesMessages facesMessages;

    /** The bean defining the properties for the interval. */
    private IntervalBean interval = new IntervalBean();

    /** The last 'full' list with <b>all</b> domains. */
    private List<String> domainFullList;

    /**
     * List with all available values (strings:{names}) for the statistics type. This list is filled in here, it does not get data from
     * the server (it does not require anything from the server)
     */
    @Out(required = false)
    private List<SelectItem> statisticTypesList;

    /**
     * The currently selected value from the above list, one of the statistic type constants (for example CPU_USAGE).
     */
    private String selectedStatisticType;

    /** List with the domains avaiable for a statistic */
    @Out(required = false)
    private List<SelectItem> domainList;

    /** List of selected domains */
    private List<String> selectedDomains;

    /** Flag for All statistics */
    private boolean allStatistics;

    /** Flag for Maximum statistics */
    private boolean showMax;

    /**
     * Time of the oldest collected sample, in ms.
     */
    private long firstDateMs;

    /** List with all the matching statistics for the selected interval */
    @DataModel
    private List<StatisticBean> statisticsList = new ArrayList<StatisticBean>();

    /**
     * Each value is used as a dropdown value and matched in getVariablesToDisplay and
     * getCompatibleDomains. A new type needs an entry in all three places and in the constructor.
     */
    public final static String CPU_USAGE = "CPU_USAGE";
    public final static String MEMORY_USAGE_COMMITTED_AS = "MEMORY_USAGE_COMMITTED_AS";
    public final static String MEMORY_USAGE_KERNEL = "MEMORY_USAGE_KERNEL";
    public final static String NETWORK_TRANSMITTED = "NETWORK_TRANSMITTED";
    public final static String NETWORK_RECEIVED = "NETWORK_RECEIVED";
    public final static String STAT_LOAD_AVERAGE = "STAT_LOAD_AVERAGE";
    public final static String DISK_USAGE_LOGICAL_VOLUME = "DISK_USAGE_LOGICAL_VOLUME";
    public final static String DISK_USAGE_VOLUME_GROUP_00 = "DISK_USAGE_VOLUME_GROUP_00";
    public final static String DISK_IO = "DISK_IO";
    public final static String WEBCONSOLE_HEAP = "WEBCONSOLE_HEAP";
    public final static String WEBCONSOLE_PERMGEN = "WEBCONSOLE_PERMGEN";
    public final static String WEBCONSOLE_FILEDESCRIPTOR = "WEBCONSOLE_FILEDESCRIPTOR";
    public final static String WEBCONSOLE_VIRTUALMEMORY = "WEBCONSOLE_VIRTUAL_MEMORY";
    public final static String SPIRIT_AGENT_MEMORY_USAGE = "SPIRIT_AGENT_MEMORY_USAGE";


    /**
     * @return the showMax
     */
    public boolean isShowMax() {
        return showMax;
    }

    /**
     * @param showMax
     *            the showMax to set
     */
    public void setShowMax(boolean showMax) {
        this.showMax = showMax;
    }

    /**
     * Constructs the statisticsAction.
     * 
     * @param statsDirectory
     *            path where to deposit the graphs
     */
    public StatisticsAction(String statsDirectory) {
        // Builds the type list first, then replaces the default graph directory.
        this();
        this.statsDirectory = statsDirectory;
    }

    /**
     * Load the statistics panel data.
     * 
     * @return outcome the next panel
     */
    public String load() {
        // cleanup any existing graph
        cleanupGraph();

        // copy the full domain list
        domainFullList = new ArrayList<String>();
        List<String> domainNameList = getDomainNameList();
        for (String domainName : domainNameList) {
            domainFullList.add(domainName);

        }

        interval.setDefault();
        // show-max is no, shows all stats 
        showMax = false;
        allStatistics = true;
        // Must be set before reloadDomainsList, which derives the domain list from it.
        selectedStatisticType = CPU_USAGE;
        reloadDomainsList();

        StatisticsCollector scoll = VspStatistics.getStatisticsCollector();
        // Oldest sample time in ms, exposed to the view through getFirstDateMs.
        if (scoll != null) {
            this.firstDateMs = scoll.getTimeOfOldestSample();
        }

        // Marks the panel as loaded; the constructor leaves it false.
        this.setPageLoaded(true);
        return "/sysmaint/vspstatistics.action";
    }

    /**
     * Constructs the VSPStatistics page in memory Populates the list of selected values
     */
    public StatisticsAction() {
        // initialize the values for the Statistics Type list
        this.statisticTypesList = new ArrayList<SelectItem>();
        // The order of this list sets the order of the graphs in all-statistics mode and the order
        // of the dropdown.
        statisticTypesList.add(new SelectItem(CPU_USAGE, MessagesUtil.getMessage("stat_cpu_usage", "CPU Usage")));
        statisticTypesList.add(new SelectItem(MEMORY_USAGE_COMMITTED_AS,
                MessagesUtil.getMessage("stat_mem_usage_committed_as", "Memory Usage - Committed_AS")));
        statisticTypesList.add(new SelectItem(MEMORY_USAGE_KERNEL, MessagesUtil.getMessage("stat_mem_usage_kernel",
                "Memory Usage - Kernel")));
        statisticTypesList.add(new SelectItem(NETWORK_TRANSMITTED, MessagesUtil.getMessage("stat_network_transmitted",
                "Network Transmited")));
        statisticTypesList.add(new SelectItem(NETWORK_RECEIVED, MessagesUtil.getMessage("stat_network_received",
                "Network Received")));
        statisticTypesList.add(new SelectItem(STAT_LOAD_AVERAGE, MessagesUtil.getMessage("stat_load_average",
                "Load Average")));
        statisticTypesList.add(new SelectItem(DISK_USAGE_LOGICAL_VOLUME, MessagesUtil.getMessage("stat_disk_usage_logical_volumes",
                "Disk Usage - Logical Volumes")));
        statisticTypesList.add(new SelectItem(DISK_USAGE_VOLUME_GROUP_00, MessagesUtil.getMessage("stat_disk_usage_volume_group_00",
                "Disk Usage - Volume Group00")));
        statisticTypesList.add(new SelectItem(DISK_IO, MessagesUtil.getMessage("stat_disk_IO",
                "Disk I/O")));

        statisticTypesList.add(new SelectItem(WEBCONSOLE_HEAP, MessagesUtil.getMessage("stat_webconsole_heap",
                "Webconsole Heap")));

        statisticTypesList.add(new SelectItem(WEBCONSOLE_PERMGEN, MessagesUtil.getMessage("stat_webconsole_permgen",
                "Webconsole Permgen")));
        statisticTypesList.add(new SelectItem(WEBCONSOLE_FILEDESCRIPTOR, MessagesUtil.getMessage("stat_webconsole_file_descriptors",
                "Webconsole Open File Descriptors")));
        statisticTypesList.add(new SelectItem(WEBCONSOLE_VIRTUALMEMORY, MessagesUtil.getMessage("stat_webconsole_virtual_memory",
                "Webconsole Virtual Memory")));
        statisticTypesList.add(new SelectItem(SPIRIT_AGENT_MEMORY_USAGE, MessagesUtil.getMessage("stat_spiritagent_memory_usage",
                "SAL Agent Memory Usage")));

        this.setPageLoaded(false);
    }

    private List<String> getDomainNameList() {
        List<String> domainNameList = new ArrayList<String>();

        Map<String, DomainBean> domains = DataManager.getInstance().getDomainDataset().getDomains();
        // Names come in the map's iteration order.
        for (String domain : domains.keySet()) {
            domainNameList.add(domain);
        }
        return domainNameList;
    }

    /**
     * Given a statistic bean, fill a list of RRD statistics parameter objects for passing to the graph factory.
     * 
     * @param scoll the statistics collector (we need it for the configuration)
     * @param statistic the statistic we're creating
     * @return a list of RRD statistics for the statistic type and its domains
     */
    private List<StatVariable> getVariablesToDisplay(StatisticsCollector scoll, StatisticBean statistic) {
        // A type not listed below returns an empty list, and callers skip it.
        List<StatVariable> vars = new ArrayList<StatVariable>();
        StatVariable stat;

        List<String> domains = statistic.getDomains();
        String statisticType = statistic.getStatisticType();
        StatisticsConfig cfg = scoll.getStatisticsConfig();

        // select the RRD variables matching the statistic type and the selected domains

        if (statisticType.equals(CPU_USAGE)) {
            // For per-domain types, the order of the variables follows the order of the domains
            // list.
            for (String domainName : domains) {
                stat = cfg.getStatistic(domainName, "percentCpu");
                vars.add(stat);
            }
        } else if (statisticType.equals(MEMORY_USAGE_COMMITTED_AS)) {
            for (String domainName : domains) {
                stat = cfg.getStatistic(domainName, "memCommittedAs");
                vars.add(stat);
            }
        } else if (statisticType.equals(MEMORY_USAGE_KERNEL)) {
            for (String domainName : domains) {
                stat = cfg.getStatistic(domainName, "memSlab");
                vars.add(stat);
            }
        } else if (statisticType.equals(NETWORK_TRANSMITTED)) {
            for (String domainName : domains) {
                stat = cfg.getStatistic(domainName, "netTxBytesPerSec");
                vars.add(stat);
            }
        } else if (statisticType.equals(NETWORK_RECEIVED)) {
            for (String domainName : domains) {
                stat = cfg.getStatistic(domainName, "netRxBytesPerSec");
                vars.add(stat);
            }
        } else if (statisticType.equals(STAT_LOAD_AVERAGE)) {
            // Load average exists only for these two domains. They are added in this fixed order,
            // whatever order the user picked them in.
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "loadAverage");
                vars.add(stat);
            }

            if (domains.contains("Domain-0")) {
                stat = cfg.getStatistic("Domain-0", "loadAverage");
                vars.add(stat);
            }
        } else if (statisticType.equals(DISK_USAGE_LOGICAL_VOLUME)) {

            // Each domain has its own set of filesystems: four for udom and three for Domain-0.
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "dfRoot");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "dfVspTemplate");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "dfVspData");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "dfTempFs");
                vars.add(stat);
            }

            if (domains.contains("Domain-0")) {
                stat = cfg.getStatistic("Domain-0", "dfRoot");
                vars.add(stat);
                stat = cfg.getStatistic("Domain-0", "dfTemplateEnv");
                vars.add(stat);
                stat = cfg.getStatistic("Domain-0", "dfTempFs");
                vars.add(stat);
            }
        } else if (statisticType.equals(DISK_USAGE_VOLUME_GROUP_00)) {

            if (domains.contains("Domain-0")) {
                stat = cfg.getStatistic("Domain-0", "VolGroup00Size");
                vars.add(stat);
                stat = cfg.getStatistic("Domain-0", "VolGroup00Free");
                vars.add(stat);
            }
        } else if (statisticType.equals(DISK_IO)) {

            if (domains.contains("Domain-0")) {
                stat = cfg.getStatistic("Domain-0", "sdaBlksRead");
                vars.add(stat);
                stat = cfg.getStatistic("Domain-0", "sdaBlksWrtn");
                vars.add(stat);
            }
        } else if (statisticType.equals(WEBCONSOLE_HEAP)) {
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "usedMemBytes");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "availMemBytes");
                vars.add(stat);
            }
        } else if (statisticType.equals(WEBCONSOLE_PERMGEN)) {
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "permGenUsedBytes");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "permGenAvailBytes");
                vars.add(stat);
            }
        } else if (statisticType.equals(WEBCONSOLE_FILEDESCRIPTOR)) {
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "fileDescriptors");
                vars.add(stat);
            }
        } else if (statisticType.equals(WEBCONSOLE_VIRTUALMEMORY)) {
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "virtualMemory");
                vars.add(stat);
            }
        } else if (statisticType.equals(SPIRIT_AGENT_MEMORY_USAGE)) {
            if (domains.contains("udom")) {
                stat = cfg.getStatistic("udom", "spiritPermGenUsed");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "spiritPermGenAvail");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "spiritUsedMemBytes");
                vars.add(stat);
                stat = cfg.getStatistic("udom", "spiritAvailMemBytes");
                vars.add(stat);
            }
        }

        return vars;
    }

    /**
     * Creates a file with data streams of RRD DS values comprising a csv pairs of date and value.
     * 
     * @param scoll
     *            The StatisticsCollector use to get the RRD data streams.
     * @param vars
     *            A list of statistic values (RRD DS values).
     * @param startTimeMs
     *            The time in ms representing the beginning of interval of the samples.
     * @param endTimeMs
     *            The time in ms representing the end of interval of the samples.
     * @return the csv file path.
     */
    private synchronized String createCsvFile(StatisticsCollector scoll, List<StatVariable> vars, long startTimeMs, long endTimeMs) {
        String filePath = null;
        // The name differs only by millisecond, which is why the method is synchronized.
        String csvFileName = "stats_csv" + System.currentTimeMillis() + ".csv";
        String tempFilePath = tempDirectory + csvFileName;
        CsvRequest spec = new CsvRequest(tempFilePath, vars, startTimeMs, endTimeMs);
        // The request's outcome is not read here. Success is judged only by whether the file
        // exists afterwards.
        scoll.createCsvFile(spec);

        File csvFile = new File(tempFilePath);
        // A missing file makes this method return null, which dowloadCSV treats as a failed
        // download.
        if (csvFile.exists()) {
            // It has been generated successfully
            filePath = tempFilePath;
        } else {
            logger.error("The csv file has not been generated.");
        }
        return filePath;
    }

    /**
     * Takes a statistic and a list of RRD stats to combine into a plot. Makes the graph in a temporary directory, then moves it to the
     * statistics directory in the tomcat root so it can be displayed
     * 
     * @param statistic
     *            the statistic type this graph represents
     * @param scoll
     *            the statistics collector object (has the configuration and current timeframe data)
     * @param vars
     *            list of statistics for creating the plot
     */
    private synchronized boolean createGraphFile(StatisticBean statistic, StatisticsCollector scoll, List<StatVariable> vars,
            long startTimeMs, long endTimeMs) {
        boolean isGraphGenerated = false;
        // The name holds the statistic type and the current millisecond, so each graph in a run
        // and each new run gets its own file, for example "stats_graphDISK_IO" + ms + ".png".
        String graphFileName = "stats_graph" + statistic.getStatisticType() + System.currentTimeMillis() + ".png";
        String tempFilePath = tempDirectory + graphFileName;
        GraphRequest spec = new GraphRequest(tempFilePath, vars, startTimeMs, endTimeMs);
        spec.setHeight(HEIGHT_GRAPH);
        spec.setWidth(WIDTH_GRAPH);
        spec.setTitle(statistic.getTitle());
        // The current show-max flag applies to every graph drawn in this run.
        spec.setShowMax(showMax);

        scoll.createGraph(spec);

        try {
            File graphFile = new File(tempFilePath);
            if (graphFile.exists()) {
                isGraphGenerated = true;
                logger.fine("Moving the graph file from " + tempFilePath + " to " + statsDirectory);
                File directory = new File(statsDirectory);
                // The graph is built in the temp directory and only then moved, so the served
                // directory only ever holds finished files. Passing true creates the destination
                // directory if it is missing.
                FileUtils.moveFileToDirectory(graphFile, directory, true);
                // The href is the web path (VSP_STATISTICS_PATH plus file name), not the
                // filesystem path. The view and cleanupGraph both depend on this form.
                statistic.setGraphHref(TemplateConfig.VSP_STATISTICS_PATH + graphFileName);

            } else {
                // A missing image after the request means the collector had no data for this
                // statistic, and the user is told so.
                String[] args = { statistic.getTitle() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "stat_no_data_collected", "There is no data collected for the statistic " + statistic.getTitle() + ".",
                        args, null);
                logger.error("The graph has not been generated.");
            }
        } catch (IOException ioe) {
            // A failed move leaves the graph href unset, so the graph is reported as not generated
            // and the user is told.
            isGraphGenerated = false;
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "stat_graph_move_failed", "The graph for the statistic " + statistic.getTitle() + " could not be displayed.",
                    null, null);
            logger.error("Error occurred while moving the statistic graph on the tomcat directory:" + ioe.getMessage());
        }
        return isGraphGenerated;

    }

    /**
     * Generates all the graphs for the statistic/domain against the time span.
     * 
     * @return boolean - true if the statistics graphs have ben generated, otherwise false.
     */
    @Begin(join = true)
    public synchronized boolean generateStats() {
        boolean statGenerated = false;

        // cleanup existing graph
        cleanupGraph();

        if (!isFormValid()) {
            return false;
        }

        // get the data collector and config information
        StatisticsCollector scoll = VspStatistics.getStatisticsCollector();

        // check that we have data to plot from
        if (scoll == null) {
            // A null collector is reported as RRD not being installed, and nothing is drawn.
            logger.error("The RRD tool is not installed on the system.");
            return false;
        }

        // In single mode the user's domain selection and the matching label are used. In all mode
        // each type gets its compatible domains and selectedDomains is ignored.
        if (!this.allStatistics) {
            StatisticBean statToDisplay = new StatisticBean();
            statToDisplay.setStatisticType(selectedStatisticType);
            statToDisplay.setDomains(selectedDomains);
            for (int i = 0; i < statisticTypesList.size(); i++) {
                SelectItem item = statisticTypesList.get(i);
                // If no item matches, the title stays unset.
                if (item.getValue().equals(selectedStatisticType)) {
                    statToDisplay.setTitle(item.getLabel());
                    break;
                }
            }
            this.statisticsList.add(statToDisplay);
        } else {
            for (SelectItem statisticType : statisticTypesList) {
                String statisticTypeValue = (String) statisticType.getValue();
                String statisticTypeLabel = statisticType.getLabel();

                StatisticBean statToDisplay = new StatisticBean();
                statToDisplay.setStatisticType(statisticTypeValue);
                statToDisplay.setDomains(getCompatibleDomains(statisticTypeValue));
                statToDisplay.setTitle(statisticTypeLabel);
                this.statisticsList.add(statToDisplay);
            }
        }
        // Dates are computed once, so every graph in this run covers the same window.
        interval.generateIntervalDates();
        // iterate over each graph to build and place
        for (StatisticBean statToDisplay : this.statisticsList) {
            List<StatVariable> vars = getVariablesToDisplay(scoll, statToDisplay);
            // A type whose domains give no variables is skipped. statGenerated becomes true once
            // any graph is attempted, even if createGraphFile reports no data.
            if (vars.size() > 0) {
                createGraphFile(statToDisplay, scoll, vars, this.interval.getIntervalStartDateMs(), this.interval.getIntervalEndDateMs());
                statGenerated = true;
            }
        }
        return statGenerated;
    }

    /**
     * Check that the form is valid.
     * 
     * @return boolean - true if the form is valid, otherwise false.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        // Only checked in single mode. selectedDomains is filled by reloadDomainsList, so it is
        // non-null once load has run.
        if (!this.allStatistics && this.selectedDomains.size() == 0) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "stat_domain_required",
                    "At least one domain must be selected.", null, null);
            isValid = false;
        }
        // Every check runs without returning early, so the user sees all errors at once.
        if (interval.isLastType()) {
            // duration is the type of selection
            if (interval.getDuration() == null || interval.getDuration() < 1) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "stat_duration_required",
                        "A valid duration has to be specified, minimum value is 1 minute.", null, null);
                isValid = false;
            }
        } else if (interval.isBetweenType()) {
            // between type is the type of selection
            if (interval.getStartDate() == null) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "stat_start_date_required",
                        "The start date is required.", null, null);
                isValid = false;
            }
            if (interval.getEndDate() == null) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "stat_end_date_required",
                        "The end date is required.", null, null);
                isValid = false;
            }
            if (interval.getStartDate() != null && interval.getEndDate() != null) {
                // Start must be strictly before end; equal dates are rejected.
                if (interval.getStartDate().after(interval.getEndDate()) || interval.getStartDate().equals(interval.getEndDate())) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "stat_interval_invalid", "The start date must be before the end date.", null, null);
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Cleanup existing graph.
     */
    @Destroy
    public void cleanupGraph() {
        if (this.statisticsList != null) {
            for (StatisticBean statisticDisplayed : this.statisticsList) {
                // Strips the web path from the href and rebuilds the file's location under
                // statsDirectory, where createGraphFile moved it. This relies on the href and the
                // moved file sharing the same file name.
                File oldGraphPath = new File(statsDirectory + FileUtil.getFileNameFromPath(statisticDisplayed.getGraphHref()));
                if (oldGraphPath.exists()) {
                    logger.fine("Cleanup the graph file: " + statsDirectory + FileUtil.getFileNameFromPath(statisticDisplayed.getGraphHref()));
                    oldGraphPath.delete();
                }
            }
            // The list is cleared in place rather than replaced, because generateStats appends to
            // it. Without this, graphs from earlier runs would pile up.
            this.statisticsList.clear();
        }
    }

    public List<SelectItem> getStatisticTypesList() {
        return statisticTypesList;
    }

    public String getSelectedStatisticType() {
        return selectedStatisticType;
    }

    public void setSelectedStatisticType(String selectedStatisticType) {
        this.selectedStatisticType = selectedStatisticType;
    }

    public List<SelectItem> getDomainList() {
        return domainList;
    }

    public List<String> getSelectedDomains() {
        return selectedDomains;
    }

    public void setSelectedDomains(List<String> selectedDomains) {
        this.selectedDomains = selectedDomains;
    }

    /**
     * join = true reuses the current conversation if one exists, or starts one.
     */
    @Begin(join = true)
    public IntervalBean getInterval() {
        return interval;
    }

    @Begin(join = true)
    public void setInterval(IntervalBean interval) {
        this.interval = interval;
    }

    public void setAllStatistics(boolean allStatistics) {
        this.allStatistics = allStatistics;
    }

    public boolean getAllStatistics() {
        return allStatistics;
    }

    /**
     * @param firstDateMs
     */
    public void setFirstDateMs(long firstDateMs) {
        this.firstDateMs = firstDateMs;
    }

    /**
     * @return the firstDateMs
     */
    public long getFirstDateMs() {
        return this.firstDateMs;
    }

    @Begin(join = true)
    public List<StatisticBean> getStatisticsList() {
        return this.statisticsList;
    }

    @Begin(join = true)
    public void setStatisticsList(List<StatisticBean> statisticsList) {
        this.statisticsList = statisticsList;
    }

    /**
     * getCompatibleDomains Some domains are only availabe for some statistic so returns the domain list abailable for a given selected.
     * 
     */
    private List<String> getCompatibleDomains(String statisticType) {
        List<String> compatibleDomainList = new ArrayList<String>();
        
        // CPU and network types apply to every domain read at load time. domainFullList is null
        // until load runs, so load must come first. Other types have fixed domains, and an unknown
        // type gets an empty list.
        if (statisticType.equals(CPU_USAGE) 
            || statisticType.equals(NETWORK_TRANSMITTED)
            || statisticType.equals(NETWORK_RECEIVED)) {
            for (String aDomain : domainFullList) {
                compatibleDomainList.add(aDomain);
            }
        } else if (statisticType.equals(DISK_USAGE_LOGICAL_VOLUME)
                || statisticType.equals(MEMORY_USAGE_KERNEL)
                || statisticType.equals(MEMORY_USAGE_COMMITTED_AS)
                || statisticType.equals(STAT_LOAD_AVERAGE)) {
            compatibleDomainList.add("udom");
            compatibleDomainList.add("Domain-0");
        } else if(statisticType.equals(DISK_USAGE_VOLUME_GROUP_00)
                  || statisticType.equals(DISK_IO)) {
            compatibleDomainList.add("Domain-0");
        } else if (statisticType.equals(WEBCONSOLE_HEAP)
                || statisticType.equals(WEBCONSOLE_PERMGEN)
                || statisticType.equals(WEBCONSOLE_FILEDESCRIPTOR)
                || statisticType.equals(WEBCONSOLE_VIRTUALMEMORY)
                || statisticType.equals(SPIRIT_AGENT_MEMORY_USAGE)) {
            compatibleDomainList.add("udom");
        }
        return compatibleDomainList;
    }

    /**
     * Return to the initial state: reload the domain list and select all domains
     * 
     */
    public void reloadDomainsList() {
        // cleanup any existing graph
        cleanupGraph();
        // selectedStatisticType must be set beforehand, since it is compared with equals.
        List<String> domainsForSelectedStatistic = getCompatibleDomains(this.selectedStatisticType);
        domainList = new ArrayList<SelectItem>();
        this.selectedDomains = new ArrayList<String>();
        for (String domainName : domainsForSelectedStatistic) {
            // "udom" is displayed as "cdom"
            if (domainName.equals("udom")) {
                domainList.add(new SelectItem(domainName, "cdom"));
            } else {
                domainList.add(new SelectItem(domainName, domainName));
            }
            // Every compatible domain starts out selected.
            this.selectedDomains.add(domainName);
        }
    }

    /**
     * Generates the csv file for the given statistic and sends it as a download in the response.
     * 
     * @return boolean - true if the csv file has been sent, otherwise false.
     */
    @Begin(join = true)
    public boolean dowloadCSV(StatisticBean statToDownload) {
        boolean isDownloadCompleted = false;
        String csvFilePath = null;
        
        StatisticsCollector scoll = VspStatistics.getStatisticsCollector();
        List<StatVariable> vars = getVariablesToDisplay(scoll, statToDownload);
        
        try {
            if (vars.size() > 0) {
                csvFilePath = createCsvFile(scoll, vars, this.interval.getIntervalStartDateMs(), this.interval.getIntervalEndDateMs());
            }
            if(csvFilePath != null) {
                // construct the file name from the statistic title
                String csvFileName = null;
                if (statToDownload.getTitle() != null) {
                    // Spaces become underscores and hyphens are dropped, so "Memory Usage -
                    // Kernel" gives "Memory_Usage__Kernel.csv".
                    csvFileName = statToDownload.getTitle().replace(" ", "_").replace("-", "").concat(".csv");
                }

                FacesContext context = FacesContext.getCurrentInstance();
                HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
                response.setContentType("text/csv");
                response.setHeader("Pragma", "public");
                // The attachment disposition makes the browser download the file instead of
                // showing it.
                response.setHeader("Content-disposition", "attachment; filename=" + csvFileName);

                // write the file to the resposne
                try {
                    File file = new File(csvFilePath);
                    ServletOutputStream os = response.getOutputStream();
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        int read = 0;
                        // Copies in 1000-byte chunks until read returns -1 at end of file.
                        byte[] bytes = new byte[1000];
        
                        while ((read = fis.read(bytes)) != -1) {
                            os.write(bytes, 0, read);
                        }
                    } finally {
                        fis.close();
                    }
                    os.flush();
                    os.close();
                    // The response has already been written, so JSF is told to skip rendering the
                    // page.
                    context.responseComplete();
                    isDownloadCompleted = true;
                } catch(Exception e) {
                    logger.error("An exception occurred while trying to send the csv file");
                }
            }
            
            // Covers every failure: no variables, no csv file, or an error while streaming.
            if(!isDownloadCompleted) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "stat_error_csv_download",
                        "An error occurred during the download of the csv file.", null, null);
            }
        } finally {
            // The temp csv is removed whether or not the download succeeded.
            if(csvFilePath != null) {
                // the file need to be deleted
                File csvFile = new File(csvFilePath);
                if(csvFile.exists()) {
                    csvFile.delete();
                }
            }
        }
        return isDownloadCompleted;
    }
}
