package coldfusion.license;

import coldfusion.Version;
import coldfusion.log.CFLogs;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.tools.IPUtils;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Responds to "Send me info" requests. 
 * Collects machine information and sends it to the requester.
 **/
class MulticastListener extends Thread implements LicenseListener
{
	/**
	 * Every reply field is encoded with this charset, and its byte count is sent before it in a
	 * single byte.
	 */
	private static final String charsetName = "UTF-8";
	
	private volatile boolean running;

	MulticastSocket socket;
	DatagramPacket packet;
	InetAddress group;
	
	MulticastListener(MulticastSocket socket, DatagramPacket packet, InetAddress group)
	{
		super();
		this.setName("MulticastListener");
		running = true;
		this.socket = socket;
		this.packet = packet;
		this.group = group;
	}

	public static String parseMessage(byte[] data)
	{
		try
		{
			// A request is bytes 0, 1, 2, a length byte, then that many bytes of text from offset
			// 4. Example: 0, 1, 2, 17 then "Send me info,4000".
			if (data.length > 4 && data[0] == 0 && data[1] == 1 && data[2] == 2)
			{
				// A length byte that reaches past the buffer throws, and the catch turns that into
				// a logged null.
				return new String(data, 4, data[3]);
			}
		}
		catch (Throwable problem)
		{
			// malformed message, reported below
		}
		
		CFLogs.SERVER_LOG.debug(RB.getString(MulticastListener.class, "LicenseAuditService.message.message-error"));
		return null;
	}
	
	@Override
	public void interrupt()
	{
		super.interrupt();
		// Closing the socket makes a blocked receive fail, so the thread leaves receive instead of
		// waiting for another packet.
		socket.close();
	}

	@Override
	public void run()
	{
		try
		{
			// Each failure is logged and the loop carries on, so one bad request does not end the
			// listener.
			while (running)
			{
				try
				{
					socket.receive(packet);

					// stopListening may have been called while receive was blocked; a packet
					// arriving after that gets no reply.
					if (running)
					{
						//parse message and respond
						String info = parseMessage(packet.getData());
						if (info != null)
						{
							//This socket will be used to send data back to the requester.
							Socket socket = null;
							// The text is "command,port": the first token is the command, the
							// second the TCP port to answer on, and further tokens are ignored.
							StringTokenizer tokenizer = new StringTokenizer (info, ",");
							int index = 0;
							int port = 0;
							String command = "";
							while (tokenizer.hasMoreTokens())
							{
								String token = tokenizer.nextToken();
								if (index == 0)
								{
									command = token;
								}
								else if (index == 1)
								{
									try
									{
										port = Integer.parseInt(token.trim());
									}
									catch (NumberFormatException invalidPort)
									{
										// A port that is not a number clears the command, so no
										// reply is sent.
										command = "";
										break;
									}
								}
								index++;
							}

							if (command.equalsIgnoreCase("Send me info"))
							{
								// The reply goes over TCP to the sender's address, not to the
								// group. With no port token, port stays 0 and the connect fails
								// into the IOException log.
								socket = new Socket(packet.getAddress(), port);
								try
								{
									LicenseService licenseService = ServiceFactory.getLicenseService();
									BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
									String machineName = InetAddress.getLocalHost().getHostName();
									// The licence key leaves this machine only as its MD5 hex
									// digest.
									String machineID = Md5Hasher.hash(licenseService.getLicenseKey(), "MD5");
									String edition = licenseService.getEdition();
									String volType = Boolean.toString(licenseService.isVolume());
									String version = Version.getBuild();
									// Reply layout: bytes 0 and 1, then fields tagged 0x10 to 0x14
									// (host name, key digest, edition, build, volume flag), each
									// as tag, one length byte, then the bytes. Example: 0x10, 5,
									// then the five bytes of "web01".
									out.write(0);
									out.write(1);
									out.write(0x10);
									byte[] b = machineName.getBytes(charsetName);
									out.write(b.length);
									out.write(b);
									out.write(0x11);
									b=machineID.getBytes(charsetName);
									out.write(b.length);
									out.write(b);
									out.write(0x12);
									b=edition.getBytes(charsetName);
									out.write(b.length);
									out.write(b);
									out.write(0x13);
									b=version.getBytes(charsetName);
									out.write(b.length);
									out.write(b);
									out.write(0x14);
									b=volType.getBytes(charsetName);
									out.write(b.length);
									out.write(b);
									out.flush();
									out.close();
								}
								finally
								{
									socket.close();
								}
							}
						}
					}
				}
				catch (IOException problem)
				{
					CFLogs.SERVER_LOG.debug("Error while trying to receive message: " + problem.toString(), problem);
				}
				catch (NoSuchAlgorithmException problem)
				{
					CFLogs.SERVER_LOG.debug(RB.getString(this, "LicenseAuditService.message.md5-error"));
				}
				catch (Throwable problem)
				{
					CFLogs.SERVER_LOG.debug("Error while trying to answer message: " + problem.toString(), problem);
				}
			}
		}
		finally
		{
			//cleanup the multicast connection - the multicast from which a request was recieved is finished
			if (socket != null)
			{
				try
				{
					// Runs however the loop ends. If interrupt already closed the socket,
					// leaveGroup fails and that is logged.
					socket.leaveGroup(group);
					socket.close();
				}
				catch (IOException problem)
				{
					CFLogs.SERVER_LOG.debug(RB.getString(this, "LicenseAuditService.message.socket-error"));
				}
			}
		}
	}
	
