/*
 * Defines the event codes that logging calls attach to messages. Each code is an EventCode built
 * from a code string and the fixed webconsole namespace. The constants cover command and
 * configuration errors, followed by CDOM or DOM0 health-monitoring alerts: sanity actions, CPU,
 * network, load and disk, webconsole and agent resources, backup and restore, static routes, and
 * memory.
 */
package com.jaltatia.vsp.webconsole.logging;

import com.jaltatia.common.logging.helper.EventCode;

/**
 * The message codes which are used in Logging to trace the flows
 */
public class MsgCodes extends EventCode {
    /**
     * This is a compile-time constant, so the constructor can read it while the static constants
     * below are being initialized, whatever the field order.
     */
    static final String sNameSpace = "com.jaltatia.vsp.webconsole";

    /**
     * Each constant is created once, when MsgCodes is first initialized. Its code string goes to
     * EventCode unchanged.
     */
    public static final EventCode A_LIBVERTJNINOTFOUND = new MsgCodes("O_AVPC00001");
    public static final EventCode A_CONFIGURATIONMISSED = new MsgCodes("O_AVPC00002");
    public static final EventCode A_INCORRECTSTARTSTOPRESTARTCMD = new MsgCodes("O_AVPC33001");
    public static final EventCode A_UNABLE_TO_START_AUDITD_ON_SECONDARY = new MsgCodes("O_AVPC35001");
    public static final EventCode A_UNABLE_TO_REMOVE_DEBUGGING_TOOL_ON_SECONDARY = new MsgCodes("O_AVPC35002");
    public static final EventCode A_INCORRECTHARETIEVESTATUSCMD = new MsgCodes("O_AVPC51001");
    public static final EventCode A_INCORRECTHASYNCSERVICESCMD = new MsgCodes("O_AVPC51002");
    public static final EventCode A_INCORRECTHAREMOVEVMSCMD = new MsgCodes("O_AVPC51003");
    public static final EventCode A_INCORRECTHAREFRESHVMSCMD = new MsgCodes("O_AVPC51004");
    public static final EventCode A_ERRORHAUPGRADECDOMCMD = new MsgCodes("O_AVPC51005");
    public static final EventCode A_ERRORHAREBOOTSYSTEMCMD = new MsgCodes("O_AVPC51006");
    public static final EventCode A_ERRORHASHUTDOWNSYSTEMCMD = new MsgCodes("O_AVPC51007");
    public static final EventCode A_SECURITY_USERLOGINFAILURE_REACH_LIMIT = new MsgCodes("O_AVPC61001");
    public static final EventCode A_SYSLOG_ROTATE_CONF = new MsgCodes("O_AVPC34001");
    public static final EventCode A_LOG4JNOTFOUND = new MsgCodes("O_AVPC34002");
    
    /*
     * CDOM or DOM0 healthMonitoring alerts
     */

    public static final EventCode A_SANITY_ALARM = new MsgCodes("O_AVPC22000");
    /**
     * Sanity actions: reboot, forced reboot and shutdown, each paired with a code for a failed
     * attempt.
     */
    public static final EventCode A_SANITY_REBOOT = new MsgCodes("O_AVPC22001");
    public static final EventCode A_SANITY_REBOOT_FAILED = new MsgCodes("O_AVPC22002");
    public static final EventCode A_SANITY_FORCE_REBOOT = new MsgCodes("O_AVPC22003");
    public static final EventCode A_SANITY_FORCE_REBOOT_FAILED = new MsgCodes("O_AVPC22004");
    public static final EventCode A_SANITY_SHUTDOWN = new MsgCodes("O_AVPC22050");
    public static final EventCode A_SANITY_SHUTDOWN_FAILED = new MsgCodes("O_AVPC22051");

    /**
     * Alerts for CPU, network send and receive, load average, disk volumes, and disk read and
     * write.
     */
    public static final EventCode A_HIGH_CPU = new MsgCodes("O_AVPC22003");
    public static final EventCode A_NET_TX = new MsgCodes("O_AVPC22005");
    public static final EventCode A_NET_RX = new MsgCodes("O_AVPC22006");
    public static final EventCode A_LOAD_AVG = new MsgCodes("O_AVPC22007");
    public static final EventCode A_DISK_LV = new MsgCodes("O_AVPC22008");
    public static final EventCode A_DISK_VG = new MsgCodes("O_AVPC22009");
    public static final EventCode A_DISK_READ = new MsgCodes("O_AVPC22010");
    public static final EventCode A_DISK_WRITE = new MsgCodes("O_AVPC22011");
    
    /**
     * Resource alerts for the webconsole process and the agent: heap, permanent generation, open
     * files.
     */
    public static final EventCode A_WEBCONSOLE_HEAP = new MsgCodes("O_AVPC22004");
    public static final EventCode A_WEBCONSOLE_PERMGEN = new MsgCodes("O_AVPC22012");
    public static final EventCode A_WEBCONSOLE_OPEN_FILES = new MsgCodes("O_AVPC22013");
    public static final EventCode A_SPIRIT_AGENT_HEAP = new MsgCodes("O_AVPC22014");
    public static final EventCode A_SPIRIT_AGENT_PERMGEN = new MsgCodes("O_AVPC22015");
    
    /**
     * Backup failure codes are split between the backup itself and its two delivery channels, SFTP
     * and mail.
     */
    public static final EventCode A_BACKUP_FAILED = new MsgCodes("O_AVPC22016");
    public static final EventCode A_BACKUP_SFTP_SENDING_FAILED = new MsgCodes("O_AVPC22017");
    public static final EventCode A_BACKUP_MAIL_SENDING_FAILED = new MsgCodes("O_AVPC22018");
    
    public static final EventCode A_RESTORE_FAILED = new MsgCodes("O_AVPC22019");
    
    public static final EventCode A_STATIC_ROUTE_FAILURE = new MsgCodes("O_AVPC22020");
    
    public static final EventCode A_HIGH_MEMORY_DOM0 = new MsgCodes("O_AVPC22021");
    public static final EventCode A_HIGH_MEMORY_CDOM = new MsgCodes("O_AVPC22022");
    
    public static final EventCode A_WEBCONSOLE_VIRTUAL_MEMORY = new MsgCodes("O_AVPC22023");

    /**
     * The constructor is public, so other code can create more codes, but only in this namespace,
     * because callers cannot pass their own namespace.
     */
    public MsgCodes(String aCode) {
        super(aCode,sNameSpace);
    }
}
