// Stand-in for the pridalia.ubsi framework (absent here): a service's logger, to standard error.
package pridalia.ubsi.consumer;

public class Logger {

	final String service;

	public Logger(String service) {
		this.service = service;
	}

	public void error(String tips, Throwable e) {
		System.err.println("ERROR [" + service + "] " + tips + ": " + e);
	}
}
