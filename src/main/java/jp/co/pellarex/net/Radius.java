/*
 * Performs one RADIUS authentication over UDP. It builds an Access-Request with user name, hidden
 * password, local address and local port attributes, and sends it to port 1645. It then waits up
 * to five seconds for a single reply and returns true only when the reply's identifier, length and
 * authenticator check out and its code is Access-Accept. RadiusPacket assembles the wire format,
 * calc_user_password produces the MD5-chained password blocks, and printAttrs prints the reply's
 * attributes.
 */
package jp.co.pellarex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import jp.co.pellarex.util.Bytes;
import jp.co.pellarex.util.HexEncoder;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MD5;

public class Radius {

	/**
	 * Length of the authenticator and the block size used for password hiding.
	 */
	static final int AUTH_LEN		= 16;
	static final int	MAX_SECRET	= 16;
	static final int	MAX_USER_PASSWORD = 16;

	/**
	 * Code (1 byte) + identifier (1) + length (2) + authenticator (16) = 20.
	 */
	static final int	RD_HDR_LEN	= 20; /* ID、コード、長さ、認証情報 */

	static final int	CODE_ACCESS_REQUEST	= 1;
	static final int	CODE_ACCESS_ACCEPT		= 2;
	static final int CODE_ACCESS_REJECT		= 3;

	static final byte TYPE_USER_NAME = 1;		// ユーザー名
	static final byte TYPE_USER_PASSWORD = 2;	// ユーザーパスワード
	static final byte TYPE_NAS_IP_ADDRESS = 4;	// NAS IP　アドレス
	static final byte TYPE_NAS_PORT = 5;		// NAS ポート

	// ポート指定されていない場合
	static final int DEFAULT_PORT = 1645;
	/**
	 * Seconds; multiplied by 1000 for setSoTimeout.
	 */
	static final int TIMEOUT_SEC = 5; /* seconds */


	class RadiusPacket {

		byte code;
		byte id;
		byte[] auth;
		ByteArrayOutputStream attributes;

		public RadiusPacket() {
			reset();
		}

		byte[] getBytes() {
			// 共通部分
			byte[] bytes = {code, id};
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(bytes, 0, bytes.length);

			// 長さ
			short length = (short)(RD_HDR_LEN + attributes.size());
			// Big-endian 16-bit length, for example 20 + 30 attribute bytes = 50 gives {0x00,
			// 0x32}.
			byte[] len = {(byte)((length & (short)0xff00) >> 8), (byte)(length & (short)0x00ff)};
			out.write(len, 0, len.length);

			// 認証コード
			out.write(auth, 0, auth.length);

			// パラメータ
			out.write(attributes.toByteArray(), 0, attributes.size());
			return out.toByteArray();
		}

		void reset() {
			code = 0;
			id = 0;
			// auth starts zero-filled; auth() fills it with random bytes before sending.
			auth = new byte[AUTH_LEN];
			Bytes.zeroMemory(auth);
			attributes = new ByteArrayOutputStream();
		}

		/**
		 * Writes type, then a length that counts its own two header bytes, then the value: a
		 * 5-byte user name gives length 7.
		 */
		void addAttribute(byte type, byte[] attribute) {
			byte[] bytes = {type, (byte)(attribute.length + 2)};
			attributes.write(bytes, 0, bytes.length);
			attributes.write(attribute, 0, attribute.length);
		}
	}

	/**
	 * Skips the 20-byte header and walks the attributes, printing each type and the text of
	 * user-name values. For any other type, a length under 3 stops the loop, which is also how the
	 * zero-filled tail of the receive buffer ends it.
	 */
	void printAttrs(byte[] attrs) {
		int pos = 20;
		while(pos < attrs.length) {
			byte type = attrs[pos++];
			int len = attrs[pos++];
			System.out.println("type=" + HexEncoder.toHex(type));
			if( type == TYPE_USER_NAME ) {
				byte[] bytes = new byte[len - 2];
				for(int cnt = 0; cnt < len - 2; cnt++) {
					bytes[cnt] = attrs[pos++];
				}
				System.out.println(new String(bytes));
			}
			else if (len < 3) {
				// error;
				break;
			}
			else {
				pos += len - 2;
			}
		}
	}

