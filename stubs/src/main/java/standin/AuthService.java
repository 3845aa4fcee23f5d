// Stand-in for the pridalia.user.auth service (absent here), hosted in the same container: each
// domain's settings come from the data file auth.json, for example {"web":{"sessionSameUser":-1}}.
package standin;

import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.user.auth", tips = "stand-in")
public class AuthService {

	static final String CONFIG_FILE = "auth.json";

	@USEntry(tips = "a domain's settings, {} where auth.json names none", params = @USParam(name = "domain"))
	public Map getConfig(ServiceContext ctx, String domain) throws Exception {
		Map all = ctx.readDataFile(CONFIG_FILE, Map.class);
		Object config = all == null ? null : all.get(domain);
		return config == null ? new HashMap() : (Map) config;
	}
}
