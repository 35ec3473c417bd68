/*
 * Shows the installed XML authentication file and replaces it with an uploaded one, within a Seam
 * conversation-scoped JSF action. load parses the file chosen by getAuthFileLocation into string
 * fields and a certificate list, and takes the install date and time from the file's modification
 * time. An upload is captured by richUploadListener. processUploadedFile then checks it with
 * loadauth in test mode, copies it to Dom0 and installs it there, asks the HA executor to
 * synchronise, attaches it to each guest VM of the installed template, installs it on this host
 * and reloads. The force flag, set by the page or by a matching AFID, is read by validate and by
 * both install steps, and init clears it on each reload.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conversation scope keeps the parsed fields, the upload item and the flags alive across the
 * requests of one upload; load joins or starts that conversation.
 */
@Scope(ScopeType.CONVERSATION)
@Name("authFileAction")
public class AuthFileAction extends VABaseAction {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper
			.getLogger(AuthFileAction.class);

	/**
	 * Tag names looked up with getElementsByTagName; reload reads the first group through
	 * getXmlElement, and getCerts reads the last three for each certificate entry.
	 */
	private static final String AFID = "AFID";
	private static final String PRODUCT = "Product";
	private static final String RELEASE = "Release";
	private static final String GENDATE = "GenDate";
	private static final String GENTIME = "GenTime";
	private static final String AFSREQUESTTYPE = "AFSRequestType";
	private static final String ASGKEY = "ASGKey";
	private static final String PASSWORD = "Password";
	private static final String AFSREQUESTID = "AFSRequestID";
	private static final String APPLICATIONCERT = "ApplicationCert";
	private static final String APPLICATIONNAME = "ApplicationName";
	private static final String CN = "CN";


	//ASG ERROR CODES
	private static final int ASG_GEN_ERR = 15;
	/**
	 * Exit codes of loadauth that displayErrorMessage turns into messages; 15 and 20 have no case
	 * there and get the generic message, as does any other non-zero code.
	 */
	private static final int ASG_WRONG_KEY = 20;
	private static final int ASG_ILLEGAL_RPOD_ID = 25;
	private static final int ASG_WRONG_SIGN = 30;
	private static final int ASG_WRONG_AUTH_FILE_ID = 35;
	private static final int ASG_FILE_IS_TOO_OLD = 40;
	private static final int ASG_WRONG_PRODUCT = 45;
	private static final int ASG_WRONG_RELEASE = 50;
	@In
	FacesMessages facesMessages;

	/**
	 * Parsed values; each is "" until reload fills it, and stays "" when its element is missing or
	 * empty.
	 */
	private String afid;
	private String product;
	private String release;
	private String cn;
	private String gendate;
	private String gentime;
	private String afsrequesttype;
	private String asgkey;
	private String password;
	private String afsrequestid;
	private String installDate;
	private String installTime;
	/**
	 * True only after reload has parsed a document; init clears it, so a failed load leaves it
	 * false.
	 */
	private boolean loaded = false;
	/**
	 * getAuthFileLocation and isASGEnabled only test whether the first path is a regular file on
	 * this host; the second path is the fallback and its existence is never checked.
	 */
	private static final String LACFILE_ASG_ENABLED="/etc/asg/lacfile";
	private static final String LACFILE_ASG_DISABLED="/etc/asg/lacfile.disabled";
	/**
	 * Path parsed by reload; init sets it from getAuthFileLocation, except in unit-test mode,
	 * where the constructor's argument is kept.
	 */
	private String lacfileLocation;
	/**
	 * Parsed only to read its AFID for the force decision in processUploadedFile.
	 */
	private String defaultAuthfileLocation = "/opt/jaltatia/vsp/asg/asg_auth_file.xml";
	/**
	 * Set by richUploadListener and not cleared by init, so it survives reloads within the
	 * conversation.
	 */
	private UploadItem uploadedFileItem;
	/**
	 * When true, validate ignores a failing exit code and both install steps pass -f to loadauth.
	 */
	private boolean force;
	/**
	 * Replaced by getCerts on each reload; an empty list makes isCertificatePresent false.
	 */
	private ArrayList<Certificate> certificates;
	/**
	 * Marks an upload in progress for the page; startProcessing, richUploadListener and
	 * processUploadedFile set it, and init and the end of processing clear it.
	 */
	private boolean processing = false;
	/**
	 * Stops init from replacing lacfileLocation, so a test path survives later reloads.
	 */
	private boolean unitTest = false;
	
