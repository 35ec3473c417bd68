/*
 * Defines one interface that holds nothing but String constants. Each one binds a Java identifier
 * to a short lowercase text value made of dotted or underscored words. There are no methods and no
 * state, and nothing here runs, so no call order applies. Comment headings group the constants by
 * area, from task status and template install through platform upgrade, network validation, HA,
 * backup and restore, patching, security and statistics labels. Any consumer that matches on a
 * value needs the identical text, so the value, not the identifier, is what must stay stable.
 */
package com.jaltatia.vsp.webconsole.action;

/**
 * Every field in an interface is implicitly public, static and final, so the written modifiers add
 * nothing. Each field is set from a string literal, which makes it a compile-time constant. The
 * Java compiler copies such constants into the class files of the code that uses them, so editing
 * a value here reaches a caller only after that caller is recompiled too. Because they are
 * constant expressions, these values can also serve as switch case labels and annotation
 * arguments.
 */
public interface MessageConstants {
	
	/* task status */
	public static final String STATUS_STATE_NOT_STARTED = "status_state_not_started";
	/**
	 * Java interns string literals, so two uses of any of these constants are the same object and
	 * also compare equal with ==. A string with the same text that is read or built at runtime is
	 * equal only by equals, which is the comparison to use when matching an incoming status
	 * against these constants.
	 */
	public static final String STATUS_STATE_IN_PROGRESS = "status_state_in_progress";
	public static final String STATUS_STATE_COMPLETE  = "status_state_complete";
	public static final String STATUS_STATE_CANCELLED = "status_state_cancelled";
	public static final String STATUS_STATE_FAILED  =  "status_state_failed";
	
	/**
	 * The install keys mix separators. The first four are dotted while INSTALL_ALREADY_RUNNING is
	 * underscored, so a key's form cannot be inferred from its group and must be copied exactly.
	 */
	public static final String INSTALL_DISK_SIZE_REQUIRED = "install.diskSize.required";
	public static final String INSTALL_MAX_MEMORY_REQUIRED = "install.maxMemory.required";
	public static final String INSTALL_IMAGE_DOES_NOT_EXIST = "install.image.doesNotExist";
	public static final String INSTALL_FAILED_ERROR = "install.failed.error";
	public static final String INSTALL_ALREADY_RUNNING = "install_already_running";
	
	/**
	 * The template keys up to TEMPLATE_DOWNLOAD_FAILURE are dotted, and those from
	 * TEMPLATE_INVALID_CPU_CORES onward are underscored. In TEMPLATE_NULL_URL the value puts url
	 * before null, the reverse of the identifier's word order.
	 */
	public static final String TEMPLATE_INVALID_MEDIA = "template.invalid.media";
	public static final String TEMPLATE_INVALID_URL = "template.invalid.url";
	public static final String TEMPLATE_URL_NOT_REACHABLE = "template.url.unreachable";
	public static final String TEMPLATE_NO_FILE_FOUND_ON_URL = "template.no.file.found.on.url";
	public static final String TEMPLATE_NO_FILE_FOUND_ON_USB = "template.no.file.found.on.usb";
	public static final String TEMPLATE_NO_FILE_FOUND_ON_CD_DVD = "template.no.file.found.on.cd.dvd";
	public static final String TEMPLATE_NO_FILE_FOUND_IN_POETIC = "template.no.file.found.in.poetic";
	public static final String TEMPLATE_NO_FILE_FOUND_IN_POETIC_GROUP = "template.no.file.found.in.poetic.group";
	public static final String TEMPLATE_NULL_URL = "template.url.null";
	public static final String TEMPLATE_PARSING_FAILURE = "template.parsing.failure";
	public static final String TEMPLATE_DOWNLOAD_FAILURE = "template.download.failure";
	public static final String TEMPLATE_INVALID_CPU_CORES = "template_invalid_cpu_cores";
	/**
	 * These two pinning keys sit among the template keys but carry no template prefix in either
	 * identifier or value. Renaming an identifier leaves the text unchanged for consumers, while
	 * changing a value changes what every consumer matches.
	 */
	public static final String INVALID_PINNING_SYNTAX = "invalid_pinning_syntax";
	public static final String NO_CORES_AVAILABLE_FOR_PINNING = "no_cores_available_for_pinning";
	public static final String TEMPLATE_ERROR_ASSIGNING_CPU_CORES = "template_error_assigning_cpu_cores";
	/**
	 * Here the value words differ from the identifier. It reads no_enough_nics_for_bridges in the
	 * plural, and the next one reads not_support_adding_template_bridge, so a text search should
	 * use the value.
	 */
	public static final String TEMPLATE_NO_ENOUGH_NICS_FOR_BRIDGE = "template_no_enough_nics_for_bridges";
	public static final String TEMPLATE_NO_SUPPORT_FOR_TEMPLATE_BRIDGE = "template_not_support_adding_template_bridge";
	public static final String TEMPLATE_VM_REACH_VIF_LIMIT = "template_vm_reach_vif_limit";
	public static final String TEMPLATE_ERROR_CURRENT_INSTALLED = "template_error_current_installed";
	/**
	 * TEMPLATE_NIC_ID_REQUIRED holds a value ending in invalid_nic_id, and the following constant
	 * holds one naming a dedicated NIC that is not assigned. Neither value repeats its
	 * identifier's wording.
	 */
	public static final String TEMPLATE_NIC_ID_REQUIRED = "template_invalid_nic_id";
	public static final String TEMPLATE_NIC_REQUIRED_NOT_ASSIGNED = "template_vm_dedicateNIC_not_assigned";
	
	/**
	 * The install progress and outcome keys are all underscored with a template_install_ prefix.
	 * The cancelled outcome's value is spelled canceled with a single l while its identifier has
	 * two.
	 */
	public static final String TEMPLATE_INSTALL_NOT_STARTED = "template_install_not_started";
	public static final String TEMPLATE_INSTALL_RUNNING = "template_install_running";
	public static final String TEMPLATE_INSTALL_ROLLING_BACK = "template_install_rolling_back";
	public static final String TEMPLATE_INSTALL_CANCELLING = "template_install_cancelling";
	public static final String TEMPLATE_INSTALL_FAILED_TIDYING_UP = "template_install_failed_tidying_up";
	public static final String TEMPLATE_INSTALL_FAILURE = "template_install_failure";
	public static final String TEMPLATE_INSTALL_SUCCESS = "template_install_success";
	public static final String TEMPLATE_INSTALL_CANCELLED = "template_install_canceled";
	public static final String TEMPLATE_INSTALL_ROLLED_BACK = "template_install_rolled_back";
	public static final String TEMPLATE_INSTALL_PLATFORM_UPGRADE_OVF_FILE = "template_install_platform_upgrade_ovf_file";
	/**
	 * From TEMPLATE_INSUFFICIENT_RESOURCES onward the template keys return to dots. Trailing
	 * blanks after a semicolon do not affect a value.
	 */
	public static final String TEMPLATE_INSUFFICIENT_RESOURCES = "template.insufficient.resources"; 
	public static final String TEMPLATE_FUTURE_UPGRADE_WARNING = "template.future.upgrade.warning"; 
	public static final String TEMPLATE_RESOURCE_ERROR = "template.resource.error"; 
	public static final String TEMPLATE_DIR_CREATION_FAILURE= "template.dir.creation.failure"; 
	/**
	 * The value says update where the identifier says UPGRADE, so only template.update.mismatch
	 * will match.
	 */
	public static final String TEMPLATE_UPGRADE_MISMATCH = "template.update.mismatch";
	
    /**
     * These four keys are indented with spaces where their neighbours use tabs, which changes
     * nothing. Their shared dotted prefix has an underscore inside its second segment, so a single
     * key mixes both separator styles.
     */
    public static final String TEMPLATE_DRBD_SYNC_LOG = "template.drbd_sync.log_message";
    public static final String TEMPLATE_DRBD_SYNC_ERR_PROGRESS = "template.drbd_sync.err_progress";
    public static final String TEMPLATE_DRBD_SYNC_ERR_CONN = "template.drbd_sync.err_conn";
    public static final String TEMPLATE_DRBD_SYNC_ERR_EXCEPTION = "template.drbd_sync.err_exception";
	
