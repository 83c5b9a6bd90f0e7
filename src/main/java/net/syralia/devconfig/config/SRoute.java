package net.syralia.devconfig.config;

import net.syralia.util.net.IPAddress;

/**
 * Static routing information. Stores the data but does not test its validity.
 */
public class SRoute {

	private static final int DEFAULT_METRIC = 1;

	private IPAddress destnet;
	private IPAddress netmask;
	private IPAddress gateway;
	private int metric;
	
	/**
	 * Constructs an SRoute object with no values set.
	 */
	public SRoute() {
		// All three addresses start null and the metric starts at 0.
		setRoute( (IPAddress)null, (IPAddress)null, (IPAddress)null, 0 );
	}

	/**
	 * Sets all attributes of a static route at once.
	 * @param destnet
	 * @param netmask
	 * @param gateway
	 * @param metric
	 */
	public void setRoute(IPAddress destnet, IPAddress netmask, IPAddress gateway, int metric) {
		this.destnet = destnet;
		this.netmask = netmask;
		this.gateway = gateway;
		this.metric = metric;
	}

	/**
	 * Copies all the attributes of the route.
	 * @param dest
	 */
	public void setRoute(SRoute dest) {
		// Shares dest's IPAddress objects instead of copying them. A null dest throws
		// NullPointerException.
		this.destnet = dest.getDestNet();
		this.netmask = dest.getNetmask();
		this.gateway = dest.getGateway();
		this.metric = dest.getMetric();
	}

	/**
	 * Returns this.
	 * @return SRoute
	 */
	public SRoute getRoute() {
		// Returns this object itself, so changes made through the result change this route.
		return this;
	}

	/**
	 * Returns the destination network address of this static route.
	 * @return IPAddress
	 */
	public IPAddress getDestNet() {
		return destnet;
	}

	/**
	 * Sets the destination network address of this static route.
	 * @param destnet
	 */
	public void setDestNet(IPAddress destnet) {
		this.destnet = destnet;
	}

	/**
	 * Returns the netmask for this static route.
	 * @return IPAddress
	 */
	public IPAddress getNetmask() {
		return netmask;
	}

	/**
	 * Sets the netmask for this static route.
	 * @param netmask
	 */
	public void setNetmask(IPAddress netmask) {
		this.netmask = netmask;
	}

	/**
	 * Returns the gateway for this static route.
	 * @return IPAddress
	 */
	public IPAddress getGateway() {
		return gateway;
	}

	/**
	 * Sets the gateway for this static route.
	 * @param gateway
	 */
	public void setGateway(IPAddress gateway) {
		this.gateway = gateway;
	}

	/**
	 * Returns the metric for this static route.
	 * @return int
	 */
	public int getMetric() {
		return metric;
	}

	/**
	 * Sets the metric for this static route.
	 * @param metric
	 */
	public void setMetric(int metric) {
		this.metric = metric;
	}

}