	/**
	 * Anything that is not a regular file at the enabled path, such as a missing file or a
	 * directory, yields the disabled path; the check is made fresh on each call.
	 */
	public static String getAuthFileLocation(){
		File lacfile = new File(LACFILE_ASG_ENABLED);
		if(lacfile.exists() && lacfile.isFile()){
			return LACFILE_ASG_ENABLED;
		}
		return LACFILE_ASG_DISABLED;
	}
	public AuthFileAction(){
		init();
	}
	
	/**
	 * this() runs init while unitTest is still false, so lacfileLocation is first set from the
	 * filesystem and only then replaced by the given path.
	 */
	public AuthFileAction(String authfileLocation){
		this();
		this.unitTest=true;
		this.lacfileLocation=authfileLocation;
	}

	/**
	 * Called by both constructors and at the start of each reload, so a reload that fails leaves
	 * the fields empty rather than stale.
	 */
	private void init(){
		afid="";
		product="";
		release="";
		cn="";
		gendate="";
		gentime="";
		afsrequesttype="";
		asgkey="";
		password="";
		afsrequestid="";
		loaded = false;
		force = false;
		certificates = new ArrayList<Certificate>();
		installDate = "";
		installTime = "";
		processing = false;
		if(!unitTest){
			lacfileLocation=getAuthFileLocation();
		}
	}
	
	public String getAfid() {
		return afid;
	}

	public String getProduct() {
		return product;
	}

	public String getRelease() {
		return release;
	}

	public String getCn() {
		return cn;
	}

	public String getGendate() {
		return gendate;
	}

	public String getGentime() {
		return gentime;
	}

	public String getAfsrequesttype() {
		return afsrequesttype;
	}

	public String getAsgkey() {
		return asgkey;
	}

	public String getPassword() {
		return password;
	}

	public String getAfsrequestid() {
		return afsrequestid;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
		logger.info("setForce = " + this.force);
	}

	/**
	 * Returns "" when nothing was uploaded or when the upload was not kept as a temp file.
	 */
	public String getUploadedFilePath(){
		String path = "";
		if(null != uploadedFileItem && uploadedFileItem.isTempFile()){
			path = uploadedFileItem.getFile().getAbsolutePath();
		}
		return path;
	}
	
	public boolean isCertificatePresent(){
		return !certificates.isEmpty();
	}
	
	public ArrayList<Certificate> getCertificates() {
		return certificates;
	}
	
	public String getInstallDate(){
		return installDate;
	}
	
	public String getInstallTime(){
		return installTime;
	}
	
	public boolean isProcessing(){
		return processing;
	}
	public void startProcessing(){
		processing = true;
	}
	
	/**
	 * Reads the filesystem on each call, so its answer changes once an install step removes the
	 * enabled file.
	 */
	public boolean isASGEnabled() {
		if(getAuthFileLocation().equals(LACFILE_ASG_ENABLED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * join = true reuses a running conversation instead of failing when one is already active.
	 * Only a missing or unparsable file is reported; the navigation outcome is returned either
	 * way.
	 */
	@Begin(join = true)
	public String load() {
		logger.info("Loading authfile info...");
		try {
			reload();
		} catch (FileNotFoundException e) {
			logger.error("An error occurred while retrieving the authfile info");
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_info_load_error",
					"Unable to parse Authentication File.", null, null);
		}
		return "/useradmin/authfile.action";
	}
	
	/**
	 * Throws FileNotFoundException whenever getXmlDocumentFromFile returns null, which covers a
	 * parse error as well as a missing file.
	 */
	private void reload() throws FileNotFoundException{
		init();
		Document doc = getXmlDocumentFromFile(lacfileLocation);

		if (null == doc) {
			throw new FileNotFoundException();
		}
		// Each lookup is independent; a missing tag leaves only that field "".
		afid=getXmlElement(doc, AFID);
		product=getXmlElement(doc, PRODUCT);
		release=getXmlElement(doc, RELEASE);
		gendate=getXmlElement(doc, GENDATE);
		gentime=getXmlElement(doc, GENTIME);
		afsrequesttype=getXmlElement(doc, AFSREQUESTTYPE);
		asgkey=getXmlElement(doc, ASGKEY);
		password=getXmlElement(doc, PASSWORD);
		afsrequestid=getXmlElement(doc, AFSREQUESTID);
		certificates = getCerts(doc);
		loaded = true;
		// Install date and time come from the file's last-modified time, not from the GenDate and
		// GenTime values in its content.
		File file = new File(lacfileLocation);
		long timestamp = file.lastModified();
		Date dateAndTime = new Date(file.lastModified());
		// Needs a current FacesContext with a view root; called outside a JSF request, this line
		// fails.
		Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		// SHORT styles follow the view's locale; for example, a US English view gets
		// month/day/year and a 12-hour clock.
		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,
				locale);
		SimpleDateFormat tf = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT,
				locale);
		installDate = df.format(dateAndTime);
		installTime = tf.format(dateAndTime);
		
	}