	/**
	 * Manifest keys are dotted under manifest. A second, separate set of manifest-related keys
	 * uses an error. prefix in the error block further down, so a search by prefix has to cover
	 * both.
	 */
	public static final String MANIFEST_FILE_CORRUPTION = "manifest.file.corruption";
	public static final String MANIFEST_READ_ERROR = "manifest.read.error";
	public static final String MANIFEST_CHECKSUM_ALGORITHM= "manifest.checksum.algorithm"; 
	public static final String MANIFEST_FILE_MISSING = "manifest.file.missing";
	public static final String MANIFEST_CHECKSUM_MISMATCH = "manifest.checksum.mismatch";	
	public static final String MANIFEST_UPLOADED_CHECKSUM_MISMATCH = "manifest.uploaded.checksum.mismatch";	
	public static final String MANIFEST_CHECKSUM_GENERATION_ERROR = "manifest.checksum.generation.error";	
   
	
	//PlatformUpgrade
	public static final String PLATFORM_UPGRADE_INVALID_URL = "platform.upgrade.invalid.url";
	/**
	 * This first platform upgrade block uses dotted values under platform.upgrade. The second
	 * block, from the verify-version key onward, uses underscored values under platform_upgrade.
	 * The two prefixes differ only by separator, so a search or lookup using one will not find
	 * keys from the other.
	 */
	public static final String PLATFORM_UPGRADE_INVALID_MEDIA = "platform.upgrade.invalid.media";
	public static final String PLATFORM_UPGRADE_URL_REQUIRED = "platform.upgrade.url.required";
	public static final String PLATFORM_UPGRADE_NO_DESCRIPTOR_FOUND = "platform.upgrade.no.descriptor.found";
	public static final String PLATFORM_UPGRADE_ERROR_SAVING_DESCRIPTOR = "platform.upgrade.error.saving.descriptor";
	public static final String PLATFORM_UPGRADE_ERROR_DOWNLOADING_DESCRIPTOR = "platform.upgrade.error.downloading.descriptor";
	public static final String PLATFORM_UPGRADE_ERROR_PARSING_DESCRIPTOR = "platform.upgrade.error.parsing.descriptor";
	public static final String PLATFORM_UPGRADE_ERROR_GENERAL = "platform.upgrade.error.general";
	public static final String PLATFORM_UPGRADE_DESCRIPTOR_BLANK_ERR = "platform.upgrade.descriptor.blank.error";
	public static final String PLATFORM_UPGRADE_MANIFEST_BLANK_ERR = "platform.upgrade.manifest.blank.error";
	/**
	 * These three in-progress workflow keys differ only in their action word (upload, download,
	 * upgrade). That is a reminder that a value must match character for character.
	 */
	public static final String PLATFORM_UPGRADE_UPLOAD_NOT_ALLOWED_DUE_TO_INPROGRESS_WORKFLOW = "platform.upgrade.upload.not.allowed.due.to.inprogress.workflow";
	public static final String PLATFORM_UPGRADE_UPLOAD_NOT_AVAILABLE_FOR_COMBINED_UPGRADE = "platform.upgrade.upload.not.available.for.combined.upgrade";
	public static final String PLATFORM_UPGRADE_DOWNLOAD_NOT_ALLOWED_DUE_TO_INPROGRESS_WORKFLOW = "platform.upgrade.download.not.allowed.due.to.inprogress.workflow";
	public static final String PLATFORM_UPGRADE_UPGRADE_NOT_ALLOWED_DUE_TO_INPROGRESS_WORKFLOW = "platform.upgrade.upgrade.not.allowed.due.to.inprogress.workflow";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_START_WORKFLOW = "platform.upgrade.unable.to.start.workflow";	
	/**
	 * The three HA refusal keys are told apart only by the segment before not_allowed, which is
	 * dom0cdom, dom0, or absent.
	 */
	public static final String PLATFORM_UPGRADE_DOM0CDOM_NOT_ALLOWED_WITH_HA_RUNNING = "platform.upgrade.dom0cdom.not.allowed.with.ha.running";
	public static final String PLATFORM_UPGRADE_DOM0_NOT_ALLOWED_WITH_HA_RUNNING = "platform.upgrade.dom0.not.allowed.with.ha.running";
	public static final String PLATFORM_UPGRADE_NOT_ALLOWED_WITH_HA_RUNNING = "platform.upgrade.not.allowed.with.ha.running";
	public static final String PLATFORM_UPGRADE_NO_VALID_HW_CONFIG = "platform.upgrade.no.valid.hw.config";
	
	
	// Platform Upgrade
	public static final String PLATFORM_UPGRADE_VERIFY_VERSION_AND_CHECKSUM_TASK_IN_PROGRESS = "platform_upgrade_verify_version_and_checksum_in_progress";
	public static final String PLATFORM_UPGRADE_ENOUGH_DISKSPACE_NOT_AVAILABLE_TO_DOWNLOAD_UPGRADE_BUNDLE = "platform_upgrade_enough_diskspace_not_available_to_download_upgrade_bundle";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_GET_CURRENT_DOMAIN_VERSIONDATA = "platform_upgrade_unable_to_get_current_domain_versiondata";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_PARSE_VERSIONDATA = "platform_upgrade_unable_to_parse_versiondata";
	public static final String PLATFORM_UPGRADE_NEWER_VERSION_NOT_GREATER_THAN_CURRENT_VERSION = "platform_upgrade_newer_version_not_greater_than_current_version";	
	public static final String PLATFORM_UPGRADE_UNABLE_TO_GET_CURRENT_DOMAIN_MANIFESTDATA = "platform_upgrade_unable_to_get_current_domain_manifestdata";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_GET_NEW_DOMAIN_MANIFESTDATA = "platform_upgrade_unable_to_get_new_domain_manifestdata";
	/**
	 * The value has unable_to_retrieve even though the identifier reads UNABLE_RETRIEVE, so a
	 * search using the identifier's words will not hit this text.
	 */
	public static final String PLATFORM_UPGRADE_UNABLE_RETRIEVE_IMAGE_FILENAME_FOR_CURRENT_DOMAIN = "platform_upgrade_unable_to_retrieve_image_filename_for_current_domain";
	public static final String PLATFORM_UPGRADE_UNABLE_RETRIEVE_IMAGE_FILENAME_FOR_NEW_DOMAIN = "platform_upgrade_unable_to_retrieve_image_filename_for_new_domain";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_FIND_FILE_IN_CURRENT_DOMAIN_MANIFESTDATA = "platform_upgrade_unable_to_find_file_in_current_domain_manifestdata";
	public static final String PLATFORM_UPGRADE_UNABLE_TO_FIND_FILE_IN_NEW_DOMAIN_MANIFESTDATA = "platform_upgrade_unable_to_find_file_in_new_domain_manifestdata";
	public static final String PLATFORM_UPGRADE_CURRENTDOMAIN_CHECKSUM_SAME_AS_NEWDOMAIN = "platform_upgrade_currentdomain_checksum_same_as_newdomain";
	public static final String PLATFORM_UPGRADE_FAILED_TO_REBOOT_CDOM = "platform_upgrade_failed_to_reboot_cdom";	
	public static final String PLATFORM_UPGRADE_FAILED_TO_SETUP_CDOM = "platform_upgrade_failed_to_setup_cdom";
	public static final String PLATFORM_UPGRADE_FILE_DOES_NOT_EXIST = "platform_upgrade_file_does_not_exist";	
	public static final String PLATFORM_UPGRADE_FAILED_TO_RENAME_FILE = "platform_upgrade_failed_to_rename_file";
	public static final String PLATFORM_UPGRADE_HA_FAILED_TO_ADD_VM = "platform_upgrade_ha_failed_to_add_vm";
	public static final String PLATFORM_UPGRADE_HA_FAILED_TO_REMOVE_VM = "platform_upgrade_ha_failed_to_remove_vm";
	public static final String PLATFORM_UPGRADE_INFORMATIONAL_MESSAGE = "platform_upgrade_informational_message";
	public static final String PLATFORM_UPGRADE_ROLLBACK_INFORMATIONAL_MESSAGE = "platform_upgrade_rollback_informational_message";
	public static final String PLATFORM_UPGRADE_FAILED_TO_ACTIVATE_DOM0_IMAGE = "platform_upgrade_failed_to_activate_dom0_image";
	public static final String PLATFORM_UPGRADE_ERROR_WRITING_NETWORK_INFO = "platform_upgrade_error_writing_network_info";
	/**
	 * The value ends from_cdom_to_dom0, naming a destination that the identifier leaves out.
	 */
	public static final String PLATFORM_UPGRADE_ERROR_COPYING_FILE_FROM_CDOM = "platform_upgrade_error_copying_file_from_cdom_to_dom0";	
	public static final String PLATFORM_UPGRADE_ERROR_COPYING_FILE_FROM_CURRENT_DOM0_TO_NEW_DOM0 = "platform_upgrade_error_copying_file_from_current_dom0_to_new_dom0";
	public static final String PLATFORM_UPGRADE_ERROR_GETTING_DISK_SECTION_INFO_FROM_XEN_CFG_FILE = "platform_upgrade_error_getting_disk_section_info_from_xen_cfg_file";
	public static final String PLATFORM_UPGRADE_ERROR_CREATING_DIRECTORY = "platform_upgrade_error_creating_directory";	
	
