/*
 * Wraps a byte array, stored and returned without copying.
 */
package net.syralia.devconfig.config;

class WebPage {

	private byte[] data;
	
	public WebPage(byte[] data) {
		
		this.data = data;
	}
	
	public byte[] getData() {
		
		return this.data;
	}
}
