/*
 * Sorts a request's client into one of four carrier constants by searching the upper-cased
 * User-Agent header for marker strings, then pulls a per-device serial either from the agent text
 * or from a request header, depending on that carrier. check stores the carrier and the
 * upper-cased agent. checkDeviceID runs check only while no carrier is set, so one instance keeps
 * the carrier from its first request. The serial is kept in a field, so getDeviceID returns the
 * last value found, or null before any match.
 */
package jp.co.pellarex.xgate.util;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class CarrierCheckBean
{
    public static final String DOCOMO="DOCOMO";
    public static final String AU="AU";
    public static final String JPHONE="JPHONE";
	public static final String OTHER="OTHER";
    /**
     * Stays null until check runs; isInitialized reports exactly this.
     */
    private String carrier=null;
    private String deviceID;
    private String agent;

    // HttpServletRequest => userAgent/carrier
    public void check(HttpServletRequest request)
    {
        // Upper-casing makes every marker test case-insensitive, and getAgent later returns this
        // upper-cased form rather than the raw header.
        String agent = request.getHeader("user-agent").toUpperCase();
        // The first marker found wins. Three different markers map to the same constant, and
        // anything unmatched becomes OTHER, so carrier is never null after check.
        if(agent.indexOf("DOCOMO")!=-1)
            carrier = DOCOMO;
        else if(agent.indexOf("UP.BROWSER")!=-1)
            carrier = AU;
        else if(agent.indexOf("J-PHONE")!=-1)
            carrier = JPHONE;
        else if(agent.indexOf("VODAFONE")!=-1)
            carrier = JPHONE;
        else if(agent.indexOf("SOFTBANK")!=-1)
            carrier = JPHONE;
        else
            carrier = OTHER;
        this.agent = agent;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public String checkDeviceID(HttpServletRequest request)
    {
        // A carrier set by an earlier call is reused without being checked against this request's
        // agent.
        if(carrier==null)
            check(request);
        // The header is read again, so the tokens below come from this request even when the
        // carrier was fixed earlier.
        String agent = request.getHeader("user-agent").toUpperCase();
		System.out.println("agent="+agent);
        if(carrier.equals(CarrierCheckBean.DOCOMO))
        {
            StringTokenizer st;
            
            // docomo端末のV番識別
            String delim = "/";
        	// StringTokenizer treats each character of the delimiter string as a separator, so
        	// agents in the newer format are split on '(', ';', ')' and '/' instead of only '/'.
        	if (agent.toUpperCase().indexOf("DOCOMO/2.0") != -1) {
	            delim = "(;)/";
        	}

            st = new StringTokenizer(agent, delim);
            for(;st.hasMoreTokens();) {
                String t = st.nextToken();
                // A token starting with "ser" in any case has those three characters dropped and
                // is trimmed; "SER12345AB" gives "12345AB". If no token matches, deviceID keeps
                // its previous value.
                if(t.toLowerCase().startsWith("ser")) {
                    deviceID = t.substring(3).trim();
                    break;
                }
            }
        }
        else if(carrier.equals(CarrierCheckBean.AU))
            deviceID = request.getHeader("x-up-subno");
        else if(carrier.equals(CarrierCheckBean.JPHONE))
        {
            StringTokenizer st = new StringTokenizer(agent, "/");
            int count = st.countTokens();
            // Fewer than five '/'-separated fields leave deviceID unchanged.
            if(count>=5)
            {
                String[] items = new String[5];
                for(int n=0; n<5; n++)
                {
                    items[n] = st.nextToken();
                }
                // The fifth field is tried before the fourth. Its first space-separated word minus
                // the two-character prefix is the id: for "A/B/C/D/SN123 X", items[4] is "SN123
                // X", which yields "123".
                if(items[4].startsWith("SN"))
                {
                    StringTokenizer st2 = new StringTokenizer(items[4]," ");
                    if(st2.countTokens()>0)
                    {
                        String s = st2.nextToken();
                        deviceID = s.substring(2);
                    }                    
                }
                else if(items[3].startsWith("SN"))
                {
                    StringTokenizer st2 = new StringTokenizer(items[3]," ");
                    if(st2.countTokens()>0)
                    {
                        String s = st2.nextToken();
                        deviceID = s.substring(2);
                    }
                }
            }
        }
        return deviceID;
    }
    public String getCarrier()
    {
        return carrier;
    }
    public boolean isInitialized()
    {
        if(carrier!=null)
            return true;
        return false;
    }
    public String getAgent()
    {
        return agent;
    }
}
