/*
 * Backs the static routes page within a Seam conversation. The load method fills the interface
 * selector from the public bridges on DOM0 and caches every interface's routes. Each add, delete,
 * delete-all or modify action validates the form route where needed and calls the setter from
 * RouteSetter.getInstance(). It then shows a success or failure message and, only on success,
 * reloads the cached routes and clears the form. The selected interface, route id and IPv6 flag
 * pick the stored route an action works on; editRoute copies that route into the form and turns on
 * edit mode, which modifyRoute or cancelEditRoute then ends.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.Domain;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.util.validators.NetmaskValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 *  Action class for handling static routing via UI.
 *
 */
@Scope(ScopeType.CONVERSATION)
@Name("staticRoutePage")
public class StaticRoutePage extends VABaseAction {

	private static final long serialVersionUID = 6897620050041116226L;

	public static Logger logger = LoggerHelper.getLogger(StaticRoutePage.class);

	/**
	 * Form-bound route being added or edited; it is replaced with an empty Route after each reload
	 * or cancel.
	 */
	private Route route;
	private List<SelectItem> ifaces; // the list of public bridges exposed on dom0
	private String selectedIface;
	private Integer selectedRouteId;
	private String selectedRouteAddress;
	private boolean isIPv6; 
	private boolean editMode;
	/**
	 * Routes of every interface keyed by interface name, refreshed only by reloadPage; null until
	 * load has run.
	 */
	private Map<String, List<Route>> routes;

	/**
	 * Passed with each message key to MessageDisplayUtil.
	 */
	public static String message_not_found="Message to display not found.";
	
	@In
	FacesMessages facesMessages;

	public StaticRoutePage() {
		super();
		// Marks the page as not loaded until load completes.
		setPageLoaded(false);
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteSetterIface getSetter() {
		return RouteSetter.getInstance();
	}

	public String getSelectedIface() {
	    return selectedIface;
	}

	public void setSelectedIface(String selectedIface) {
	    this.selectedIface = selectedIface;
	}
    
	public Integer getSelectedRouteId() {
		return selectedRouteId;
	}

	public void setSelectedRouteId(Integer selectedRouteId) {
		this.selectedRouteId = selectedRouteId;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public List<SelectItem> getIfaces(){
		return ifaces;
	}
	
	/**
	 * Returns null when the selected interface has no entry in the cached map.
	 */
	public List<Route> getRoutes() {
		return routes.get(getSelectedIface());
	}

    public boolean isIPv6() {
        return isIPv6;
    }

    public void setIPv6(boolean isIPv6) {
        this.isIPv6 = isIPv6;
    }

	public void displayMessage(boolean response){
		if (response) {
			displaySuccessMessage();
		} else {
			displayFailureMessage();
		}
	}
	
	public void displaySuccessMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_success",
				 message_not_found, null, null);
	}
	