  /**
   * RADIUS サーバーで認証する
   *
   * @param hostname     String
   * @param secret       String
   * @param user_name    String
   * @param user_password String
   * @return 認証が受理された場合 true
   */
  public boolean auth(String hostname, String secret,
                      String user_name, String user_password)
		throws UnknownHostException, IOException, SocketException
  {
		int port = DEFAULT_PORT;
  	DatagramSocket socket = new DatagramSocket();
  	try {

  	RadiusPacket packet = new RadiusPacket();

  	packet.code = CODE_ACCESS_REQUEST;
  	// The reply must echo this identifier, which is checked after receiving.
  	packet.id = 0;
  	// The random request authenticator keys the password hiding and is used again to verify the
  	// reply.
  	new SecureRandom().nextBytes(packet.auth);
  	packet.addAttribute(TYPE_USER_NAME, user_name.getBytes());
  	// Counts 16-byte blocks, at least one: a 20-byte password gives (20+15)/16 = 2 blocks, i.e. 32
  	// bytes, and an empty one gives 1 block.
  	int pw_blocks = Math.max(1, (user_password.getBytes().length + AUTH_LEN - 1) / AUTH_LEN);
  	byte[] ciphertext = new byte[pw_blocks * AUTH_LEN];
  	calc_user_password(ciphertext, secret, packet.auth, user_password);
  	packet.addAttribute(TYPE_USER_PASSWORD, ciphertext);
  	byte[] nasAddress = java.net.InetAddress.getLocalHost().getAddress();
  	packet.addAttribute(TYPE_NAS_IP_ADDRESS, nasAddress);
  	// Sent big-endian in 4 bytes: port 50000 = 0x0000C350 gives {0x00, 0x00, 0xC3, 0x50}.
  	int localPort = socket.getLocalPort();
  	// ネットワークオーダー
  	byte[] localPort_data = {
    						   (byte)((localPort & 0xff000000) >> 24),
  						       (byte)((localPort & 0x00ff0000) >> 16),
  						       (byte)((localPort & 0x0000ff00) >> 8),
  						       (byte)(localPort & 0x000000ff)
  						       };
  	packet.addAttribute(TYPE_NAS_PORT, localPort_data);

  	InetAddress host_address = java.net.InetAddress.getByName(hostname);

    byte[] data = packet.getBytes();
    DatagramPacket send_packet = new DatagramPacket(data, data.length, host_address, port);
    Bytes.dump(data);
    socket.send(send_packet);
    // Set before receive, so a missing reply makes receive throw SocketTimeoutException after 5
    // seconds, and that exception propagates out of auth.
    socket.setSoTimeout(TIMEOUT_SEC * 1000);

    byte[] buffer = new byte[4096];
    Bytes.zeroMemory(buffer);
    DatagramPacket recv_packet = new DatagramPacket(buffer, buffer.length);
    socket.receive(recv_packet);
    System.out.println("recv");
    Bytes.dump(recv_packet.getData());
    // A reply shorter than the header is refused before any field is read.
    if( recv_packet.getLength() < RD_HDR_LEN ) {
    	System.out.println("radius_auth: recv packet format error");
    	return false;
    }
    System.out.println("--------------------");
    printAttrs(recv_packet.getData());

		// Reads the big-endian length from bytes 2–3, then requires the echoed identifier and a
		// length between the header size and the number of bytes received.
		int resp_len = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		if (buffer[1] != packet.id || resp_len < RD_HDR_LEN || resp_len > recv_packet.getLength()) {
			return false;
		}
		// Checks the response authenticator: MD5 over the reply with bytes 4–19 replaced by the
		// request authenticator, followed by the shared secret, must equal the authenticator in
		// the reply.
		byte[] secret_bytes = secret.getBytes();
		byte[] check = new byte[resp_len + secret_bytes.length];
		System.arraycopy(buffer, 0, check, 0, resp_len);
		System.arraycopy(packet.auth, 0, check, 4, AUTH_LEN);
		System.arraycopy(secret_bytes, 0, check, resp_len, secret_bytes.length);
		MD5 resp_md5 = new MD5();
		resp_md5.update(check);
		byte[] resp_auth = new byte[AUTH_LEN];
		System.arraycopy(buffer, 4, resp_auth, 0, AUTH_LEN);
		if (!MessageDigest.isEqual(resp_md5.digest(), resp_auth)) {
			return false;
		}
		// Only Access-Accept (2) succeeds; Access-Reject or any other code gives false.
		if (buffer[0] == CODE_ACCESS_ACCEPT) {
			return true;
		}
		return false;
  	} finally {
  		// The socket is closed on every exit, including returns and exceptions.
  		socket.close();
  	}
	}


	/**
	 * Hides the password: mbuf holds the secret followed by the request authenticator. Each
	 * 16-byte block is MD5(mbuf) XOR the zero-padded password block, and mbuf's tail is then
	 * replaced by the previous ciphertext block for the next round.
	 */
	void calc_user_password(byte[] ciphertext, String secret, byte[] ra, String user_password)
	{
		byte[] secret_data = secret.getBytes();
		byte[] mbuf = new byte[secret_data.length + AUTH_LEN];
		Bytes.zeroMemory(mbuf);
		Bytes.bcopy(mbuf, 0, secret_data, secret_data.length);
		Bytes.bcopy(mbuf, secret_data.length, ra, AUTH_LEN);

		byte [] pbuf = new byte[ciphertext.length];
		Bytes.zeroMemory(pbuf);

		byte[] password_data = user_password.getBytes();
		// Copies at most the ciphertext length; the rest of pbuf stays zero as padding.
		int  password_length = Math.min(password_data.length, pbuf.length);

		Bytes.bcopy(pbuf, password_data, password_length);

		for (int b = 0; b + AUTH_LEN <= ciphertext.length; b += AUTH_LEN)
		{
			// From the second block on, the previous ciphertext block replaces the authenticator
			// in mbuf, chaining the blocks.
			if (b > 0) {
				System.arraycopy(ciphertext, b - AUTH_LEN, mbuf, secret_data.length, AUTH_LEN);
			}
			MD5 md5 = new MD5();
			md5.update(mbuf);
			byte[] digest = md5.digest();
			for (int i = 0; i < AUTH_LEN; i++)
			{
				ciphertext[b + i] = (byte)(digest[i] ^ pbuf[b + i]);
			}
		}
	}
	/**
	 * テストコード
	 */
	final static void main(String[] args) {
		// Runs the same authentication twice, printing OK or NG for each; any exception is logged
		// as a warning.
		try {
			Radius radius = new Radius();
			boolean result = radius.auth("radius.example", "SHARED_SECRET_PLACEHOLDER", "sampleuser", "PASSWORD_PLACEHOLDER");
			if(result)
				System.out.println("OK");
			else
				System.out.println("NG");
			Radius radius2 = new Radius();
			boolean result2 = radius2.auth("radius.example", "SHARED_SECRET_PLACEHOLDER", "sampleuser", "PASSWORD_PLACEHOLDER");
			if(result2)
				System.out.println("OK");
			else
				System.out.println("NG");
		}
		catch(Exception e)	{
			Logger.warn(e);
		}
	}

}
