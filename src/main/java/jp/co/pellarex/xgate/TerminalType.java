/*
 * Defines a fixed set of terminal kinds, with one shared instance per row of the params table.
 * Each instance holds a name, a home-page path and a sign-on path. getInstanse finds an instance
 * by name, ignoring case, and returns null when none matches. Equality and hash code depend only
 * on the name.
 */
package jp.co.pellarex.xgate;

public class TerminalType
{
	/**
	 * The columns are name, home-page path and sign-on path, and $SUBID is left in the sign-on
	 * path as a placeholder. This table must be declared above the constants, because static
	 * fields are initialised in text order.
	 */
	private static final String[][] params =
	{
		{"hdml", "/wap/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"wml", "/wml/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"wml_nokia", "/wml/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"imode", "/imode/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"jsky","/jsky/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"astel", "/astel/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"palm", "/palm/", "/xGate?cmd=ENTRY&id=$SUBID&palm=yes"},
		{"pc", "/web/", "/web/"},
		{"xhtmlbasic", "/imode/", "/xGate?cmd=ENTRY&id=$SUBID"},
		{"willcom", "/willcom/", "/xGate?cmd=ENTRY&id=$SUBID"},
	};
	
	public static TerminalType HDML = new TerminalType(params[0]);
	public static TerminalType WML = new TerminalType(params[1]);
	public static TerminalType WML_NOKIA = new TerminalType(params[2]);
	public static TerminalType IMODE = new TerminalType(params[3]);
	public static TerminalType JSKY = new TerminalType(params[4]);
	public static TerminalType ASTEL = new TerminalType(params[5]);
	public static TerminalType PALM = new TerminalType(params[6]);
	public static TerminalType PC = new TerminalType(params[7]);
	public static TerminalType XHTMLBASIC = new TerminalType(params[8]);
	public static TerminalType WILLCOM = new TerminalType(params[9]);

	public static TerminalType getInstanse(String name)
	{
		for (int n = 0; n < terminals.length; n++)
		{
			if (terminals[n].toString().equalsIgnoreCase(name))
				return terminals[n];
		}
		return null;
	}

	private String name;
	private String notifyURLPathHomePage;
	private String notifyURLPathSignon;

	private TerminalType(String[] param)
	{
		name = param[0];
		notifyURLPathHomePage = param[1];
		notifyURLPathSignon = param[2];
	}

	public String toString()
	{
		return name;
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof TerminalType)
		{
			TerminalType t = (TerminalType)o;
			return name.equals(t.name);
		} else
			return false;
	}
	
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + name.hashCode();
        return result;
    }


	/**
	 * Declared after the constants so it is filled with instances already built; moved above them,
	 * it would hold nulls.
	 */
	public static TerminalType[] terminals =
	{
		HDML,
		WML,
		WML_NOKIA,
		IMODE,
		JSKY,
		ASTEL,
		PALM,
		PC,
		XHTMLBASIC,
		WILLCOM,
	};

	public String getNotifyURLPathHomePage() {
		return notifyURLPathHomePage;
	}

	public String getNotifyURLPathSignon() {
		return notifyURLPathSignon;
	}
	/**
	 * Changes the shared constant itself, so every user of that instance sees the new path.
	 */
	public void setNotifyURLPathHomePage(String notifyURLPathHomePage) {
		this.notifyURLPathHomePage = notifyURLPathHomePage;
	}
	public void setNotifyURLPathSignon(String notifyURLPathSignon) {
		this.notifyURLPathSignon = notifyURLPathSignon;
	}
}