	public void displayFailureMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_failure",
				message_not_found, null, null);
	}
	
	public void displayInvalidAddressMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_invalid_destination",
				message_not_found, null, null);
	}
	
	public void displayInvalidNetmaskMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_invalid_netmask",
				message_not_found, null, null);
	}
	
	public void displayAddressNetmaskMismatchMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_address_netmask_mismatch",
				message_not_found, null, null);
	}

	public void displayInvalidGatewayMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_invalid_gateway",
				message_not_found, null, null);
	}
	
	public void displayExistingRouteMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_existing_route",
				message_not_found, null, null);
	}

	public void displayNoChangesMadeMessage(){
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "static_routes_no_change_made",
				message_not_found, null, null);
	}

	/**
	 * Routes are reloaded before the default bridge and route 0 are selected; the returned string
	 * is the page's view path.
	 */
	@Begin(join = true)
	public String load() {
	    // retrieve all ifaces on dom0.
		List<String> ifacesOnDom0 = getSetter().loadPublicBridges(Domain.DOM0);
		this.ifaces = new ArrayList<SelectItem>();
		for(String ifaceOnDom0 : ifacesOnDom0) {
			this.ifaces.add(new SelectItem(ifaceOnDom0));
		}
		// then retrieve routes for all ifaces retrieved
		reloadPage();
		this.selectedIface = RouteSetter.DEFAULT_PUBLIC_BRIDGE;
		this.selectedRouteId = new Integer(0);
		setPageLoaded(true);
		return "/sysmaint/staticroutes.action";
	}
	
	public boolean validateInput() {
		boolean isValid = true;
		
		// The first three checks all run, so each failing field gets its own message. The address
		// may be IPv4 or IPv6, and the netmask is checked only for an IPv4 address.
		if ((!IpAddressValidator.validate(getRoute().getAddress()) && !IpAddressValidator.validateIPV6(getRoute().getAddress())) || "0.0.0.0".equals(getRoute().getAddress()) || "255.255.255.255".equals(getRoute().getAddress())) {
			displayInvalidAddressMessage();
			isValid = false;
		}
		if (IpAddressValidator.validate(getRoute().getAddress()) && !NetmaskValidator.validate(getRoute().getNetmask())) {
			displayInvalidNetmaskMessage();
			isValid = false;
		}

		if ((!IpAddressValidator.validate(getRoute().getGateway()) && !IpAddressValidator.validateIPV6(getRoute().getGateway())) || "0.0.0.0".equals(getRoute().getGateway()) || "255.255.255.255".equals(getRoute().getGateway())) {
			displayInvalidGatewayMessage();
			isValid = false;
		}

		// The mask-match and duplicate checks apply only to an IPv4 destination with no earlier
		// error, and they return at once. The duplicate scan needs a route list for the selected
		// interface.
		if (IpAddressValidator.validate(getRoute().getAddress()) && isValid) {
			if (!NetmaskValidator.validateNetAddressForNetmask(getRoute().getAddress(), getRoute().getNetmask())) {
				displayAddressNetmaskMismatchMessage();
				return false;
			}
			
			for (Route r : getRoutes()) {
				if (getRoute().equals(r)) {
					displayExistingRouteMessage();
					return false;
				}
			}
		}
		return isValid;
	}
	
	public boolean validateChange() {
		// An edit equal to the stored route at the selected id is rejected before the field checks
		// run.
		if (getSetter().getRoute(getSelectedRouteId(), getSelectedIface(), isIPv6()).equals(getRoute())) {
			displayNoChangesMadeMessage();
			return false;
		}
		return validateInput();
	}
	
	@Begin(join=true)
	public void addRoute() {
	    // The interface comes from the selector, not the form, and is set before the audit log and
	    // validation.
	    getRoute().setIface(selectedIface);
		addAuditLog("Requested addition of route " + getRoute().getRouteData());
		if(!validateInput()){
			return;
		}
		
		// The route is flagged IPv6 only when both destination and gateway are IPv6. The page flag
		// is set as well, and deleteRoute, editRoute and modifyRoute pass it on.
		setIPv6(IpAddressValidator.validateIPV6(getRoute().getAddress()) && IpAddressValidator.validateIPV6(getRoute().getGateway()));
		getRoute().setIpv6(isIPv6());
		boolean response = getSetter().addRoute(getRoute());
		displayMessage(response);
		if (response) {
			reloadPage();
		}
	}
	
	@Begin(join = true)
	public void deleteRoute() {
		// The selected id doubles as an index into the cached list for the audit text, while the
		// route actually deleted is fetched from the setter by id.
		addAuditLog("Requested deletion of route " + getRoutes().get(getSelectedRouteId()).getRouteData());
		setRoute(getSetter().getRoute(getSelectedRouteId(), getSelectedIface(), isIPv6()));
		boolean response = getSetter().deleteRoute(getRoute());
		displayMessage(response);
		if (response) {
			reloadPage();
		}
	}

	@Begin(join = true)
	public void deleteAllRoutes() {
		addAuditLog("Requested deletion of all static routes on " + getSelectedIface());
		boolean response = getSetter().deleteAllRoutes(getSelectedIface());
		displayMessage(response);
		if (response) {
			reloadPage();
		}
	}
	
	@Begin(join=true)
	public void editRoute() {
		setRoute(getSetter().getRoute(getSelectedRouteId(), getSelectedIface(), isIPv6()));
		setEditMode(true);
		addAuditLog("Requested editing of route " + getRoute().getRouteData());
	}

	@Begin(join=true)
	public void modifyRoute() {
		// Id, interface and IPv6 flag are copied from the selection so that the comparison in
		// validateChange and the setter's lookup refer to the stored route.
		getRoute().setId(getSelectedRouteId());
		getRoute().setIface(selectedIface);
		getRoute().setIpv6(isIPv6());
		addAuditLog("Requested modification of route with ID " + getRoute().getId() + " to " + getRoute().getRouteData());
		if(!validateChange()){
			return;
		}
		boolean response = getSetter().modifyRoute(getRoute());
		displayMessage(response);
		if (response) {
			reloadPage();
		}
	}
	
	@Begin(join=true)
	public void cancelEditRoute() {
		addAuditLog("Canceled editing of route " + getRoute().getRouteData());
		setEditMode(false);
		// Leaves the form empty without reloading the routes.
		route = new Route();
	}

	/**
	 * Reloads the page by re-retrieving the static routes. 
	 */
	private void reloadPage(){
		// Runs only on load or after a successful change, so a failed action keeps the form
		// contents and edit mode.
		routes = getSetter().loadRoutes(Domain.DOM0);
		setEditMode(false);
		route = new Route();
	}

	public String getSelectedRouteAddress() {
		return selectedRouteAddress;
	}

	public void setSelectedRouteAddress(String selectedRouteAddress) {
		this.selectedRouteAddress = selectedRouteAddress;
	}
}
