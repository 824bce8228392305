/*
 * Command-line driver that passes host, secret, userid, password and an optional port to
 * authenticate. It prints accept, reject or the exception.
 */
package com.solviro.net.radius;

public class test
{
	public static void main(String[] av)
	{
		if	(av.length < 4)
		{
			System.out.println("usage: test host_name radius_secret userid password [port]");
			System.exit(0);
		}
		
		try
		{
			// Port 0 makes authenticate use 1812.
			int port = 0;

			if	(av.length > 4) port = Integer.parseInt(av[4]);

			boolean rc = Simple_radius_client.authenticate
				(av[0],port,av[1],av[2],av[3]);

			System.out.println (rc ? "accept" : "reject");
		}
		catch (Exception e) { System.out.println(e.toString()); }
	}
}
