/*
 * Declares profile lookup by index, index of a profile, and membership by profile or name.
 */
package net.syralia.devconfig.config;

public interface ProfilePool {
	public NetworkProfile get(int n);
	public int getIndex(NetworkProfile prof);
	public boolean contains(NetworkProfile prof);
	public boolean contains(String profName);
}
