// Stand-in for the pridalia.ubsi framework (absent here): what one request of a service sees.
package pridalia.ubsi.container;

import java.io.File;
import java.util.Map;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;

public class ServiceContext {

	final Container container;
	final Map<String, Object> header;
	final Logger logger;

	public ServiceContext(Container container, String service, Map<String, Object> header) {
		this.container = container;
		this.header = header;
		this.logger = new Logger(service);
	}

	public Object getHeader(String key) {
		return header.get(key);
	}

	public Logger getLogger() {
		return logger;
	}

	/** The JSON file of that name in the data folder, or null where there is none. */
	public <T> T readDataFile(String name, Class<T> type) throws Exception {
		File file = new File(container.dataDir, name);
		return file.exists() ? Util.JSON.readValue(file, type) : null;
	}

	public void saveDataFile(String name, Object data) throws Exception {
		Util.JSON.writeValue(new File(container.dataDir, name), data);
	}

	/** A request to an entry of a service hosted in this container. */
	public Context request(String service, Object... entryAndParams) {
		return new Context(container, service, entryAndParams);
	}
}
