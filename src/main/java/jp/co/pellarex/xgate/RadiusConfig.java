package jp.co.pellarex.xgate;

/**
 * Defines four configuration key names for RADIUS options and keeps the XGateConfig it is
 * constructed with.
 */
public class RadiusConfig {
	public static final String OPTION_RADIUS_USE = "option_radius_use";
	public static final String ACCESS_OTP_ONLY = "access_only_otp";
	public static final String OTPLENGTH = "otplength";
	public static final String RADIUS_HOST = "radius_host";

	
	private XGateConfig conf;

	public RadiusConfig(XGateConfig conf) {
		this.conf = conf;
	}
}
