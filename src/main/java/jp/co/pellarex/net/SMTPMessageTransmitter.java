/*
 * Sends one message over SMTP. It copies the host, port, optional FQDN, sender and recipients from
 * the transmitter settings into a new Smtp object, connects and sends the built message, then
 * closes the connection even when sending fails.
 */
package jp.co.pellarex.net;

import java.io.IOException;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;

class SMTPMessageTransmitter extends MessageTransmitter {

	public void send(String[] receipts, SimpleMessage msg) throws IOException, SmtpException {
    Smtp smtp = new Smtp();
		smtp.setHostname(this.getHost().getHostName());
		smtp.setPort(this.getHost().getPort());
		// The FQDN is set only when non-empty; otherwise Smtp is left without one set here.
		if( !Text.isEmpty(this.getFqdn()) )
			smtp.setFqdn(this.getFqdn());
    smtp.setFrom(this.getFrom());
    smtp.setReceipts(receipts);
		smtp.setMessage(msg.build());
		try {
			smtp.connect();
			smtp.sendMessage();
		} finally {
			// Errors from close are swallowed, so they cannot replace an exception thrown by
			// connect or sendMessage.
			try{
        smtp.close();
      }
      catch(Exception e){}
		}
	}
}
