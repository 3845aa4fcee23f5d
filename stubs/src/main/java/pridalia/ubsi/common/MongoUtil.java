// Stand-in for the pridalia.ubsi framework (absent here): MongoDB settings and client.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoUtil {

	/** The settings data file's name. */
	public static final String CONFIG_FILE = "mongodb.json";
	public static final String ServerComment = "[{\"host\":\"<host>\",\"port\":<port>}, ...]: one entry for each server";
	public static final String AuthComment = "[{\"username\":\"<user>\",\"password\":\"<password>\"}]: the first entry with a username signs in; null for none";

	public static class Server {
		public String host;
		public int port;
	}

	public static class Auth {
		public String username;
		public String password;
	}

	/** No options are applied: the driver's defaults stand. */
	public static class Option {
	}

	public static class OptionComment {
	}

	public static class Config {
		public List<Server> servers;
		public List<Auth> auth;
		public Option option;
	}

	public static MongoClient getMongoClient(Config config, String db) throws Exception {
		checkConfig(config);
		List<ServerAddress> seeds = new ArrayList<>();
		for (Server server : config.servers) {
			seeds.add(new ServerAddress(server.host, server.port));
		}
		MongoClientOptions options = MongoClientOptions.builder().build();
		if (config.auth != null) {
			for (Auth auth : config.auth) {
				if (auth.username != null) {
					char[] password = auth.password == null ? new char[0] : auth.password.toCharArray();
					return new MongoClient(seeds, MongoCredential.createCredential(auth.username, db, password), options);
				}
			}
		}
		return new MongoClient(seeds, options);
	}

	/** Throws for settings that can't work: no server, or a server without host or port. */
	public static void checkConfig(Config config) throws Exception {
		if (config == null || config.servers == null || config.servers.isEmpty()) {
			throw new IllegalArgumentException("no mongodb server");
		}
		for (Server server : config.servers) {
			if (server == null || Util.checkEmpty(server.host) == null || server.port <= 0) {
				throw new IllegalArgumentException("a mongodb server needs host and port");
			}
		}
	}
}
