/*
 * Lets OkHttp resolve hostnames through DnsResolver's cache and dnKeeper lookup.
 */
package unnamed;

import java.net.InetAddress;
import java.util.List;

import okhttp3.Dns;

public class DnsLookupAdapter implements Dns {
	@Override
	public List<InetAddress> lookup(String hostname) {
		return DnsResolver.getInstance().lookupIp(hostname);
	}
}
