package com.adobe.asneu;

/**
 * Stand-in for Adobe's serial-number library: its error.
 */
public class AsnException extends Exception {

	public AsnException(int code) {
		super("serial refused (" + code + ")");
	}
}
