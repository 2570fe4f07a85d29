/*
 * Decides whether the server runs on a cloud instance by querying the link-local metadata host.
 * isAwsInstance first asks the Azure-style instance metadata endpoint and returns true on any
 * non-empty reply. Otherwise it fetches the EC2 identity document and its signature, each under a
 * fresh session token, and checks the signature against the bundled X.509 certificates until one
 * matches. Only after a match does it fetch the instance type, and a non-blank type yields true.
 * Any exception on the EC2 path is logged and the result is false.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class AwsInstanceVerifier
{
	/**
	 * JSON key read from the signed identity document; its value is compared with the local-ipv4
	 * metadata response.
	 */
	private static final String privateIpKey = "privateIp";

	/**
	 * Read once at class initialization from the system property, falling back to the link-local
	 * address; every URL constant below is built from it, so changing the property later has no
	 * effect.
	 */
	public static final String metadataHost = "http://" + System.getProperty("coldfusion.metadata.host", "169.254.169.254");

	private static final String instanceTypeUrl =
			metadataHost + "/latest/meta-data/instance-type";

	private static final String localIpv4Url =
			metadataHost + "/latest/meta-data/local-ipv4";

	/**
	 * Session-token endpoint; each GET to the EC2 endpoints above carries a token obtained here by
	 * a PUT.
	 */
	private static final String tokenUrl =
			metadataHost + "/latest/api/token";

	private static final String identityDocumentUrl =
			metadataHost + "/latest/dynamic/instance-identity/document";

	private static final String identitySignatureUrl =
			metadataHost + "/latest/dynamic/instance-identity/signature";

	/**
	 * Class-path resources holding the X.509 certificates that may have signed
	 * the instance identity document. The verification loop below tries each
	 * certificate in order and returns false if no certificate matches.
	 */
	private static final String[] certResourcePaths = {
			"coldfusion/license/certs/iid-public.pem",
			"coldfusion/license/certs/iid-public-gov.pem",
			"coldfusion/license/certs/af-south-1.pem",
			"coldfusion/license/certs/ap-east-1.pem",
			"coldfusion/license/certs/ap-east-2.pem",
			"coldfusion/license/certs/ap-south-2.pem",
			"coldfusion/license/certs/ap-southeast-3.pem",
			"coldfusion/license/certs/ap-southeast-4.pem",
			"coldfusion/license/certs/ap-southeast-5.pem",
			"coldfusion/license/certs/ap-southeast-6.pem",
			"coldfusion/license/certs/ap-southeast-7.pem",
			"coldfusion/license/certs/ca-west-1.pem",
			"coldfusion/license/certs/cn.pem",
			"coldfusion/license/certs/eu-south-1.pem",
			"coldfusion/license/certs/eu-south-2.pem",
			"coldfusion/license/certs/eu-central-2.pem",
			"coldfusion/license/certs/il-central-1.pem",
			"coldfusion/license/certs/me-south-1.pem",
			"coldfusion/license/certs/me-central-1.pem"
	};

	/**
	 * Header that carries the session token on each EC2 metadata GET.
	 */
	private static final String tokenHeader =
			"X-aws-ec2-metadata-token";

	/**
	 * Header on the token PUT that sets the token lifetime in seconds.
	 */
	private static final String tokenTtlHeader =
			"X-aws-ec2-metadata-token-ttl-seconds";


	/**
	 * Azure-style endpoint queried with an api-version parameter and a Metadata header.
	 */
	public static final String instanceMetadataUrl = metadataHost + "/metadata/instance";

	/**
	 * Used to check if the server runs on an Azure or AWS instance.
	 *
	 * @return boolean
	 */
	public static boolean isAwsInstance() {

		// Serves as the result: set true by a non-empty Azure reply, or later by a non-blank EC2
		// instance type.
		boolean isAwsInstance = false;

		// FIRST CHECK IF RUNNING ON AZURE.
		String instanceMetadata = fetchAzureInstanceMetadata();
		// Any non-empty body counts; queryMetadataWithParams turns every error into "", so an
		// unreachable endpoint falls through to the EC2 check.
		if (instanceMetadata != null && instanceMetadata.length() > 0) {
			isAwsInstance = true;
		}

		if (isAwsInstance)
			return true;

		int i = 0;

		try {
			// Document and signature are fetched separately, and each fetch first issues its own
			// token PUT.
			byte[] doc = fetchIdentityDocument();
			byte[] pkcs7 = fetchIdentitySignature();

			// The instance type is requested only after the signature matches a bundled
			// certificate; without a match the method returns false.
			if (verifyAgainstAnyCert(doc, pkcs7)) {
				String localIp = httpGetWithToken(localIpv4Url);
				if (localIp != null || !"".equals(localIp)) {
					// The signed document is parsed as a JSON object; if parsing or the cast
					// fails, the exception is caught below and false is returned even though the
					// signature matched.
					String privateIp = (String) ((Map)JSONUtils.deserializeJSON(new String(doc), false)).get(privateIpKey);
					if (localIp.equalsIgnoreCase(privateIp)) {
						// check if ip is present on the machine or not
						InetAddress[] addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getCanonicalHostName());
						for (int j = 0; j < addrs.length; ++j) {
							if (localIp.equalsIgnoreCase(addrs[j].getHostAddress())) {
								i = 1;
								break;
							}
						}
					}
				}
				String instanceType = httpGetWithToken(instanceTypeUrl);
				// An empty or whitespace-only type counts as not an instance.
				isAwsInstance = instanceType != null && instanceType.trim().length() > 0;
			}
		} catch( Exception e) {
			// Every exception on the EC2 path, such as a connection timeout where no metadata host
			// exists, ends here and the method returns false.
			CFLogs.SERVER_LOG.info(e.getMessage());
		}

		return isAwsInstance;
	}

	/**
	 * Try each bundled AWS certificate against the signature. Returns true
	 * at the FIRST cert that verifies. Per-cert verification failures are
	 * caught and treated as "try the next cert"; only if all certs
	 * fail do we return false.
	 */
	private static boolean verifyAgainstAnyCert(byte[] doc, byte[] pkcs7) {
		// The array order decides which certificate is tried first; once one matches, later
		// certificates are never loaded.
		for (String certPath : certResourcePaths) {
			try {
				PublicKey publicKey = loadPublicKey(certPath);
				if (verifySignature(doc, pkcs7, publicKey)) {
					CFLogs.SERVER_LOG.debug("AWS instance-identity signature matched cert: " + certPath);
					return true;
				}
			} catch (Exception ignored) {
				// try next cert
			}
		}
		CFLogs.SERVER_LOG.debug("AWS instance-identity signature did not match any of the " + certResourcePaths.length + " bundled certs");
		return false;
	}

	/**
	 * Each call fetches a new token, then keeps only the final line of the body: a body "a\nb"
	 * yields "b", and an empty body yields "". Errors propagate to the caller.
	 */
	private static String httpGetWithToken(String urlString) throws Exception {
		String responseString = "";
		BufferedReader bufferedReader = null;

		try {
			String token = fetchToken();
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty(tokenHeader, token);
			bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				responseString = line;
			}
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}

		return responseString;
	}

	/**
	 * Returns the whole response body decoded with the platform default charset; nothing is
	 * cached, so every caller gets a new token valid for 21600 seconds (6 hours).
	 */
	private static String fetchToken() throws Exception {
		URL url = new URL(tokenUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("PUT");
		connection.setRequestProperty(tokenTtlHeader, "21600");
		connection.setDoOutput(true);

		try (InputStream inputStream = connection.getInputStream();
				 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				byteArrayOutputStream.write(buffer, 0, len);
			}

			return new String(byteArrayOutputStream.toByteArray());
		}
	}

	private static byte[] readResourceBytes(String resourcePath) throws Exception {
		InputStream closeableResource = null;
		byte[] toret = null;
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
			// The array is sized from the connection's reported content length; if the resource is
			// absent, getResource returns null and the resulting exception makes
			// verifyAgainstAnyCert skip this certificate.
			toret =new byte[url.openConnection().getContentLength()];
			closeableResource = url.openStream();
			closeableResource.read(toret);
			closeableResource.close();
		} finally {
			if (closeableResource != null)
				closeableResource.close();
		}
		return toret;
	}

	private static PublicKey loadPublicKey(String resourcePath) throws Exception {
		// Parses the PEM resource as an X.509 certificate and keeps only its public key for
		// signature checking.
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(readResourceBytes(resourcePath)));
		return cer.getPublicKey();
	}

	/**
	 * The buffer is sized from available() right after the response stream opens; the raw bytes
	 * are hashed unchanged by verifySignature, so they must be exactly the signed bytes.
	 */
	public static byte[] fetchIdentityDocument() throws Exception {
		InputStream closeableResource = null;
		byte[] toret = null;
		try {
			String token = fetchToken();
			URL url = new URL(identityDocumentUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty(tokenHeader, token);
			closeableResource = connection.getInputStream();
			toret =new byte[(int)closeableResource.available()];
			closeableResource.read(toret);
		} finally {
			if (closeableResource != null)
				closeableResource.close();
		}
		return toret;
	}

	/**
	 * Same fetch pattern as fetchIdentityDocument; the body is Base64 text that verifySignature
	 * decodes.
	 */
	private static byte[] fetchIdentitySignature() throws Exception {
		InputStream closeableResource = null;
		byte[] toret = null;
		try {
			String token = fetchToken();
			URL url = new URL(identitySignatureUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty(tokenHeader, token);
			closeableResource = connection.getInputStream();
			toret =new byte[(int)closeableResource.available()];
			closeableResource.read(toret);
		} finally {
			if (closeableResource != null)
				closeableResource.close();
		}
		return toret;
	}

	private static boolean verifySignature(byte[] identityDocumentBytes, byte[] pkcs7, PublicKey publicKey ) throws Exception {
		// Decoding the Base64 text yields the RSA signature bytes that sig.verify checks against a
		// SHA-256 hash of the exact document bytes.
		byte[] signature = Base64.decodeBase64(pkcs7);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(publicKey);
		sig.update(identityDocumentBytes);
		return sig.verify(signature);
	}

	public static String fetchAzureInstanceMetadata() {
		// An empty result means no Azure metadata was reachable or readable.
		return queryMetadata(AwsInstanceVerifier.instanceMetadataUrl, "2020-06-01");
	}

	private static String queryMetadata(String url, String apiVersion) {
		return queryMetadataWithParams(url, apiVersion, "");
	}

	private static String queryMetadataWithParams(String url, String apiVersion, String params) {
		StringBuffer responseBuffer = null;
		BufferedReader reader = null;
		// With ".../metadata/instance", version "2020-06-01" and empty params, the result is
		// ".../metadata/instance?api-version=2020-06-01"; non-empty params follow an "&".
		String urlStr = url + "?api-version=" + apiVersion;
		if (params != null && !params.isEmpty()) {
			urlStr += "&" + params;
		}

		try {
			URL obj = new URL(urlStr);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			// The Azure metadata service requires this header on every request.
			con.setRequestProperty("Metadata", "True");
			reader = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			responseBuffer = new StringBuffer();
			while ((inputLine = reader.readLine()) != null) {
				// Lines are joined without separators, so a multi-line JSON reply comes back as
				// one line.
				responseBuffer.append(inputLine);
			}
			reader.close();
		} catch (Exception e) {
			// Any failure yields "" rather than null, which isAwsInstance reads as not on Azure.
			responseBuffer = new StringBuffer("");
		}
		return responseBuffer.toString();
	}

}