	// Resource Control
	public static final String CONFIGURE_MEMORY_REQUIRED = "action.configure.memory.required";
	/**
	 * Resource control values share an action.configure prefix. The memory and virtual CPU values
	 * end in camel-case InvalidValue, while the scheduler credit value ends in lowercase invalid,
	 * so letter case is part of each key and must be kept.
	 */
	public static final String CONFIGURE_MEMORY_INVALID = "action.configure.memory.InvalidValue";
	public static final String CONFIGURE_MAX_MEMORY_REQUIRED = "action.configure.max.memory.required";
	public static final String CONFIGURE_MAX_MEMORY_INVALID = "action.configure.max.memory.InvalidValue";
	public static final String CONFIGURE_VIRTUAL_CPUS_REQUIRED = "action.configure.numberof.virtualcpus.required";
	public static final String CONFIGURE_VIRTUAL_CPUS_INVALID = "action.configure.numberof.virtualcpus.InvalidValue";
	public static final String CONFIGURE_SCHEDULERCREDIT_WEIGHT_REQUIRED = "action.configure.schedulercredit.weight.required";
	public static final String CONFIGURE_SCHEDULERCREDIT_WEIGHT_INVALID = "action.configure.schedulercredit.weight.invalid";
	
	/* Change Password */
	public static final String PASSWORD_CHANGE_USERNAME_REQUIRED = "passwordChange_username_required";	
	/**
	 * Password change values join a camel-case passwordChange prefix to mixed-case words with
	 * underscores. MIN_PASSWD_LENGTH_SIX_CHARACTERS lacks the prefix in its identifier but not in
	 * its value, and PASSWORD_EXPIRED has it in neither.
	 */
	public static final String PASSWORD_CHANGE_USERNAME_UNABLE_TO_VALIDATE = "passwordChange_username_UnableToValidate";
	public static final String PASSWORD_CHANGE_USERNAME_DOES_NOT_EXIST = "passwordChange_username_UserDoesNotExist";
   	public static final String PASSWORD_CHANGE_OLD_PASSWORD_REQUIRED = "passwordChange_oldPassword_required";
	public static final String PASSWORD_CHANGE_OLD_PASSWORD_UNABLE_TO_VALIDATE = "passwordChange_oldPassword_UnableToValidate";
	public static final String PASSWORD_CHANGE_OLD_PASSWORD_INVALID = "passwordChange_oldPassword_invalid";
	public static final String PASSWORD_CHANGE_NEW_CONFIRM_DONT_MATCH = "passwordChange_NewAndConfirmDoNotMatch";
	/**
	 * The six-character minimum appears only in this key's text. Nothing in this interface checks
	 * a password length, so changing a length rule elsewhere means reviewing this key's wording as
	 * well.
	 */
	public static final String MIN_PASSWD_LENGTH_SIX_CHARACTERS ="passwordChange_MinPwdLengthSixCharacters";
	public static final String PASSWORD_CHANGE_SUCCEEDED = "passwordChange_succeeded";
	public static final String PASSWORD_CHANGE_FAILED = "passwordChange_failed";
	public static final String PASSWORD_CHANGE_FAILED_MESSAGE = "passwordChange_failed_message";
	/**
	 * The advanced and non-advanced variants come in pairs, one for the failure message and one
	 * for the rules, with separate values. Each pair has to be kept in step by whoever uses them.
	 */
	public static final String PASSWORD_CHANGE_FAILED_FOR_ADVANCED_PASSWORD= "passwordChange_failed_for_advanced_passwords";
	public static final String PASSWORD_CHANGE_FAILED_FOR_NON_ADVANCED_PASSWORD= "passwordChange_failed_for_non_advanced_passwords";
    public static final String PASSWORD_CHANGE_RULES_FOR_ADVANCED_PASSWORD="passwordChange_rules_for_advanced_passwords";
    public static final String PASSWORD_CHANGE_RULES_FOR_NON_ADVANCED_PASSWORD="passwordChange_rules_for_non_advanced_passwords";
    public static final String PASSWORD_CHANGE_FAILED_UNABLE_TO_GET_USERS_FOR_LINUX_GROUP = "passwordChange_failed_UnableToGetUsersForLinuxGroup";
	public static final String PASSWORD_CHANGE_NEW_PASSWORD_REQUIRED = "passwordChange_newPassword_required";	
	public static final String PASSWORD_CHANGE_CONFIRM_NEW_PASSWORD_REQUIRED = "passwordChange_confirmNewPassword_required";
	public static final String PASSWORD_EXPIRED = "password_expired";
	public static final String PASSWORD_CHANGE_SELF = "passwordChange_self";
	public static final String PASSWORD_CHANGE_OTHER = "passwordChange_other";
	public static final String PASSWORD_CHANGE_MANAGER_PASSWORD_COULD_NOT_BE_PROPAGAGED_WITH_HA = "passwordChange_manager_password_unable_to_propagate_with_HA";
        
    // Validation
    public static final String VALUE_REQUIRED = "validation_generic_value_required";
    public static final String VALUE_INVALIDFORMAT = "validation_generic_value_invalidformat";
    public static final String VALUE_TOO_SHORT = "validation_generic_too_short";
    public static final String VALUE_TOO_LONG = "validation_generic_too_long";
    public static final String VALUE_INVALIDIP = "validation_generic_value_invalidip";
    public static final String VALUE_INVALIDNETMASK = "validation_generic_value_invalidnetmask";
    public static final String VALUE_INVALIDHOSTNAME = "validation_generic_value_invalidhostname";
    /**
     * This value is written a second time as the literal for SFTP_HOSTNAME_INCORRECT_FORMAT in the
     * backup validation block. Both identifiers therefore hold one interned string, and editing
     * either literal alone would make them diverge.
     */
    public static final String VALUE_INVALIDHOSTNAME_NOARG = "validation_generic_value_invalidhostname_noarg";
    public static final String VALUE_INVALIDDOMAIN = "validation_generic_value_invaliddomain";      
    public static final String VALUE_INVALIDSEARCHLIST = "validation_generic_value_invalidsearchlist";      
    public static final String VALUE_DUPLICATEIP = "duplicate_ipaddress";
  
