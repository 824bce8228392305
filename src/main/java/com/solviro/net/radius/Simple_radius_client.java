package com.solviro.net.radius;

import com.solviro.util.Bytebuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

// The simplest possible Radius client: no challenge-response, no
// attributes to return, only User-Name, User-Password, NAS-IP-Address,
// NAS-Port, Service-Type and NAS-Identifier are sent, and if sending is
// successful, just see if an Access-Accept or Access Reject has been returned.
//
// One simple function:
// Simple_radius_client.authenticate (hostname, udpport, secret, userid, password)
// if it returns true, access is granted, if it returns false, access denied.
//
// See test.java for an example.
// It uses the DatagramSocket class from jdk to access the network.

public class Simple_radius_client extends Radiusproto
{
	private static final int REPLY_TIMEOUT = 10000;	// 10 sec

	// secret ... radius server/client shared secret
	// hostname ... name or IP address of the radius server
	// udpport ... the UDP port for authentication (0 selects the default 1812)
	// userid ... User-Name, must not be empty
	// password ... User-Password
	public static final boolean authenticate(String hostname, int udpport, String secret,
		String userid, String password)
	throws	UnknownHostException,
		SocketException,
		IOException,
		RuntimeException
	{
		// Basic check

		if	(userid.length() <= 0)
		{
			// An empty userid is rejected before any network traffic. A null userid throws
			// NullPointerException here.
			IllegalArgumentException e = new IllegalArgumentException
				("simple_radius_client: userid must not be empty");
			throw e;
		}

			// CODE

		Bytebuffer pkt = new Bytebuffer(PACKET_HEADER_LENGTH);

		pkt.one(PACKET_CODE_OFFSET,CODE_ACCESS_REQUEST);

			// Packet identifier: set a random unsigned char(0~255)

		Random  rand_generater;
		rand_generater = new SecureRandom();

		pkt.one(PACKET_IDENTIFIER_OFFSET,rand_generater.nextInt());

			// Authenticator: Build a random 16 byte authenticator

		Bytebuffer authenticator = new Bytebuffer(AUTHENTICATOR_LENGTH);

		// Four random ints fill the 16-byte Request Authenticator. It keys both the password
		// hiding and the check of the reply, so it must be unpredictable.
		authenticator.four(0,rand_generater.nextInt());
		authenticator.four(4,rand_generater.nextInt());
		authenticator.four(8,rand_generater.nextInt());
		authenticator.four(12,rand_generater.nextInt());

		// Copies the authenticator into header bytes 4-19. The local copy is kept for the reply
		// check.
		pkt.subset(PACKET_AUTHENTICATOR_OFFSET,AUTHENTICATOR_LENGTH).overwrite(authenticator);

			// Attributes

		/* User-Name */

		add(pkt,ATTR_TYPE_USER_NAME,userid);

		/* User-Password */

		add (pkt,ATTR_TYPE_USER_PASSWORD,rfc2138_password(secret,authenticator,password));

		/* NAS-IP-Address ("The IP address of the client") */
			
		add (pkt,ATTR_TYPE_NAS_IP_ADDRESS,InetAddress.getLocalHost().getAddress());

		/* NAS-Port */

		add (pkt,ATTR_TYPE_NAS_PORT,1);

		/* Service-Type */

		add (pkt,ATTR_TYPE_SERVICE_TYPE,ATTR_VALUE_SERVICE_AUTHENTICATE_ONLY);

		/* NAS-Identifier */

		add (pkt,ATTR_TYPE_NAS_IDENTIFIER,InetAddress.getLocalHost().getHostName());

		/* No more attributes */

		/* Update Length */
			
		pkt.two(PACKET_LENGTH_OFFSET,pkt.length());

		// The socket is closed in the finally block on every path, including timeouts and
		// ProtocolException.
		DatagramSocket	sock = new DatagramSocket();
		try
		{

		// send the packet

		byte[] rawdata = pkt.array();

		// Port 0 selects 1812, not the older 1645.
		sock.send(
			new DatagramPacket(
				rawdata, rawdata.length,
				InetAddress.getByName(hostname),
				(udpport!=0) ? udpport : RADIUS_UDP_PORT
			)
		);

		// receive response

		sock.setSoTimeout(REPLY_TIMEOUT);

		// If no reply arrives within REPLY_TIMEOUT, receive throws SocketTimeoutException. There
		// is no resend.
		rawdata = new byte[PACKET_MAX_LENGTH];

		DatagramPacket	packet = new DatagramPacket(rawdata, rawdata.length);

		sock.receive(packet);

		// answer received, now check it

		pkt = new Bytebuffer(rawdata,0,packet.getLength());

		if	(pkt.length() < PACKET_MIN_LENGTH)
		{
			ProtocolException e = new ProtocolException
				("simple_radius_client: received packet too short");
			throw e;
		}

		if	(pkt.length() > PACKET_MAX_LENGTH)
		{
			ProtocolException e = new ProtocolException
				("simple_radius_client: raceived packet too long");
			throw e;
		}

		// The datagram size must equal the Length field exactly.
		if	(pkt.length() != pkt.two(PACKET_LENGTH_OFFSET))
		{
			ProtocolException e = new ProtocolException
				("simple_radius_client: received packet length and the length field does not match");
			throw e;
		}

		try
		{
			// Response Authenticator: MD5(Code+ID+Length + Request Authenticator + Attributes + Secret)
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			// The hash covers Code, Identifier and Length (bytes 0-3), then the request's
			// authenticator in place of the reply's own, then the attributes, then the secret.
			// Changing this order breaks the match.
			md5.update(rawdata,PACKET_CODE_OFFSET,PACKET_AUTHENTICATOR_OFFSET);
			md5.update(authenticator.array());
			md5.update(rawdata,PACKET_HEADER_LENGTH,
					pkt.length() - PACKET_HEADER_LENGTH);
			// getBytes uses the platform default charset, so a non-ASCII secret must encode the
			// same way on the server.
			md5.update(secret.getBytes());

			byte[] expected = md5.digest();

			Bytebuffer received = pkt.subset(PACKET_AUTHENTICATOR_OFFSET,AUTHENTICATOR_LENGTH);

			for	(int i = 0; i < AUTHENTICATOR_LENGTH; ++i)
			{
				// A mismatch throws instead of returning false, so a wrong secret never looks like
				// a plain rejection.
				if	(expected[i] != received.at(i))
				{
					ProtocolException e = new ProtocolException
						("simple_radius_client: received packet authentication error; may be wrong secret");
					throw e;
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			// If there is no MD5 algorithm, everything is lost anyway
			throw new RuntimeException();
		}

		/* Return values depending on returned code */

		if	(pkt.one(PACKET_CODE_OFFSET) == CODE_ACCESS_ACCEPT)
		{
			return	true;
		}
		else
		{
			// Reject, Challenge and any other code all count as denial.
			return	false;
		}
		}
		finally
		{
			sock.close();
		}
	}

	private static final void printbytes(byte[] bytes)
	{
		for	(int i = 0; i < bytes.length; ++i)
		{
			System.out.print (Integer.toString(bytes[i]&0xff,16) + " ");
		}
		System.out.println();
	}

	private static final void add (Bytebuffer pkt, byte type, int value)
	{
		// The attribute is always 6 bytes: type, length 6, then the 4-byte value.
		int	pos = pkt.length();

		pkt.resize(pos + ATTRIBUTE_HEADER_LENGTH + ATTRIBUTE_LONG_VALUE_LENGTH);

		pkt.one(pos++,type);
		pkt.one(pos++,ATTRIBUTE_HEADER_LENGTH + ATTRIBUTE_LONG_VALUE_LENGTH);
		pkt.four(pos,value);
	}

	private static final void add (Bytebuffer pkt, byte type, Bytebuffer value)
	{
		// For example, User-Name "bob" gives type 1 and length 2 + 3 = 5.
		int	pos = pkt.length();

		pkt.resize(pos + ATTRIBUTE_HEADER_LENGTH);

		pkt.one(pos++,type);
		pkt.one(pos++,ATTRIBUTE_HEADER_LENGTH + value.length());
		pkt.append(value);
	}

	private static final void add (Bytebuffer pkt, byte type, byte[] value)
	{
		int	pos = pkt.length();

		pkt.resize(pos + ATTRIBUTE_HEADER_LENGTH);

		pkt.one(pos++,type);
		pkt.one(pos++,ATTRIBUTE_HEADER_LENGTH + value.length);
		pkt.append(value);
	}


	private static final void add (Bytebuffer pkt, byte type, String value)
	{
		// The string is encoded with the platform default charset.
		add (pkt,type,value.getBytes());
	}

	private static final Bytebuffer rfc2138_password (String secret, Bytebuffer authenticator, String password)
	throws	RuntimeException
	{
		// Calculate Length:
		// Use a minimum of PASSWORD_MIN_LENGTH and
		// a maximum of PASSWORD_MAX_LENGTH
		// Otherwise round up to the PASSWORD_IS_MULTIPLE_OF

		int	length = password.getBytes().length;

		// Below 16 bytes the password is padded to 16. Above 128 it is cut to 128. Otherwise it is
		// rounded up, so 17 bytes becomes 32.
		if      (length < PASSWORD_MIN_LENGTH) length = PASSWORD_MIN_LENGTH;
		else    if      (length > PASSWORD_MAX_LENGTH) length = PASSWORD_MAX_LENGTH;
		else    length =
			( ( (length + PASSWORD_IS_MULTIPLE_OF - 1) /
			PASSWORD_IS_MULTIPLE_OF) * PASSWORD_IS_MULTIPLE_OF);

		Bytebuffer buffer = new Bytebuffer(password.getBytes());

		buffer.resize(length);

		try
		{
			MessageDigest md5password = MessageDigest.getInstance ("MD5");

			md5password.update (secret.getBytes());

			// The secret prefix is hashed once and cloned for each block, because digest() resets
			// the object.
			MessageDigest md5 = (MessageDigest) md5password.clone();

			md5.update(authenticator.array());

			byte digest[] = md5.digest();

			// The first block is hidden with MD5(secret + Request Authenticator).
			buffer.xor(digest);

			// each further block is hidden with MD5(secret + previous cipher block)
			for	(int pos = PASSWORD_IS_MULTIPLE_OF; pos < buffer.length(); pos += PASSWORD_IS_MULTIPLE_OF)
			{
				md5 = (MessageDigest) md5password.clone();

				// The preceding block has already been hidden, because the loop moves forward. So
				// this hashes the cipher block, not the plain one.
				md5.update(buffer.array(),pos - PASSWORD_IS_MULTIPLE_OF,
					PASSWORD_IS_MULTIPLE_OF);

				buffer.subset(pos,PASSWORD_IS_MULTIPLE_OF).xor(md5.digest());
			}

			return	buffer;
		}
		catch (NoSuchAlgorithmException e)
		{
			// If there is no MD5 algorithm, everything is lost anyway
			throw new RuntimeException ("simple_radius_client: insufficient API");
		}
		catch (CloneNotSupportedException e)
		{
			// If there is no MessageDigest clone function, everything is lost anyway
			throw new RuntimeException ("simple_radius_client: insufficient API");
		}
	}
}
