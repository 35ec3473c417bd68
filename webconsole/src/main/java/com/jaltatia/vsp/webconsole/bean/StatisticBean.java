package com.jaltatia.vsp.webconsole.bean;

import java.util.List;

/**
 * One statistic graph to display: its type, title, the domains it covers and the link to the
 * generated graph image.
 */
public class StatisticBean {

    private String statisticType;

    private String title;

    private List<String> domains;

    private String graphHref;

    public StatisticBean() {
    }

    public String getStatisticType() {
        return statisticType;
    }

    public void setStatisticType(String statisticType) {
        this.statisticType = statisticType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public String getGraphHref() {
        return graphHref;
    }

    public void setGraphHref(String graphHref) {
        this.graphHref = graphHref;
    }
}