    /**
     * The KEY_ values name items such as DNS servers, gateways, a search list and hostnames, where
     * the VALUE_ keys above name problems. DNS stays uppercase in two of them, and that case is
     * part of the text.
     */
    public static final String KEY_PRIMARY_DNS = "validation_primary_DNS";
    public static final String KEY_SECONDARY_DNS = "validation_secondary_DNS";
    public static final String KEY_DEFAULT_GATEWAY = "validation_default_gateway";
    public static final String KEY_IPV6_DEFAULT_GATEWAY = "validation_ipv6_default_gateway";
    public static final String KEY_DOMAIN_SEARCH_LIST = "validation_domain_search_list";
    public static final String KEY_CDOM_HOSTNAME = "validation_cdom_hostname";
    public static final String KEY_DOM0_HOSTNAME = "validation_dom0_hostname";
    //Dom0 Network Interface Settings Tab
    public static final String KEY_IP_OF = "validation_ip_of";
    // interface topology
    public static final String KEY_PHYSICAL_NETWORK_INTERFACE = "validation_physical_network_interface";
    /**
     * These two end in _of like KEY_IP_OF above. KEY_PHYSICAL_NETWORK_INTERFACE sits between them
     * under its own heading and has no such suffix.
     */
    public static final String KEY_NETMASK_OF = "validation_netmask_of";
    public static final String KEY_IPV6_OF = "validation_ipv6_of";
    //Dom0 bond Network Interface Settings Tab
    public static final String NETWORK_DUPLICATE_BOND_NAME = "validation_duplicate_bond_name";
    /**
     * Bond validation identifiers start with NETWORK_ while their values start with validation_. A
     * bond-name length rule is named here but not stated, so any limit comes from the code that
     * raises this key.
     */
    public static final String NETWORK_INVALID_BOND_NAME = "validation_invalid_bond_name";
    public static final String NETWORK_INVALID_BOND_NAME_TOO_LONG = "validation_invalid_bond_name_too_long";
    public static final String NETWORK_INTERFACES_NOT_CONNECTED = "validation_interfaces_not_connected";
    /**
     * This value, validation_ip_invalid, has no word for ARP or target, so its text is as generic
     * as its name is specific.
     */
    public static final String NETWORK_ARP_IP_TARGET_INVALID = "validation_ip_invalid";
    public static final String NETWORK_ARP_IP_TARGET_CANNOT_BE_EMPTY = "validation_arp_ip_target_cannot_be_empty";
    public static final String NETWORK_ARPMON_MUST_GREATER_THAN_ZERO = "validation_arp_interval_must_greater_than_zero";
    public static final String NETWORK_UPDELAY_MUST_GREATER_THAN_ZERO = "validation_updelay_must_greater_than_zero";
    public static final String NETWORK_DOWNDELAY_MUST_GREATER_THAN_ZERO = "validation_downdelay_must_greater_than_zero";
    /**
     * In these two values miimon comes first (validation_miimon_downdelay…), whereas the
     * identifiers put the delay word first. Only the value order matters for a match.
     */
    public static final String NETWORK_DOWNDELAY_MULTIPLE_OF_MIIMON = "validation_miimon_downdelay_must_multiple_miimon";
    public static final String NETWORK_UPDELAY_MULTIPLE_OF_MIIMON = "validation_miimon_updelay_must_multiple_miimon";
    public static final String NETWORK_MIIMON_MUST_GREATER_THAN_ZERO = "validation_miimon_must_greater_than_zero";
    //Bridge Tab
    public static final String KEY_BRIDGE = "validation_bridge";
    public static final String VALUE1_ON_VALUE2 = "validation_on";
    //IPV6 settings page
    public static final String IPV6_PREFIX_REQUIRED = "validation_ipv6_prefix_required";
    /**
     * Used twice and specified twice are separate keys with separate values (the second adds
     * same), so one cannot stand in for the other.
     */
    public static final String IPV6_PREFIX_INCONSISTENT = "validation_ipv6_prefix_inconsistent";
    public static final String NETWORK_INTERFACE_USED_TWICE = "validation_interface_used_twice";
    public static final String NETWORK_INTERFACE_SPECIFIED_TWICE = "validation_same_interface_specified_twice";
    public static final String KEY_DEDICATED_NIC ="validation_dedicated_nic";
    /**
     * The save failure and invalidation keys, and BOND_DELETE_IN_USE, share an action_network_
     * prefix.
     */
    public static final String NETWORK_SAVE_FAILURE = "action_network_saved_failure";
    public static final String NETWORK_SAVE_GENERAL_FAILURE = "action_network_saved_general_failure";
    public static final String NETWORK_SAVE_INVALID = "action_network_saved_invalidation";
    public static final String BOND_DELETE_IN_USE = "action_network_bond_delete_in_use";
    //Dom0 Network Settings
    public static final String NETWORK_SAVE_BEFORE_DOM0_CHANGE = "vsp_network_before_dom0_change";
    /**
     * The NETWORK_SAVE_ keys from here on use a vsp_network_ prefix, not the action_network_
     * prefix of the failure keys above, even though both sets of identifiers start NETWORK_SAVE_.
     */
    public static final String NETWORK_SAVE_ENABLE_IPV6 = "vsp_network_enable_ipv6";
    public static final String NETWORK_SAVE_GENERAL_NETWORK_SETTING = "vsp_network_general_network_settings";
    public static final String NETWORK_SAVE_BRIDGE_INFO_ON_DOM0 = "vsp_network_bridge_info_on_dom0";
    public static final String NETWORK_SAVE_INTERFACE_ON_DOM0 = "vsp_network_interface_on_dom0";
    public static final String NETWORK_SAVE_BOND_ON_DOM0 = "vsp_network_bond_on_dom0";
    public static final String NETWORK_SAVE_VIRTUAL_NETWORK_INTERFACE_ON_CDOM = "vsp_network_virtual_network_interface_on_cdom";
    public static final String NETWORK_SAVE_BRIDGE_INFO = "vsp_network_bridge_info";
    public static final String NETWORK_SAVE_OVF_ENV_PROPS = "vsp_network_ovf_env_props";
    public static final String NETWORK_SAVE_TELL_HA_ABOUT_NETWORK_CONFIG_CHANGE = "vsp_network_tell_ha_about_network_config_change";
    public static final String NETWORK_SAVE_DOM0_RESTART = "vsp_network_dom0_restart";
    public static final String NETWORK_SAVE_CDOM_RESTART = "vsp_network_cdom_restart";
    public static final String NETWORK_SAVE_DOM0_RESTART_WAIT = "vsp_network_dom0_restart_wait";
    public static final String NETWORK_SAVE_RUN_DEFERRED_COMMANDS = "vsp_network_run_deferred_commands";
    public static final String NETWORK_SAVE_APPLY_HA_NETWORK_CONFIG_CHANGE = "vsp_network_apply_ha_network_config_change";
    public static final String NETWORK_SAVE_APPLY_PMT = "vsp_network_apply_pmt";
    public static final String NETWORK_SAVE_AFTER_DOM0_CHANGE = "vsp_network_after_dom0_change";
    public static final String NETWORK_SAVE_INIT_IP_ADDRESSES = "vsp_network_init_ip_addresses";
    public static final String NETWORK_SAVE_TOMCAT_RESTART = "vsp_network_tomcat_restart";
    public static final String NETWORK_SAVE_SUCCESS = "vsp_network_success";   
    public static final String NETWORK_IPV6_SAVE_SUCCESS = "vsp_network_ipv6_success";
    /**
     * This bond status key alone uses a head_network_ prefix, and its value keeps the no_found
     * wording of the identifier.
     */
    public static final String NETWORK_BOND_STATUS_NO_FOUND = "head_network_bond_status_no_found";
    
    /* errors */
	public static final String ERROR_ON_REBOOT = "error.on.reboot";
	/**
	 * The error keys are dotted under error.on. ERROR_ON_TEMPLATE_LOAD adds a third segment, where
	 * the others have one word after on.
	 */
	public static final String ERROR_ON_STOP = "error.on.stop";
	public static final String ERROR_ON_START = "error.on.start";
	public static final String ERROR_ON_TEMPLATE_LOAD = "error.on.template.load";	
	public static final String ERROR_ON_SERVER_SHUTDOWN = "error.on.server.shutdown";
	
	/**
	 * The log viewer has a single underscored key of its own.
	 */
	public static final String LOGVIEWER_NO_LOGS = "logviewer_no_logs";
	
	//Login
	public static final String LOGIN_FAILED = "login_failed";
	/**
	 * The password-expired login key differs from PASSWORD_EXPIRED in the password block by its
	 * login_failed_ prefix, so the two are distinct strings.
	 */
	public static final String LOGIN_FAILED_PASSWORD_EXPIRED = "login_failed_password_expired";
	public static final String LOGIN_UNABLE_TO_DETERMINE_IF_ASG_USER = "login_unable_to_determine_if_asg_user";
	
	//User Management
	public static final String USER_ADDED_SUCCESS = "user_created_success";
	/**
	 * In this group the added constant's value says user_created_success rather than added. The
	 * deletion keys use deleted and deletion as their identifiers do.
	 */
	public static final String USER_DELETED_SUCCESS = "user_deleted_success";
	public static final String USER_DELETION_FAILED = "user_deletion_failed";
	
	//HA status constants
	public static final String HA_STATUS_RUNNING = "ha_status_running";
	/**
	 * The HA status values share a ha_status_ prefix. Those for a node's role add on_ before
	 * preferred, standby or unknown.
	 */
	public static final String HA_STATUS_STOPPED = "ha_status_stopped";
	public static final String HA_STATUS_CONFIGURED = "ha_status_configured";
	public static final String HA_STATUS_ON_PREFERRED = "ha_status_on_preferred";
	public static final String HA_STATUS_ON_STANDBY = "ha_status_on_standby";
	public static final String HA_STATUS_ON_UNKNOWN = "ha_status_on_unknown";
	public static final String HA_STATUS_NOT_CONFIGURED = "ha_status_not_configured";
		
