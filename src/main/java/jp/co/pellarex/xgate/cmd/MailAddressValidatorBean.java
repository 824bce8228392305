package jp.co.pellarex.xgate.cmd;

/**
 * <p>
 * validateにより取り込まれるBeanクラスの格納。
 * </p>
 * 
 */
public class MailAddressValidatorBean {

	/** メールアドレス */
	private String emailAddress = null;

	/**
	 * <p>
	 * this method is constructor
	 * </p>
	 */
	public MailAddressValidatorBean() {
		super();
	}

	/**
	 * <p>
	 * メールアドレスの取得。
	 * </p>
	 * 
	 * @return メールアドレスを返す。
	 */
	public String getEmailaddress() {
		// The validator reads the value through this getter, so its name must match the
		// "emailaddress" field name.
		return emailAddress;
	}

	/**
	 * <p>
	 * メールアドレスの設定。
	 * </p>
	 * 
	 * @param emailAddress
	 *            メールアドレスを設定する。
	 */
	public void setEmailaddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

}
