// Stand-in for the pridalia.ubsi framework (absent here): the container that hosts services, and the
// program's start. It reads one request a line from standard input and prints each result as JSON.
package pridalia.ubsi.container;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;

public class Container {

	/** Redis settings ({"host":..,"port":..}); without this file the services run alone. */
	public static final String REDIS_FILE = "redis.json";

	static final Map<String, Class<? extends Annotation>> SPECIAL = Map.of(
			"info", USInfo.class, "getConfig", USConfigGet.class, "setConfig", USConfigSet.class);

	final File dataDir;
	final Map<String, Class<?>> services = new LinkedHashMap<>();

	/** The first class is the service that request lines address. */
	public Container(File dataDir, Class<?>... classes) {
		this.dataDir = dataDir;
		for (Class<?> c : classes) {
			services.put(c.getAnnotation(UService.class).name(), c);
		}
	}

	public void start() throws Exception {
		Map redis = new ServiceContext(this, "container", null).readDataFile(REDIS_FILE, Map.class);
		if (redis != null) {
			JedisUtil.init((String) redis.get("host"), (Integer) redis.get("port"));
		}
		for (String name : services.keySet()) {
			invokeStatic(name, USInit.class);
		}
	}

	public void stop() throws Exception {
		for (String name : services.keySet()) {
			invokeStatic(name, USClose.class);
		}
		JedisUtil.close();
	}

	void invokeStatic(String service, Class<? extends Annotation> type) throws Exception {
		Method m = find(services.get(service), type, null);
		if (m != null) {
			invoke(m, null, new ServiceContext(this, service, new HashMap<>()));
		}
	}

	static Method find(Class<?> c, Class<? extends Annotation> type, String name) {
		for (Method m : c.getMethods()) {
			if (m.isAnnotationPresent(type) && (name == null || name.equals(m.getName()))) {
				return m;
			}
		}
		return null;
	}

	static Object invoke(Method m, Object target, Object... args) throws Exception {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception cause ? cause : e;
		}
	}

	/**
	 * Runs request[0], an entry of the service (or info, getConfig, setConfig), with the other
	 * elements turned into its parameter types. An entry runs on a new instance after @USBefore.
	 */
	public Object call(String service, Map<String, Object> header, Object... request) throws Exception {
		Class<?> c = services.get(service);
		if (c == null) {
			throw new IllegalStateException("service not hosted: " + service);
		}
		String entry = (String) request[0];
		Method m = SPECIAL.containsKey(entry) ? find(c, SPECIAL.get(entry), null) : null;
		if (m == null) {
			m = find(c, USEntry.class, entry);
		}
		if (m == null) {
			throw new NoSuchMethodException(service + "." + entry);
		}
		ServiceContext ctx = new ServiceContext(this, service, header);
		Object target = null;
		if (!Modifier.isStatic(m.getModifiers())) {
			target = c.getDeclaredConstructor().newInstance();
			Method before = find(c, USBefore.class, null);
			if (before != null) {
				invoke(before, target, ctx);
			}
		}
		Type[] types = m.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		args[0] = ctx;
		for (int i = 1; i < types.length; i++) {
			args[i] = Util.JSON.convertValue(i < request.length ? request[i] : null, Util.JSON.constructType(types[i]));
		}
		return invoke(m, target, args);
	}

	/** One request line (a JSON array, with an optional header object first) to one result line. */
	public String run(String line) {
		try {
			List<Object> request = Util.JSON.readValue(line, List.class);
			Map<String, Object> header = request.get(0) instanceof Map ? (Map) request.remove(0) : new HashMap<>();
			Object res = call(services.keySet().iterator().next(), header, request.toArray());
			return Util.JSON.writeValueAsString(res);
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	/** Argument: the data folder (default "data"). */
	public static void main(String[] args) throws Exception {
		Container container = new Container(new File(args.length > 0 ? args[0] : "data"),
				pridalia.service.user.session.Service.class, standin.AuthService.class);
		container.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				System.out.println(container.run(line));
			}
		}
		container.stop();
		System.exit(0);
	}
}