	/**
	 * The sync status values keep abbreviations that their identifiers spell out: the paused value
	 * ends pausedsyn without a c, and the waiting value ends wait_fc.
	 */
	public static final String HA_DRBD_STATUS_CONNECTED = "ha_drbd_status_connected";
	public static final String HA_DRBD_STATUS_SYNCING = "ha_drbd_status_syncing";
	public static final String HA_DRBD_STATUS_PAUSED_SYNC = "ha_drbd_status_pausedsyn";
	public static final String HA_DRBD_STATUS_NOT_USED = "ha_drbd_status_not_used";
	public static final String HA_DRBD_STATUS_STANDALONE = "ha_drbd_status_standalone";
	public static final String HA_DRBD_STATUS_WAITING_FC = "ha_drbd_status_wait_fc";
	
	//HA page.
	public static final String HA_REMOTE_CDOM_ADDRESS_VALID = "action.ha.remote_cdom_address.valid";
	/**
	 * The first three HA page values are dotted under action.ha., and the rest are underscored
	 * with camel-case operation names such as clusterCreation, crmStart and pauseSync. The remote
	 * password value reads remote_node_cdom_password, not remote domain.
	 */
	public static final String HA_REMOTE_CDOM_ADDRESS_EQUALS = "action.ha.remote_cdom_address.equals";
	public static final String HA_REMOTE_DOMAIN_PASSWORD_REQUIRED  = "action.ha.remote_node_cdom_password.required";
	public static final String HA_CLUSTER_CREATION_FAILED = "ha_clusterCreation_failed";
	public static final String HA_CLUSTER_CREATION_NO_CDOM = "ha_clusterCreation_noCdom";
	public static final String HA_CLUSTER_CREATION_SUCCESS = "ha_clusterCreation_success";
	public static final String HA_CLUSTER_REMOVAL_SUCCESS = "ha_clusterRemoval_success";
	public static final String HA_CLUSTER_REMOVAL_FAILED = "ha_clusterRemoval_failed";	
	public static final String HA_CLUSTER_START_SUCCESS = "ha_clusterStart_success";
	public static final String HA_CLUSTER_START_ERR_PLATFORM_VERSIONS = "ha_clusterStart_err_platform_versions";
	public static final String HA_CLUSTER_START_ERR_XOVER_CONN = "ha_clusterStart_err_xover_conn";
	public static final String HA_CLUSTER_START_ERR_NET_SETTINGS = "ha_clusterStart_err_net_settings";
	public static final String HA_CRM_START_SUCCESS = "ha_crmStart_success";
	public static final String HA_CRM_START_FAILED = "ha_crmStart_failed";
	public static final String HA_CRM_STOP_SUCCESS = "ha_crmStop_success";
	public static final String HA_CRM_STOP_FAILED = "ha_crmStop_failed";
	public static final String HA_SWITCH_OVER_SUCCESS = "ha_clusterSwitchOver_success";
	public static final String HA_CHANGE_SYNC_SPEED_SUCCESS = "ha_changeSyncSpeed_success";
	public static final String HA_PAUSE_SYNC_SUCCESS = "ha_pauseSync_success";
	public static final String HA_PAUSE_SYNC_FAILED  = "ha_pauseSync_failed";
	public static final String HA_RESUME_SYNC_SUCCESS = "ha_resumeSync_success";
	public static final String HA_RESUME_SYNC_FAILED  = "ha_resumeSync_failed";
	/**
	 * The success and failed keys for one operation are not always adjacent. The switch-over,
	 * sync-speed and cluster-start failures come after other pairs, so search by value when
	 * matching them up.
	 */
	public static final String HA_CHANGE_SYNC_SPEED_FAILED = "ha_changeSyncSpeed_failed";
	public static final String HA_SWITCH_OVER_FAILED = "ha_clusterSwitchOver_failed";	
	public static final String HA_CLUSTER_START_FAILED = "ha_clusterStart_failed";
	public static final String HA_CLUSTER_STOP_SUCCESS = "ha_clusterStop_success";
	public static final String HA_CLUSTER_STOP_FAILED = "ha_clusterStop_failed";
	public static final String HA_STATUS_RETRIEVE_FAILED = "ha_status_retrieve_failed";
	
	/**
	 * The HA check task values share ha_check_ha_task_. The disconnection value spells out
	 * disconnected, and the space before the semicolon has no effect.
	 */
	public static final String HA_CHECK_HA_TASK_ERROR = "ha_check_ha_task_error";
	public static final String HA_CHECK_HA_TASK_FAILED = "ha_check_ha_task_failed";
	public static final String HA_CHECK_HA_TASK_REM_CRM = "ha_check_ha_task_rem_crm";
	public static final String HA_CHECK_HA_TASK_LOC_CRM = "ha_check_ha_task_loc_crm";
	public static final String HA_CLUSTER_REBOOT_SUCCESS = "ha_clusterReboot_success";
	public static final String HA_CLUSTER_REBOOT_FAILED = "ha_clusterReboot_failed";
	public static final String HA_CLUSTER_SHUTDOWN_SUCCESS = "ha_clusterShutdown_success";
	public static final String HA_CLUSTER_SHUTDOWN_FAILED = "ha_clusterShutdown_failed";
	public static final String HA_CHECK_HA_TASK_REM_PUB_NIC = "ha_check_ha_task_rem_pub_nic";
	public static final String HA_CHECK_HA_TASK_REM_XO_NIC = "ha_check_ha_task_rem_xo_nic";
	public static final String HA_CHECK_HA_TASK_DRBD_DISCONN = "ha_check_ha_task_drbd_disconnected" ;
	public static final String HA_CHECK_HA_TASK_DRBD_SYNCING = "ha_check_ha_task_drbd_syncing";
	public static final String HA_CHECK_HA_TASK_DRBD_PAUSED = "ha_check_ha_task_drbd_paused";
	
	//STONITH strings for the HA page
	public static final String HA_STONITH_IPADDRESS_INVALID = "ha_stonith_ipaddress_required";
	/**
	 * HA_STONITH_IPADDRESS_INVALID, declared just above, holds a value ending ipaddress_required,
	 * so its text and its identifier name different conditions.
	 */
	public static final String HA_STONITH_USERNAME_REQUIRED = "ha_stonith_username_required";
	public static final String HA_STONITH_KEY_REQUIRED = "ha_stonith_key_required";
	
	/**
	 * The remote STONITH keys repeat the local three with remote_ added after stonith_, and the IP
	 * address one again ends in required.
	 */
	public static final String HA_STONITH_REMOTE_IPADDRESS_INVALID = "ha_stonith_remote_ipaddress_required";
	public static final String HA_STONITH_REMOTE_USERNAME_REQUIRED = "ha_stonith_remote_username_required";
	public static final String HA_STONITH_REMOTE_KEY_REQUIRED = "ha_stonith_remote_key_required";
	
	public static final String HA_STONITH_IP_EQUALS = "ha_stonith_ip_equals";
	public static final String HA_STONITH_RETRIEVE_FAILED = "ha_stonith_retrieve_failed";
	public static final String HA_STONITH_SAVE_FAILED = "ha_stonith_save_failed";
	public static final String HA_STONITH_SAVE_SUCCESS = "ha_stonith_save_success";
	
	/**
	 * These identifiers say VSP_CONFIG, but their values use a vmm_configure_ prefix with
	 * mixed-case segments such as Proxy_Address and WebLMPort. The two saving keys are the
	 * exception and use vsp_configure_.
	 */
	public static final String VSP_CONFIG_PROXY_ADDRESS_REQUIRED = "vmm_configure_Proxy_Address_required";
	public static final String VSP_CONFIG_PROXY_PORT_REQUIRED = "vmm_configure_Proxy_Port_required";
	public static final String VSP_CONFIG_PROXY_NOT_REACHED = "vmm_configure_Proxy_not_reached";
	public static final String VSP_CONFIG_PROXY_INVALID = "vmm_configure_Proxy_invalid";
	public static final String VSP_CONFIG_WEBLM_ADDRESS_INVALID = "vmm_configure_WebLM_Address_invalid";
	public static final String VSP_CONFIG_WEBLMPORT_FORMAT = "vmm_configure_WebLMPort_format";
	public static final String VSP_CONFIG_SAVING_FAILED = "vsp_configure_saving_failed";
	public static final String VSP_CONFIG_SAVING_SUCCESS = "vsp_configure_saving_success";
	public static final String VSP_CONFIG_SYSLOG_IPADDRESS_REQUIRED = "vmm_configure_SysLog_IPAddress_required";
	public static final String VSP_CONFIG_PROXYPORT_FORMAT = "vmm_configure_ProxyPort_format";	
	
