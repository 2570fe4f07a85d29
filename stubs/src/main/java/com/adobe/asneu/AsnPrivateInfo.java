package com.adobe.asneu;

/**
 * Stand-in for Adobe's serial-number library: what a serial holds for the installer.
 */
public class AsnPrivateInfo {

	public long installerScenarioKey;
}