	/**
	 * Takes the first element with that tag anywhere in the document and returns its first child's
	 * value, untrimmed. A null document, an absent tag or an empty element throws inside and
	 * yields "".
	 */
	private String getXmlElement(Document doc, String elementName) {
		try{
		NodeList listOfNodes = doc.getElementsByTagName(elementName);
		Node node=listOfNodes.item(0);
		return node.getFirstChild().getNodeValue();
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Walks every ApplicationCert element and builds one Certificate from the first
	 * ApplicationName and CN below it. Any failure stops the walk and returns what was collected
	 * so far: if the third entry lacks a CN, the first two are kept and the rest are dropped.
	 */
	private ArrayList<Certificate> getCerts(Document doc){
		ArrayList<Certificate> ret = new ArrayList<Certificate>();
		try{
		NodeList certificates = doc.getElementsByTagName(APPLICATIONCERT);
		for(int i=0;i<certificates.getLength();i++){
			Node certificateNode=certificates.item(i);
			if(certificateNode.getNodeType()==Node.ELEMENT_NODE){
				Element certificate=(Element)certificateNode;
				String applicationName=certificate.getElementsByTagName(APPLICATIONNAME).item(0).getFirstChild().getNodeValue();
				String cn=certificate.getElementsByTagName(CN).item(0).getFirstChild().getNodeValue();
				Certificate cert=new Certificate(applicationName, cn);
				ret.add(cert);
			}
		}
		return ret;
		}catch(Exception e){
			return ret;
		}
	}
	
	/**
	 * Inner non-static class, so each instance holds a reference to its enclosing action.
	 */
	public class Certificate{
		private String applicationName;
		private String cn;
		public Certificate(String ApplicationName, String cn){
			this.applicationName = ApplicationName;
			this.cn = cn;
		}
		public String getApplicationName() {
			return applicationName;
		}
		public String getCn() {
			return cn;
		}
		
	}
	
	/**
	 * Returns null when the path is missing, is not a regular file or fails to parse; a parse
	 * error is only logged. Callers treat null as no file.
	 */
	private static Document getXmlDocumentFromFile(String fileName) {

		Document doc = null;

		try {
			File file = new File(fileName);
			if(file.exists() && file.isFile()){
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
				// do not resolve external entities from the parsed file
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder;
	
				docBuilder = docBuilderFactory.newDocumentBuilder();
				doc = docBuilder.parse(file);
			}
		} catch (Exception e) {
			logger.error("Error when reading and parsing " + fileName , e);
		}

		return doc;
	}
	
	/**
	 * Only an upload stored as a temp file sets processing; processUploadedFile reads the upload
	 * through getFile, so it relies on this temp-file form.
	 */
	public void richUploadListener(UploadEvent event) {
		logger.info("richUploadListener called at phase "+event.getPhaseId().toString());
		uploadedFileItem = event.getUploadItem();
		if (uploadedFileItem != null) {
			if (uploadedFileItem.isTempFile()) {
				logger.info("Uploaded image is a temp file.  TempFilename = ["
						+ uploadedFileItem.getFile().getAbsolutePath()
						+ "]");
				processing=true;
			}

		}
	}
	
	/**
	 * Needs a prior upload in uploadedFileItem. The order matters: validation decides whether to
	 * go on, and both the Dom0 copy and the Dom0 install must succeed before HA sync, the guest
	 * ISOs and the local install run. A Dom0 failure returns early without a reload.
	 */
	public String processUploadedFile(){
		logger.info("processUploadedFile()");
		logger.info("force = " + force);
		processing=true;
		String uploadedFile = uploadedFileItem.getFile().getAbsolutePath();
		Document currentAuthFile = null;
		
		// The afid compared here is the value parsed by the last load, not the uploaded file's.
		// When it equals the AFID in defaultAuthfileLocation, ignoring case and only if that AFID
		// is non-empty, force is turned on. A missing default file gives "" and leaves force
		// unchanged.
		currentAuthFile = getXmlDocumentFromFile(defaultAuthfileLocation);
		String currentAuthFileId = getXmlElement(currentAuthFile, AFID);
		
		if(currentAuthFileId.trim().length() > 0 && afid.trim().equalsIgnoreCase(currentAuthFileId)){
			force = true;
		}
		
		// With force already true, validate still runs loadauth and logs, but cannot return false.
		boolean isValid = validate(uploadedFile);
		if(isValid || force){
			try{
				copyAuthFileToDom0(uploadedFile);
				installAuthFileOnDom0();
			}catch(Exception e){
				// load is skipped on this path, so force and processing are reset here by hand; on
				// the success path, the init inside reload clears them.
				force = false;
				processing = false;
				return "/useradmin/authfile.xhtml";
			}
			
			// HA sync, the guest copy and the local install each report their own failures as
			// messages and do not stop one another.
			notifyHA();
			copyAuthFileToGuests(uploadedFile);
			installAuthFile(uploadedFile);
		}
		// Refreshes the shown fields and clears force through init; this also runs when validation
		// failed.
		load();
		processing=false;
		return "/useradmin/authfile.xhtml";
	}
	
	/**
	 * Runs loadauth with -t against the given file on this host; when the enabled file is absent,
	 * -L points it at the disabled path. A non-zero exit is shown through displayErrorMessage
	 * unless force is set: exit 30 shows the signature message and returns false.
	 */
	public boolean validate(String authfileLocation){
		logger.info("validate(" + authfileLocation + ")");

		String command="sudo loadauth -a -l " + authfileLocation + " -t";
		if(!isASGEnabled()) { command += " -L " + LACFILE_ASG_DISABLED; }
		logger.info("Command = " + command);
		DomUCommandExecutor executor=DomUCommandExecutorFactory.createDomUCommandExecutor();
		CommandExecutorOutput output=executor.runCommand(command);
		logger.info("Exit value = " + output.getExitValue());
		logger.info("Output = " + output.getOutput());
		logger.info("Error = " + output.getError());
		if(output.getExitValue()!=0 && !force){
			logger.error("loadauth validation failed");
			displayErrorMessage(output.getExitValue());
			return false;
		}
		return true;
	}
	
	/**
	 * Always writes to the /tmp path on Dom0 that installAuthFileOnDom0 loads, so the two must run
	 * in this order. On a non-zero exit the user sees a message, and the IOException aborts
	 * processUploadedFile.
	 */
	public void copyAuthFileToDom0(String authfileLocation) throws IOException{
		logger.info("copyAuthFileToDom0(" + authfileLocation + ")");
		Dom0CommandExecutor exec = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = exec.runScpToDom0(authfileLocation, "/tmp/asg_auth_file.xml");
		logger.info("Exit value = " + output.getExitValue());
		logger.info("Output = " + output.getOutput());
		logger.info("Error = " + output.getError());
		if(output.getExitValue() != 0){
			logger.error("Unable to copy authentication file to Dom0");
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_copy_to_dom0_failed",
					"Unable to copy authentication file to Dom0", null, null);
			throw new IOException("Unable to copy authentication file to Dom0");
		}
	}
	
	/**
	 * Loads the copy left in /tmp by copyAuthFileToDom0, with -f when force is set. A non-zero
	 * exit is mapped to a message through displayErrorMessage, and the method then throws.
	 */
	public void installAuthFileOnDom0() throws IOException{
		logger.info("installAuthFileOnDom0()");
		Dom0CommandExecutor exec = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		String command = "/usr/local/bin/loadauth -a -l /tmp/asg_auth_file.xml";
		if(force) {
			command += " -f";
		}

		CommandExecutorOutput output = exec.runSshCommand(command);
		logger.info("Exit value = " + output.getExitValue());
		logger.info("Output = " + output.getOutput());
		logger.info("Error = " + output.getError());
		if(output.getExitValue()!=0){
			logger.error("Unable to load authentication file on Dom0");
			displayErrorMessage(output.getExitValue());
			throw new IOException("Unable to load authentication file on Dom0");
		}
		// isASGEnabled checks this host's filesystem, but the copy to the disabled path and the
		// removal of the enabled file run on Dom0 over ssh; their exit codes are only logged.
		// Copying before removing keeps the content, since after rm the cp would have nothing to
		// copy.
		if(!isASGEnabled()) {
			logger.info("ASG disabled, moving lacfile");
			command="sudo cp -p " + LACFILE_ASG_ENABLED + " " + LACFILE_ASG_DISABLED;
			logger.info("Command = " + command);
			Dom0CommandExecutor executor=Dom0CommandExecutorFactory.createDom0CommandExecutor();
			output=executor.runSshCommand(command);
			logger.info("Exit value = " + output.getExitValue());
			logger.info("Output = " + output.getOutput());
			logger.info("Error = " + output.getError());
			
			command="sudo rm " + LACFILE_ASG_ENABLED;
			logger.info("Command = " + command);
			executor=Dom0CommandExecutorFactory.createDom0CommandExecutor();
			output=executor.runSshCommand(command);
			logger.info("Exit value = " + output.getExitValue());
			logger.info("Output = " + output.getOutput());
			logger.info("Error = " + output.getError());
			
		}
		
	}
	
	@Override
	public void notifyHA() {
		HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
		try {
			if (executor.isRunning()) {
				if (logger.isInfoEnabled()) {
					logger.info("Going to propagate settings within the HA cluster");
				}
				executor.synchroniseServices();
				if (logger.isInfoEnabled()) {
					logger.info("Settings were successfully propagated within the HA cluster");
				}
			}
			else {
				if (logger.isInfoEnabled()) {
					logger.info("HA is not running, settings are not propagating");
				}
			}
		} catch (ClusteringException e) {
			logger.error("An error occured while trying to synchronise settings", e);
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_notify_ha",
					"Unable to copy authentication file to standby node", null, null);
		}
	}