	//EPW page.
	public static final String EPW_PROXY_INVALID = "epw_proxy_invalid";	
	
	/**
	 * The VM install keys are underscored and separate from the dotted install. keys at the top.
	 */
	public static final String INSTALL_VM_IPADDRESS_REQUIRED = "install_vm_ipaddress_required";
	public static final String INSTALL_VM_HOSTNAME_REQUIRED  = "install_vm_hostname_required";
	
	/**
	 * The value abbreviates date to dt, so a search for the full identifier words will not find
	 * it.
	 */
	public static final String SERVER_DATE_UPDATE_SUCCESSFUL = "server_dt_success";
	
	/**
	 * A second set of install keys, underscored under install_, covers local files and templates.
	 * It is distinct from the dotted install. keys near the top, so the separator tells the two
	 * sets apart.
	 */
	public static final String INSTALL_PROCESS_FILE_FAILED = "install_process_file_failed"; 
	public static final String INSTALL_LOCAL_FILE_REQUIRED = "install_local_file_required"; 
	public static final String INSTALL_TEMPLATE_EXTENSION_INCORRECT = "install_template_extension_incorrect"; 
	public static final String INSTALL_STORE_TEMPLATE_FAILED = "install_store_template_failed"; 
	public static final String INSTALL_PARSE_TEMPLATE_FAILED = "install_parse_template_failed"; 
	public static final String INSTALL_TEMPLATE_NOT_VALID = "install_template_not_valid"; 
	public static final String INSTALL_CREATE_TEMPLATE_DIRECTORY_FAILED = "install_create_template_directory_failed"; 
	public static final String INSTALL_TEMPLATE_LAUNCHED = "install_template_launched";
	public static final String INSTALL_FILE_REQUIRED = "install_file_required";
	public static final String INSTALL_FILE_INVALID = "install_file_invalid";
	public static final String INSTALL_UPLOAD_ZIP_FAILED = "install_upload_zip_failed";
	
	/**
	 * Workflow errors have a general key and a delete-specific key.
	 */
	public static final String WORKFLOW_ERROR = "workflow_error";
	public static final String WORKFLOW_DELETE_ERROR = "workflow_delete_error";
	
	/**
	 * The device keys are dotted and lead with the device name, usb or cddvd, then
	 * device.communication.error. The local file keys use a local.file. prefix.
	 */
	public static final String UNABLE_TO_COMMUNICATE_WITH_USB_DEVICE = "usb.device.communication.error";
	public static final String UNABLE_TO_COMMUNICATE_WITH_CDDVD_DEVICE = "cddvd.device.communication.error";	
	public static final String LOCAL_FILE_NOT_SPECIFIED = "local.file.not.specified";
	public static final String LOCAL_FILE_EXT_MSG = "local.file.extension.msg";	
	
    /**
     * These error keys are dotted under error. and overlap in topic with the manifest and platform
     * upgrade download keys above, but they are separate strings.
     */
    public static final String ERROR_UPLOADING_FILE = "error.uploading.file";      
    public static final String ERROR_SAVING_MANIFEST = "error.saving.manifest";
    public static final String ERROR_SAVING_IMAGE = "error.saving.image";
    public static final String ERROR_DOWNLOADING_MANIFEST = "error.downloading.manifest";
    public static final String ERROR_PARSING_MANIFEST = "error.parsing.manifest";
    
    
	/**
	 * The two file-removal keys differ only by an _on_dom0 suffix.
	 */
	public static final String FAILED_TO_REMOVE_FILE = "failed_to_remove_file";
	public static final String FAILED_TO_REMOVE_FILE_ON_DOM0 = "failed_to_remove_file_on_dom0";
	
	//EPW
	public static final String EPW_ERROR = "epw_error";
	/**
	 * The numbered variants differ from the base key only by the suffix digit, and that digit is
	 * part of the key text.
	 */
	public static final String EPW_ERROR_1 = "epw_error_1";
	public static final String EPW_ERROR_2 = "epw_error_2";
	public static final String EPW_ERROR_3 = "epw_error_3";
	public static final String EPW_ERROR_4 = "epw_error_4";
	public static final String EPW_CLEANUP_ERROR = "epw_cleanup_error";
	
	//KeyboardLayout
	public static final String KEYBOARDLAYOUT_SUPPORTED = "keyboardlayout_notsupported";
	/**
	 * KEYBOARDLAYOUT_SUPPORTED, declared just above, holds the notsupported value, and this update
	 * key's value ends in failure, not the failed of its identifier.
	 */
	public static final String KEYBOARDLAYOUT_UPDATE_FAILED = "keyboardlayout_update_failure";
	
	//CPU and Memory Usage chart
    public static final String STATS_USED_MEM_BYTES_LABEL = "stats_used_mem_bytes_label";
    /**
     * The memory, network, volume group and block statistics values all end in _label, matching
     * their identifiers. The labels are plain keys and carry no units or numbers themselves.
     */
    public static final String STATS_AVAILABLE_MEM_BYTES_LABEL = "stats_available_mem_bytes_label";	
    public static final String STATS_PERM_GEN_USED_BYTES_LABEL = "stats_perm_gen_used_bytes_label";
    public static final String STATS_PERM_GEN_AVAIL_BYTES_LABEL = "stats_perm_gen_avail_bytes_label";
    public static final String STATS_PERCENT_CPU_LABEL = "stats_percent_cpu_label";
    public static final String STATS_MEM_BYTES_LABEL = "stats_mem_bytes_label";
    public static final String STATS_MEM_COMMITTED_AS_LABEL = "stats_mem_committed_as_label";
    public static final String STATS_MEM_SLAB_LABEL = "stats_mem_slab_label";           
    public static final String STATS_NET_TX_LABEL = "stats_net_tx_label";           
    public static final String STATS_NET_RX_LABEL = "stats_net_rx_label";           
    public static final String STATS_VOLGROUP00_SIZE_LABEL = "stats_volgroup00_size_label";           
    public static final String STATS_VOLGROUP00_FREE_LABEL = "stats_volgroup00_free_label";
    public static final String STATS_SDA_BLKS_READ_LABEL = "stats_sda_blks_read_label";
    public static final String STATS_SDA_BLKS_WRITTEN_LABEL = "stats_sda_blks_written_label";
    public static final String STATS_LOAD_AVERAGE_LABEL = "stats_load_average_label";
    /**
     * The query keys from here use a singular stat_ prefix in both identifier and value, while the
     * label keys above use stats_, so the two prefixes must not be merged.
     */
    public static final String STAT_DURATION_REQUIRED = "stat_duration_required";
    public static final String STAT_INTERVAL_INVALID = "stat_interval_invalid";
    public static final String STAT_START_DATE_REQUIRED = "stat_start_date_required";
    public static final String STAT_END_DATE_REQUIRED = "stat_end_date_required";
    public static final String STAT_ERROR_CSV_DOWNLOAD = "stat_error_csv_download";
    public static final String STAT_DOMAIN_REQUIRED = "stat_domain_required";
    public static final String STAT_NO_DATA_COLLECTED = "stat_no_data_collected";
    
    /**
     * The integer and double format keys carry no area prefix, so any page can share them.
     */
    public static final String INTEGER_FORMAT_INVALID = "integer_format_invalid";
    public static final String INTEGER_VALUE_INVALID = "integer_value_invalid";
    public static final String DOUBLE_FORMAT_INVALID = "double_format_invalid";
    
    //Head network
    
