package com.adobe.asneu;

/**
 * Stand-in for Adobe's serial-number library: the product a serial is for.
 */
public class AsnInstallerProductInfo {

	public int productIdentifier;
	public int productRevision;
}
