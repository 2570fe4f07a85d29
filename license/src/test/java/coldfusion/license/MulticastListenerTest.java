package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import coldfusion.Version;
import coldfusion.server.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class MulticastListenerTest {

	/**
	 * Header bytes 0,1,2, then one length byte, then the text. The length byte counts characters,
	 * so it holds the byte count only for single-byte text of at most 255 characters.
	 */
	static byte[] message(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0, 1, 2, (byte) text.length() });
		out.writeBytes(text.getBytes());
		return out.toByteArray();
	}

	@Test
	void parseMessageAcceptsOnlyTheHeaderAndLength() {
		// Rejected in turn: wrong first header byte, length 9 with one byte present, and length 0.
		assertEquals("Send me info,80", MulticastListener.parseMessage(message("Send me info,80")));
		assertNull(MulticastListener.parseMessage(new byte[] { 1, 1, 2, 1, 'x' }));
		assertNull(MulticastListener.parseMessage(new byte[] { 0, 1, 2, 9, 'x' }));
		assertNull(MulticastListener.parseMessage(new byte[] { 0, 1, 2, 0 }));
	}

	/**
	 * Each reply field is a tag byte, a one-byte length, and that many UTF-8 bytes.
	 */
	static String field(DataInputStream in, int tag) throws Exception {
		assertEquals(tag, in.read());
		byte[] value = new byte[in.read()];
		in.readFully(value);
		return new String(value, "UTF-8");
	}

	/**
	 * Sends "Send me info" to a listener and returns what comes back over TCP until the listener closes.
	 */
	static byte[] askForInfo() throws Exception {
		MulticastSocket socket = new MulticastSocket(0);
		byte[] buffer = new byte[8912];
		MulticastListener listener = new MulticastListener(socket, new DatagramPacket(buffer, buffer.length),
				InetAddress.getByName("239.255.10.10"));
		listener.start();
		try (ServerSocket answers = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket sender = new DatagramSocket()) {
			// Ten-second timeouts keep a silent listener from hanging the test.
			answers.setSoTimeout(10000);
			// The number after the comma is the TCP port the listener connects back to.
			byte[] request = message("Send me info," + answers.getLocalPort());
			sender.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), socket.getLocalPort()));
			try (Socket answer = answers.accept()) {
				answer.setSoTimeout(10000);
				return answer.getInputStream().readAllBytes();
			}
		} finally {
			// Both stopping and interrupting are used so the listener thread ends before the next
			// test.
			listener.stopListening();
			listener.interrupt();
		}
	}

	@Test
	void sendMeInfoIsAnsweredOverTcp() throws Exception {
		ServiceFactory.getLicenseService().setLicenseKey("stored-key");
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(askForInfo()))) {
			// The reply opens with bytes 0,1. Tags 0x10 to 0x14 follow in order, and nothing comes
			// after them.
			assertArrayEquals(new byte[] { 0, 1 }, in.readNBytes(2));
			assertEquals(InetAddress.getLocalHost().getHostName(), field(in, 0x10));
			assertEquals(Md5Hasher.hash("stored-key", "MD5"), field(in, 0x11));
			assertEquals(License.DEVELOPER_NAME, field(in, 0x12));
			assertEquals(Version.getBuild(), field(in, 0x13));
			assertEquals("false", field(in, 0x14));
			assertEquals(-1, in.read());
		}
	}

	@Test
	void withNoStoredKeyTheConnectionIsClosedUnanswered() throws Exception {
		ServiceFactory.getLicenseService().setLicenseKey(null);
		// The listener connects but sends zero bytes when no key is stored.
		assertEquals(0, askForInfo().length);
	}
}
