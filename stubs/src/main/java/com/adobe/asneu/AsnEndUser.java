package com.adobe.asneu;

/**
 * Stand-in for Adobe's serial-number library, a licence service that cannot be had here:
 * it refuses every serial, so each call that would accept one throws AsnException.
 */
public class AsnEndUser {

	private final int productId;

	public AsnEndUser(int productId) {
		this.productId = productId;
	}

	public AsnInstallerProductInfo getProductInfo(String serial, byte[] signingList) throws AsnException {
		throw new AsnException(productId);
	}

	public AsnPrivateInfo makePrivateEx(String serial) throws AsnException {
		throw new AsnException(productId);
	}

	public void encrypt(char[] serial) throws AsnException {
		throw new AsnException(productId);
	}
}
