// Stand-in for MongoDB: mongo-java-server's memory backend, served until the process is stopped.
// Arguments: host port (for example 127.0.0.1 27017).
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerMain {

	public static void main(String[] args) throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(args[0], Integer.parseInt(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.err.println("MongoDB stand-in on " + args[0] + ":" + args[1]);
		Thread.currentThread().join();
	}
}
