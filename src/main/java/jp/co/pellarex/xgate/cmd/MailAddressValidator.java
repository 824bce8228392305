/*
 * Checks one mail address against Apache Commons Validator rules read from
 * /WEB-INF/validator-rules.xml and /WEB-INF/validation.xml. The Validator is a static shared by
 * all instances and is built by the first constructor that finds it null. Each check wraps the
 * address in a MailAddressValidatorBean, passes it as the bean parameter and reads the email
 * result for its emailaddress field.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.InputStream;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Logger;

import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorResources;
import org.apache.commons.validator.ValidatorResult;
import org.apache.commons.validator.ValidatorResults;

/**
 * <p>
 * メールアドレスのチェックを行う。
 * </p>
 * 
 */
public class MailAddressValidator {

	private HttpServlet context;

	private static Validator validator = null;

	/**
	 * <p>
	 * this method is constructor
	 * </p>
	 * 
	 * @param servlet
	 *            httpServlet
	 */
	public MailAddressValidator(HttpServlet servlet) {
		this.context = servlet;

		// はじめに１回だけvalidatorを設定する。
		if (validator == null) {

			ValidatorResources resources = null;
			try {
				// Validatorの設定
				InputStream validatorRules = context.getServletContext()
						.getResourceAsStream("/WEB-INF/validator-rules.xml");
				InputStream validation = context.getServletContext()
						.getResourceAsStream("/WEB-INF/validation.xml");
				resources = new ValidatorResources(new InputStream[] {
						validatorRules, validation });

			} catch (Exception ex) {
				Logger.error(ex);
				validator = null;
			} finally {
				// The form name MailAddressValidatorBean selects which form of the loaded
				// resources validate() runs.
				validator = new Validator(resources, "MailAddressValidatorBean");
			}
		}
	}

	/**
	 * <p>
	 * this method is checking mail address.
	 * </p>
	 * 
	 * @param emailAddress
	 *            ユーザーが入力する値
	 * 
	 * @return boolean 入力値チェックの結果
	 * 
	 */
	public boolean Validator(String emailAddress) {

		MailAddressValidatorBean emailAddressValidatorBean = new MailAddressValidatorBean();
		emailAddressValidatorBean.setEmailaddress(emailAddress);

		ValidatorResults results = null;
		// The lock is needed because the bean parameter is set on the one shared Validator and
		// then read by validate(); without it two requests could validate each other's address.
		synchronized (MailAddressValidator.class) {
		try {
			validator.setParameter(Validator.BEAN_PARAM,
					emailAddressValidatorBean);
			results = validator.validate();
		} catch (Exception ex) {
			Logger.error(ex);
			// Clearing the static field makes the next constructor call rebuild the Validator.
			validator = null;
			// エラーの場合はvalidatorがnullとなり、とりあえずtrueが返されるが
			// なんらかの方法でエラーをはじくべきか。
			return true;
		}
		}

		// emailaddress matches the bean's getEmailaddress property, and "email" names the check
		// whose outcome is returned.
		ValidatorResult result = results.getValidatorResult("emailaddress");
		boolean isValid = result.isValid("email");

		return isValid;
	}
}