	/**
	 * Only sets the flag; a thread blocked in receive stays there until a packet arrives or
	 * interrupt closes the socket.
	 */
	void stopListening()	{ running = false; }
	
	/**
	 * Creates new listeners for the group/port combination defined by the license service
	 * @return new <code>MulticastListener[]</code> corresponding to the number of InetAddresses for the server
	 */
	public static MulticastListener[] startListeners(String hostIp, String port)
	{
		// One listener per non-loopback local address. An address that fails is logged and
		// skipped, so the array may be empty.
		ArrayList listeners = new ArrayList(5);
		try
		{
			// An unresolvable group gives an empty array. A port that is not a number throws
			// NumberFormatException out of this method.
			InetAddress group = InetAddress.getByName(hostIp);

			int portNumber = Integer.parseInt(port);
			InetAddress[] localAddresses = IPUtils.getAllLocalIPs();
			//Create a new listener for each IP of the machine
			for (int i = 0; i < localAddresses.length; i++)
			{
				//try to create a new listener - if it works, than start/store the listener
				MulticastSocket socket = null;
				try
				{
					//Skip localhost addresses
					if (IPAddressUtils.isLocalHost(localAddresses[i].getHostAddress()))
						continue;
					// Every socket binds the same port; setInterface picks which local address
					// joins the group.
					socket = new MulticastSocket(portNumber);
					socket.setInterface(localAddresses[i]);
					socket.joinGroup(group);

					//listen for requests on this connection
					CFLogs.SERVER_LOG.debug("Starting listener with interface " + localAddresses[i]);
					// Each listener has its own buffer, which receive reuses for every packet.
					byte[] bytes = new byte[8912];
					DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
					MulticastListener listener = new MulticastListener(socket, packet, group);
					listener.start();
					listeners.add(listener);
				}
				catch (UnknownHostException problem)
				{
					//if not a valid host, then don't do anything with it.
					CFLogs.SERVER_LOG.debug(RB.getString(MulticastListener.class, "LicenseAuditService.message.host-error"));
				}
				catch (IOException problem)
				{
					// Closes a socket that opened but then could not set its interface or join the
					// group.
					if (socket != null)
						socket.close();
					CFLogs.SERVER_LOG.debug("Error while trying to connect: " + problem.toString(), problem);
				}
			}
		}
		catch (UnknownHostException problem)
		{
			//if not a valid host, then don't do anything with it.
			CFLogs.SERVER_LOG.debug(RB.getString(MulticastListener.class, "LicenseAuditService.message.host-error"));
		}

		MulticastListener[] activeListeners = new MulticastListener[listeners.size()];
		listeners.toArray(activeListeners);
		return activeListeners;
	}
}
