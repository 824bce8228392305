/*
 * Checked exception whose message is the name of the missing property.
 */
package jp.co.pellarex.xgate;

/**
 * プロパティが見つからなかったときに投げる例外です。<br>
 *
 */
public class PropertyNotFoundException extends Exception {
	public PropertyNotFoundException(String name) {
		super(name);
	}
}