    public static final String STATIC_ROUTE_MANDATORY = "static_route_mandatory";
	/**
	 * The static route keys share a static_route_ prefix. STATIC_ROUTE_FORMAT and
	 * STATIC_ROUTE_WRONG_FORMAT are separate strings.
	 */
	public static final String STATIC_ROUTE_SERVICE_INTERFACE = "static_route_service_interface";
	public static final String STATIC_ROUTE_WRONG_FORMAT = "static_route_wrong_format";
	public static final String STATIC_ROUTE_ETHERNET_NOT_CONFIGURED = "static_route_ethernet_not_configured";	
	public static final String STATIC_ROUTE_FORMAT = "static_route_format";
	public static final String STATIC_ROUTE_ADD_ERROR = "static_route_add_error";
	public static final String STATIC_ROUTE_ADD_SUCCESS = "static_route_add_success";
	
	//Alarm Configuration
	public static final String ALARM_PROPS_LOAD_ERROR = "alarm_props_load_error";
	/**
	 * Alarm and config properties each have a load key and a save key, and all four values end in
	 * _error.
	 */
	public static final String CONFIG_PROPS_LOAD_ERROR = "config_props_load_error";
	public static final String ALARM_PROPS_SAVE_ERROR = "alarm_props_save_error";
	public static final String CONFIG_PROPS_SAVE_ERROR = "config_props_save_error";
	
	/*
	 * Patch
	*/
	public static final String PATCH_INVALID_MEDIA = "patch_invalid_media";
	/**
	 * The patch keys are underscored, but FILE_NULL_URL is dotted as file.url.null and has no
	 * patch prefix. PATCH_NULL_URL is a separate underscored key for the same condition.
	 */
	public static final String PATCH_INVALID_URL = "patch_invalid_url";
	public static final String FILE_NULL_URL = "file.url.null";
	public static final String PATCH_NO_FILE_FOUND_ON_URL = "patch_no_file_found_on_url";
	public static final String PATCH_NO_FILE_FOUND_ON_USB = "patch_no_file_found_on_usb";
	public static final String PATCH_NO_FILE_FOUND_ON_CD_DVD = "patch_no_file_found_on_cd_dvd";
	public static final String PATCH_NULL_URL = "patch_url_null";
	public static final String PATCH_CREATE_DIRECTORY_FAILED= "patch_create_directory_failed"; 
	public static final String PATCH_DOWNLOAD_FAILURE = "patch_download_failure";
	public static final String PATCH_UPLOAD_FAILURE = "patch_upload_failure";
	public static final String PATCH_PARSE_FAILURE = "patch_parse_failure";
	public static final String PATCH_REMOVEFILE_FAILURE = "patch_removefile_failure";
	public static final String PATCH_SAVE_FAILURE = "patch_save_failure";
	public static final String PATCH_INSTALL_FAILURE = "patch_install_failure";
	public static final String PATCH_REMOVE_FAILURE = "patch_remove_failure";
	public static final String PATCH_ACTIVATE_FAILURE = "patch_activate_failure";
	public static final String PATCH_DEACTIVATE_FAILURE = "patch_deactivate_failure";
	public static final String PATCH_QUERY_FAILURE = "patch_query_failure";
	/**
	 * Success values shorten to succ, as their identifiers do, so a search for success will miss
	 * them.
	 */
	public static final String PATCH_INSTALL_SUCC = "patch_install_succ";
	public static final String PATCH_REMOVE_SUCC = "patch_remove_succ";
	public static final String PATCH_ACTIVATE_SUCC = "patch_activate_succ";
	public static final String PATCH_DEACTIVATE_SUCC = "patch_deactivate_succ";
	public static final String PATCH_QUERY_SUCC = "patch_query_succ";
	public static final String PATCH_REMOVEFILE_SUCC = "patch_removefile_succ";
	/**
	 * The in-progress patch keys use present participles (installing, removing, activating,
	 * deactivating), and PATCH_INPROCESSING joins in and processing with no separator.
	 */
	public static final String PATCH_INSTALLING = "patch_installing";
	public static final String PATCH_REMOVING = "patch_removing";
	public static final String PATCH_ACTIVATING = "patch_activating";
	public static final String PATCH_DEACTIVATING = "patch_deactivating";
	public static final String PATCH_INPROCESSING = "patch_inprocessing";

	/*
	* Cd DVD message
	*/
	public static final String CD_DVD_EJECTED_SUCCESS = "cd_dvd_ejected_success";
	
	/**
	 * Backup & Restore messages
	 */
	//SCHEDULE BACKUP
	public static final String SCHEDULE_BACKUP_FAILURE = "schedule.backup.failure";
	/**
	 * The backup and restore keys return to dots. The schedule, backup-now and cancel subgroups
	 * each have a success key and a failure key.
	 */
	public static final String SCHEDULE_BACKUP_SUCCESS = "schedule.backup.success";
	
	//BACKUP NOW
	public static final String BACKUP_NOW_FAILURE = "backup.now.failure";
	/**
	 * BACKUP_SUCCESS and BACKUP_NOW_SUCCESS have different values, backup.success and
	 * backup.now.success, so they are not interchangeable.
	 */
	public static final String BACKUP_SUCCESS = "backup.success";
	public static final String BACKUP_SCRIPT_FAILURE = "backup.script.failure";
	public static final String BACKUP_TRANSFER_FAILURE = "backup.transfer.failure";
	public static final String BACKUP_NOW_SUCCESS = "backup.now.success";
	
	//CANCEL SCHEDULE
	
	public static final String CANCEL_SCHEDULE_FAILURE = "cancel.schedule.failure";
	/**
	 * Cancelling a schedule has its own pair of keys, separate from the schedule backup pair.
	 */
	public static final String CANCEL_SCHEDULE_SUCCESS = "cancel.schedule.success";
	
	//Validation Messages
	public static final String SCHEDULE_FREQUENCY_REQUIRED = "schedule.frequency.required";
	/**
	 * The schedule validation values join two words into one segment, such as starttime,
	 * maxarchive and sftphostname, where their identifiers separate them.
	 */
	public static final String SCHEDULE_START_TIME_REQUIRED = "schedule.starttime.required";
	public static final String SCHEDULE_MAX_ARCHIVE_REQUIRED = "schedule.maxarchive.required";
	public static final String SCHEDULE_EMAIL_ADDRESS_REQUIRED = "schedule.emailaddress.required";
	public static final String SCHEDULE_EMAIL_ADDRESS_INVALID  = "schedule.emailaddress.invalid";
	public static final String SCHEDULE_EMAIL_MAIL_SERVER_REQUIRED  = "schedule.mailserver.required";
	public static final String SCHEDULE_EMAIL_MAIL_SERVER_INVALID  = "schedule.mailserver.invalid";
	public static final String SCHEDULE_SFTP_HOSTNAME_REQUIRED = "schedule.sftphostname.required";
	/**
	 * This value repeats VALUE_INVALIDHOSTNAME_NOARG exactly, so the two constants are equal and,
	 * being literals, the same interned object. A single switch cannot list both as case labels,
	 * because a duplicate case label is a compile error.
	 */
	public static final String SFTP_HOSTNAME_INCORRECT_FORMAT = "validation_generic_value_invalidhostname_noarg";

	
	/**
	 * The SFTP connection and directory keys here are under schedule., and the restore block has
	 * its own SFTP keys under restore., so the two do not share text.
	 */
	public static final String SCHEDULE_SFTP_CONNECTION_ERROR = "schedule.sftpconnection.error";
	public static final String SCHEDULE_SFTP_DIRECTORY_REQUIRED = "schedule.sftpdirectory.required";
	public static final String SCHEDULE_SFTP_DIRECTORY_ERROR = "schedule.sftpdirectory.error";
	public static final String SCHEDULE_SFTP_USERNAME_REQUIRED = "schedule.sftpusername.required";
	public static final String SCHEDULE_SFTP_PASSWORD_REQUIRED = "schedule.sftppassword.required";
	
	//RESTORE
	public static final String RESTORE_ARCHIVE_REQUIRED = "restore.archive.required";
	/**
	 * The restore keys are dotted under restore. and cover archive choice, SFTP access and upload.
	 */
	public static final String RESTORE_ARCHIVE_INVALID = "restore.archive.invalid";
	public static final String RESTORE_ARCHIVE_SUCCESS = "restore.archive.success";
	public static final String RESTORE_NO_ARCHIVE_FOUND = "restore.no.archive.found";
	public static final String RESTORE_SFTP_CONNECTION_ERROR = "restore.sftp.connection.error";
	public static final String RESTORE_SFTP_DIRECTORY_ERROR ="restore.sftp.directory.error";
	public static final String RESTORE_SFTP_FILE_ERROR = "restore.sftp.file.error";
	public static final String RESTORE_UPLOAD_FILE_ERROR = "restore.upload.file.error";
	/**
	 * This value, archive_file_invalid, is underscored and has no restore prefix, unlike every
	 * other key in its block.
	 */
	public static final String RESTORE_UPLOAD_EXTENSION_ERROR = "archive_file_invalid";
	