	/**
	 * Stages the upload at the local /tmp path that every guest attach reads; a copy error is
	 * ignored, so the attach uses whatever is already at that path. Returns without work when no
	 * template environment properties exist, and returns with a message if the installed template
	 * cannot be parsed.
	 */
	public void copyAuthFileToGuests(String authfileLocation){
		logger.info("copyAuthFileToGuests(" + authfileLocation + ")");
		try{
			FileUtil fu = new FileUtil();
			fu.copyFile(new File(authfileLocation), new File("/tmp/asg_auth_file.xml"), false);
		}catch(IOException ioe){
		}
		List<VMBean> vms = null;
		try {
			if(TemplateBean.getOvfEnvProps() == null ||TemplateBean.getOvfEnvProps().size() == 0) {
				logger.info(">> No TemplateInstalled and hence no work needed..");
				return;
			}
            CurrentlyInstalledTemplateBean currentlyInstalledTemplateBean = new CurrentlyInstalledTemplateBean();
			TemplateBean t = currentlyInstalledTemplateBean.getParsedTemplate();
			vms = t.getVmBeans();
		} catch (Exception e) {
			logger.error(">> Error during loading of template.", e);
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_copy_to_guests_failed",
					"Unable to copy authentication file to guests", null, null);
			return;
		}
		// A failure on one guest shows a message naming that VM, and the loop moves on to the
		// next.
		for(VMBean v: vms){
			if(!attachEnvToGuest(v.getName(),"/tmp/asg_auth_file.xml")){
				logger.error("Error on attachEnvToGuest: " + v.getName());
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"authfile_attach_env_to_guest_failed",
						"Unable to copy authentication file to vm " + v.getName(), new Object[] {v.getName()}, null);
			}
			logger.info("Attached authfile to the guest");
		}
	}
	
	/**
	 * The steps run in this order: add the file to the guest ISO, rebuild the ISO, detach the old
	 * block device, wait two seconds, then attach the new one. A failed add or rebuild ends the
	 * sequence early; the detach result is not checked, and only the attach result is returned.
	 */
	public boolean attachEnvToGuest(String guestDomainName, String authfileLocation){
		logger.info("attachEnvToGuest(" + guestDomainName + "," + authfileLocation + ")");
		TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory
			.createTemplateEnvInteractor();
		logger.info("Adding "+ authfileLocation+ " to the vm-"+ guestDomainName);
		if(!templateEnvInteractor.addFileToGuestIso(authfileLocation, guestDomainName)){
			logger.error("Error Adding "+ authfileLocation+ " to the vm-"+ guestDomainName);
			return false;
		}else {
			logger.info("Updating the "+guestDomainName+" ISO");
			if(!templateEnvInteractor.createGuestIso(guestDomainName)){
				logger.error("Updating the "+guestDomainName+" ISO");
				return false;
			}
			logger.info("blockDetach from the "+guestDomainName);
			templateEnvInteractor.blockDetachEnvFromGuest(guestDomainName);
			try {
				// An interrupted sleep is ignored and the attach goes ahead.
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			logger.info("blockAttach iso to the "+guestDomainName);
			return templateEnvInteractor.blockAttachEnvToGuest(guestDomainName);
		}
		
	}

	/**
	 * Runs loadauth on this host against the uploaded file, with -f when force is set, and shows
	 * success or failure as a message.
	 */
	public void installAuthFile(String authfileLocation){
		logger.info("installAuthFile(" + authfileLocation + ")");
		String command="sudo loadauth -a -l " + authfileLocation;
		if(force) {
			command += " -f";
		}
		// Captured before loadauth runs, so the later branch follows the state from before this
		// install.
		boolean ASGEnabled=isASGEnabled();
		logger.info("Command = " + command);
		DomUCommandExecutor executor=DomUCommandExecutorFactory.createDomUCommandExecutor();
		CommandExecutorOutput output=executor.runCommand(command);
		logger.info("Exit value = " + output.getExitValue());
		logger.info("Output = " + output.getOutput());
		logger.info("Error = " + output.getError());
		if(output.getExitValue()!=0){
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_loadauth_failed",
					"unable to load authentication file", null, null);
		}
		else {
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_INFO, facesMessages,
					"authfile_loadauth_success",
					"Authentication file loaded", null, null);
		}
		// As on Dom0, the file is copied and then removed, so the enabled file's content ends up
		// at the disabled path; the results are only logged.
		if(!ASGEnabled) {
			logger.info("ASG disabled, moving lacfile");
			command="sudo cp -p " + LACFILE_ASG_ENABLED + " " + LACFILE_ASG_DISABLED;
			logger.info("Command = " + command);
			executor=DomUCommandExecutorFactory.createDomUCommandExecutor();
			output=executor.runCommand(command);
			logger.info("Exit value = " + output.getExitValue());
			logger.info("Output = " + output.getOutput());
			logger.info("Error = " + output.getError());
			
			command="sudo rm " + LACFILE_ASG_ENABLED;
			logger.info("Command = " + command);
			executor=DomUCommandExecutorFactory.createDomUCommandExecutor();
			output=executor.runCommand(command);
			logger.info("Exit value = " + output.getExitValue());
			logger.info("Output = " + output.getOutput());
			logger.info("Error = " + output.getError());
			
		}
	}
	
	/**
	 * Maps a loadauth exit code to a message key and default text. For example, 45 shows the
	 * wrong-product message, while 20 or 1 fall to "Unknown error".
	 */
	private void displayErrorMessage(int rc){
		switch(rc){
		case ASG_ILLEGAL_RPOD_ID:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_illegal_rpod_id", "Product ID should start with 7", null, null);
			break;
		case ASG_WRONG_SIGN:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_wrong_sign", "The authentication file digital signature is not valid", null, null);
			break;
		case ASG_WRONG_AUTH_FILE_ID:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_wrong_auth_file_id", "AFID of the authentication file does not match AFID of the existing authentication file", null, null);
			break;
		case ASG_FILE_IS_TOO_OLD:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_file_is_too_old", "Generation date and time of the authentication file is earlier than the generation date and time of the existing authentication file", null, null);
			break;
		case ASG_WRONG_PRODUCT:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_wrong_product", "The product name in the authentication file is not SP System Platform", null, null);
			break;
		case ASG_WRONG_RELEASE:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_wrong_release", "The major release in the authentication file does not match the major release", null, null);
			break;
		default:
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"authfile_asg_gen_err", "Unknown error", null, null);
			
		}
	}


}
