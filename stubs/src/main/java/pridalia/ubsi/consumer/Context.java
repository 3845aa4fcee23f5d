// Stand-in for the pridalia.ubsi framework (absent here): a request to a service in this container.
package pridalia.ubsi.consumer;

import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.container.Container;

public class Context {

	final Container container;
	final String service;
	final Object[] request;
	final Map<String, Object> header = new HashMap<>();

	public Context(Container container, String service, Object[] request) {
		this.container = container;
		this.service = service;
		this.request = request;
	}

	public void setHeader(String key, Object value) {
		header.put(key, value);
	}

	/** Runs the request's entry with the headers set so far and gives its result. */
	public Object call() throws Exception {
		return container.call(service, header, request);
	}
}