    //Resource Control
	public static final String VA_DETAIL_HEADER = "vadetail.header";
	/**
	 * The appliance detail values are dotted under vadetail. The shutdown and restart variants
	 * join their last segment with an underscore (header_shutdownrestart).
	 */
	public static final String VA_DETAIL_SUBHEADER = "vadetail.subheader";
	public static final String VA_DETAIL_HEADER_RESTART_SHUTDOWN = "vadetail.header_shutdownrestart";
	public static final String VA_DETAIL_SUBHEADER_RESTART_SHUTDOWN = "vadetail.subheader_shutdownrestart";
	/**
	 * The four CPU time keys differ only in their unit word, day, hour, minute or second.
	 */
	public static final String CPU_TIME_DAY = "cpu_time_day";
	public static final String CPU_TIME_HOUR = "cpu_time_hour";
	public static final String CPU_TIME_MINUTE = "cpu_time_minute";
	public static final String CPU_TIME_SECOND = "cpu_time_second";
	
	//Security Configuration
	public static final String SECURITY_LOAD_FAILURE = "security_load_failure";
	/**
	 * The save invalidation value ends in invalidation, like NETWORK_SAVE_INVALID, while its
	 * identifier ends INVALID.
	 */
	public static final String SECURITY_SAVE_SUCCESS = "security_save_success";
	public static final String SECURITY_SAVE_FAILURE = "security_save_failure";
	public static final String SECURITY_SAVE_INVALID = "security_save_invalidation";
	public static final String SECURITY_GRUB_PASSWORD_NOT_SET = "security_grub_password_not_set";
	public static final String SECURITY_GRUB_PASSWORD_NOT_MATCH = "security_grub_password_not_match";
	public static final String SECURITY_ROOT_PASSWORD_NOT_CORRECT = "security_root_password_not_correct";
	public static final String SECURITY_ROOT_PASSWORD_NOT_ENTERED = "security_root_password_not_entered";

	/**
	 * Each domain gets a block_all key and add_ keys naming what is added, such as the other
	 * domain, localhost, a service port or slapd.
	 */
	public static final String SECURITY_CDOM_BLOCK_ALL = "security_cdom_block_all";
	public static final String SECURITY_DOM0_BLOCK_ALL = "security_dom0_block_all";
	public static final String SECURITY_CDOM_ADD_DOM0 = "security_cdom_add_dom0";
	public static final String SECURITY_CDOM_ADD_LOCALHOST = "security_cdom_add_localhost";
	public static final String SECURITY_CDOM_ADD_SERVICE_PORT = "security_cdom_add_service_port";
	public static final String SECURITY_DOM0_ADD_CDOM = "security_dom0_add_cdom";
	public static final String SECURITY_DOM0_ADD_SERVICE_PORT = "security_dom0_add_service_port";
	public static final String SECURITY_DOM0_ADD_SLAPD = "security_dom0_add_slapd";
	
	/**
	 * The banner values write some limits as words (eighty, nineteen) and one as digits (1500).
	 * The identifier spells EIGTY while the value spells eighty, and only the value is matched.
	 */
	public static final String SECURITY_LOGIN_BANNER_AND_HEADER_BOTH_REQUIRED = "security_login_banner_and_header_both_required";
	public static final String SECURITY_LOGIN_BANNER_HEADER_MORE_THAN_ONE_LINE = "security_login_banner_header_more_than_one_line";
	public static final String SECURITY_LOGIN_BANNER_HEADER_MORE_THAN_EIGTY_CHARS = "security_login_banner_header_more_than_eighty_chars";
	public static final String SECURITY_LOGIN_BANNER_CANNOT_BE_MORE_THAN_NINETEEN_LINES = "security_login_banner_cannot_be_more_than_nineteen_lines";
	public static final String SECURITY_LOGIN_BANNER_CANNOT_BE_MORE_THAN_1500_CHARACTERS = "security_login_banner_cannot_be_more_than_1500_chars";
	public static final String SECURITY_LOGIN_BANNER_CANNOT_BE_READ = "security_login_banner_cannot_be_read";
	public static final String SECURITY_LOGIN_BANNER_DELETED_SUCCESSFULLY = "security_login_banner_deleted_successfully";
	public static final String SECURITY_LOGIN_BANNER_NOT_CURRENTLY_CONFIGURED = "security_login_banner_not_currently_configured";
	public static final String SECURITY_LOGIN_BANNER_CANNOT_BE_DELETED = "security_login_banner_unable_to_delete";
	/**
	 * This value says configuration where the identifier says SETTINGS. The HA secondary keys
	 * after it name auditd and a debugging tool.
	 */
	public static final String SECURITY_SETTINGS_COULD_NOT_BE_PROPAGAGED_WITH_HA = "security_configuration_could_not_be_propagated_with_ha";
	public static final String SECURITY_AUDITD_FAILED_TO_START_ON_SECONDARY = "security_auditd_failed_to_start_on_secondary";
	public static final String SECURITY_FAILED_TO_REMOVE_DEBUGGING_TOOL_ON_SECONDARY =  "security_failed_to_remove_debugging_tool_on_secondary";
	
	//Announcements
	public static final String PLDS_INVALID_SSO_CREDENTIALS = "plds_invalid_sso_credentials";
	/**
	 * The announcement values are underscored. PLDS_WS_NOT_AUTH holds plds_not_auth_ws with ws
	 * moved to the end, and DA_ERROR and URL_ERROR carry no shared prefix.
	 */
	public static final String PLDS_SSO_ERROR = "plds_sso_error";
	public static final String PLDS_SSO_URL_PROXY_ERROR = "plds_sso_url_proxy_error";
	public static final String PLDS_SSO_URL_SSL_ERROR = "plds_sso_url_ssl_error";
	public static final String PLDS_WS_NOT_AUTH = "plds_not_auth_ws";
	public static final String PLDS_WS_ERROR = "plds_ws_error";
	public static final String DA_ERROR = "da_error";
	public static final String URL_ERROR = "url_error";
	public static final String PLDS_SSO_URL_ERROR = "plds_sso_url_error";
	public static final String PLDS_WS_URL_ERROR = "plds_ws_url_error";
	public static final String PLDS_WS_URL_PROXY_ERROR = "plds_ws_url_proxy_error";
	public static final String PLDS_WS_URL_SSL_ERROR = "plds_ws_url_ssl_error";
	public static final String PLDS_AKAMAI_ERROR = "plds_akamai_error";
	public static final String PLDS_AKAMAI_URL_ERROR = "plds_akamai_url_error";
	public static final String PLDS_AKAMAI_URL_PROXY_ERROR = "plds_akamai_url_proxy_error";
	public static final String PLDS_AKAMAI_URL_SSL_ERROR = "plds_akamai_url_ssl_error";
	/**
	 * The value reads trap_receiver, while the identifier spells REECEIVER.
	 */
	public static final String TRAP_REECEIVER_INVALID_PRODUCTID = "trap_receiver_invalid_productid";
	
	//LDAP Configuration
	public static final String LDAP_SEARCH_CONTROL_OBJECT_SCOPE = "ldap_search_OBJECT_SCOPE";
	/**
	 * Each scope value keeps an uppercase suffix after a lowercase prefix, and that case is part
	 * of the key. The suffixes spell the three search scope names that JNDI's SearchControls
	 * defines: object, one level and subtree.
	 */
	public static final String LDAP_SEARCH_CONTROL_ONELEVEL_SCOPE = "ldap_search_ONELEVEL_SCOPE";
	public static final String LDAP_SEARCH_CONTROL_SUBTREE_SCOPE = "ldap_search_SUBTREE_SCOPE";
	/**
	 * The filter examples value uses an enterprise_ldap_ prefix, unlike the ldap_search_ scope
	 * keys above.
	 */
	public static final String LDAP_FILTER_EXAMPLES  = "enterprise_ldap_filter_examples";
}
