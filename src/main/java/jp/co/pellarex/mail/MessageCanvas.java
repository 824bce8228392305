/*
 * Abstract drawing target for message text, with a second form that draws a file name tied to a
 * url.
 */
package jp.co.pellarex.mail;

import java.awt.Color;

public abstract class MessageCanvas {
	abstract public void drawText(String text,Color color,boolean bold);
	abstract public void drawText(String filename,String url,Color color,boolean bold);
}
