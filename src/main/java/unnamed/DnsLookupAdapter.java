package unnamed;

import java.net.InetAddress;
import java.util.List;

/**
 * Routes host lookups through the dnKeeper-backed cache in DnsResolver.
 */
public class DnsLookupAdapter implements HostResolver {
	@Override
	public List<InetAddress> lookup(String hostname) {
		return DnsResolver.getInstance().lookupIp(hostname);
	}
}
