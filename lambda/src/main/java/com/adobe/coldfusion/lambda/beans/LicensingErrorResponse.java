package com.adobe.coldfusion.lambda.beans;

import coldfusion.license.pojo.LicensingErrorResponsePojo;

/**
 * The licence server's error body.
 */
public class LicensingErrorResponse extends LicensingErrorResponsePojo {
}
