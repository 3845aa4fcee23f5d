/*
 * Tests drive the session service through Container.run with JSON request lines, against an
 * in-memory MongoDB server, and check both the service's in-memory indexes in DB and the documents
 * stored in MongoDB. Before each test, start writes mongodb.json, pointing at that server, and
 * auth.json, which gives the domains refuse, share and replace different sessionSameUser values;
 * then it starts the container. A leading header map with data_owner selects a partition. Its
 * in-memory key is "owner:domain" (":web" with no owner), and its collection is "session_" plus
 * the owner. The Redis test needs a redis-server executable on the PATH.
 */
package pridalia.service.user.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.Container;
import pridalia.ubsi.container.ServiceContext;
import redis.clients.jedis.Jedis;
import standin.AuthService;

/** Each job through the start's own dispatch, over an in-process MongoDB stand-in. */
class ServiceTest {

	/**
	 * JUnit gives each test a fresh folder, which serves as the container's data folder, so
	 * settings files written by one test never reach another.
	 */
	@TempDir
	Path data;
	MongoServer mongo;
	Container container;

	@BeforeEach
	void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress address = mongo.bind();
		// The address that bind returns goes into mongodb.json, so the service connects to this
		// in-process server.
		Files.writeString(data.resolve("mongodb.json"), "{\"servers\":[{\"host\":\"" + address.getHostString() + "\",\"port\":" + address.getPort() + "}]}");
		// The domain web has no entry here; the tests expect it to open a new session for every
		// open, even for the same user.
		Files.writeString(data.resolve("auth.json"), "{\"refuse\":{\"sessionSameUser\":-1},\"share\":{\"sessionSameUser\":1},\"replace\":{\"sessionSameUser\":2}}");
		// Service comes first because the container sends request lines to the first class it is
		// given.
		container = new Container(data.toFile(), Service.class, AuthService.class);
		container.start();
	}

	@AfterEach
	void stop() throws Exception {
		// The container stops first, so the service's close step runs while the MongoDB server
		// still answers.
		container.stop();
		mongo.shutdown();
	}

	/** One request line; the elements are written as JSON, a map first being the header. */
	Object req(Object... request) throws Exception {
		// run reports failures as a returned "error: …" string rather than by throwing, so this
		// assertion turns a failed request into a test failure that shows the message.
		String out = container.run(Util.JSON.writeValueAsString(Arrays.asList(request)));
		assertFalse(out.startsWith("error:"), out);
		// Jackson reads small JSON numbers as Integer, which is why the assertions compare against
		// List.of(1, 2) and not longs.
		return Util.JSON.readValue(out, Object.class);
	}

	static Document stored(String collection, String id) {
		// Reads MongoDB directly through the service's static handle, bypassing the in-memory
		// indexes.
		return Service.MongoDBInst.getCollection(collection).find(new Document("_id", id)).first();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms intervals, about 5 seconds, then asserts once more so
		// that a condition that never holds fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		// Arguments alternate key and value; an odd count throws. HashMap keeps null values, which
		// the tests need, for example "z" mapped to null.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Sessions must survive a restart, loaded back from MongoDB, while an already expired stored
	 * session is dropped both from memory and from the collection.
	 */
	@Test
	void startLoadsSessionsAndDropsExpiredOnes() throws Exception {
		String user = (String) req("open", "u1", "web", 0);
		String anonymous = (String) req(map("data_owner", "p1"), "open", null, "web", 30);
		// Timeout 5 with timestamp 1 ms is long past, so loading must treat it as expired.
		Service.MongoDBInst.getCollection("session").insertOne(new Document(map("_id", "old", "domain", "web", "timeout", 5, "timestamp", 1L)));
		container.stop();
		// With the indexes empty after stop, whatever the test sees after start can only have come
		// from MongoDB.
		assertTrue(DB.sessionUser.isEmpty() && DB.sessionNone.isEmpty() && DB.userSession.isEmpty());

		container.start();
		assertEquals(Arrays.asList("u1", null), req("get", user, "web", null));
		assertEquals(List.of(user), req("find", "u1", "web"));
		assertEquals(Arrays.asList(null, null), req(map("data_owner", "p1"), "get", anonymous, "web", null));
		assertNull(req("get", "old", "web", null));
		assertNull(stored("session", "old"));
	}

	@Test
	void openStoresSession() throws Exception {
		long before = System.currentTimeMillis();
		String id = (String) req("open", "u1", "web", 30);
		Document doc = stored("session", id);
		assertEquals("u1", doc.get("user"));
		// The stored timestamp is an expiry time: now plus the timeout in seconds times 1000, so a
		// timeout of 30 gives at least before + 30000.
		assertTrue(doc.getLong("timestamp") >= before + 30000);
		Document anonymous = stored("session", (String) req("open", null, "web", 0));
		assertNull(anonymous.get("user"));
		// A timeout of 0 stores timestamp 0, which the timer test treats as never expiring.
		assertEquals(0L, anonymous.get("timestamp"));
		// count gives [sessions with a user, sessions without one]; here that is one of each.
		assertEquals(List.of(1, 1), req("count", "web"));
	}

	/**
	 * refuse (-1) returns null for a second open by the same user, share (1) returns the existing
	 * id, and replace (2) opens a new session and closes the old one, deleting its document.
	 */
	@Test
	void sameUserPolicyInOpen() throws Exception {
		assertNotNull(req("open", "u1", "refuse", 0));
		assertNull(req("open", "u1", "refuse", 0));

		String first = (String) req("open", "u1", "web", 0);
		assertNotEquals(first, req("open", "u1", "web", 0));

		String shared = (String) req("open", "u1", "share", 0);
		assertEquals(shared, req("open", "u1", "share", 0));

		String old = (String) req("open", "u1", "replace", 0);
		String replaced = (String) req("open", "u1", "replace", 0);
		assertNull(req("get", old, "replace", null));
		assertNull(stored("session", old));
		assertEquals(List.of(replaced), req("find", "u1", "replace"));
	}

	@Test
	void sameUserPolicyInSet() throws Exception {
		String mine = (String) req("open", "u1", "refuse", 0);
		String other = (String) req("open", null, "refuse", 0);
		// Binding u1 to another session in the refuse domain fails with false and leaves that
		// session unbound.
		assertEquals(false, req("set", other, "refuse", "u1", null));
		assertEquals(Arrays.asList(null, null), req("get", other, "refuse", null));
		assertEquals(true, req("set", mine, "refuse", "u1", map("a", 1)));

		// share is not applied by set: both sessions stay
		String shared = (String) req("open", "u1", "share", 0);
		String second = (String) req("open", null, "share", 0);
		assertEquals(true, req("set", second, "share", "u1", null));
		assertEquals(2, ((List) req("find", "u1", "share")).size());

		// replace closes the user's other sessions and keeps the one being set
		String last = (String) req("open", "u1", "replace", 0);
		// Four rounds check that each new binding closes only the session bound just before it, so
		// find always returns exactly one id.
		for (int i = 0; i < 4; i++) {
			String next = (String) req("open", null, "replace", 0);
			assertEquals(true, req("set", next, "replace", "u1", null));
			assertNull(req("get", last, "replace", null));
			assertEquals(List.of(next), req("find", "u1", "replace"));
			last = next;
		}
	}

	@Test
	void getReadsFieldsAndPushesExpiry() throws Exception {
		String id = (String) req("open", "u1", "web", 30);
		req("set", id, "web", null, map("a", 1, "b", "x"));
		assertEquals(Arrays.asList("u1", map("a", 1, "b", "x")), req("get", id, "web", null));
		// With a field list, only the listed keys come back, and a key the session lacks ("z")
		// comes back with a null value.
		assertEquals(Arrays.asList("u1", map("a", 1, "z", null)), req("get", id, "web", List.of("a", "z")));
		assertNull(req("get", "unknown", "web", null));

		// Moving the expiry to 1 s ahead lets the test see that a get pushes it back to about now
		// + 30 s, both in memory and in MongoDB.
		DB.findSession(":web", id).timestamp = System.currentTimeMillis() + 1000;
		req("get", id, "web", null);
		long timestamp = DB.findSession(":web", id).timestamp;
		assertTrue(timestamp > System.currentTimeMillis() + 25000);
		assertEquals(timestamp, stored("session", id).getLong("timestamp"));
	}

	@Test
	void setBindsUserAndMergesData() throws Exception {
		String id = (String) req("open", null, "web", 0);
		assertEquals(true, req("set", id, "web", "u1", map("a", 1, "b", 2)));
		// Data merges: a null value removes "a", "c" is added, and "b" stays.
		assertEquals(true, req("set", id, "web", null, map("a", null, "c", 3)));
		assertEquals(Arrays.asList("u1", map("b", 2, "c", 3)), req("get", id, "web", null));
		Document doc = stored("session", id);
		assertEquals("u1", doc.get("user"));
		assertEquals(new Document(map("b", 2, "c", 3)), doc.get("data"));

		// An empty user name unbinds the user; the test expects both the user and the data to read
		// back as null afterwards, with the stored user field cleared.
		assertEquals(true, req("set", id, "web", "", map()));
		assertEquals(Arrays.asList(null, null), req("get", id, "web", null));
		assertNull(req("find", "u1", "web"));
		assertEquals(List.of(0, 1), req("count", "web"));
		assertNull(stored("session", id).get("user"));
		assertEquals(false, req("set", "unknown", "web", "u1", null));
	}

	@Test
	void findGivesTheUsersSessions() throws Exception {
		String a = (String) req("open", "u1", "web", 0);
		String b = (String) req("open", "u1", "web", 0);
		req("open", "u2", "web", 0);
		// find gives no guaranteed order, so the ids are compared as sets.
		assertEquals(Set.of(a, b), Set.copyOf((List) req("find", "u1", "web")));
		// A user with no sessions gets null, not an empty list.
		assertNull(req("find", "u3", "web"));
	}

	@Test
	void closeRemovesSession() throws Exception {
		String id = (String) req("open", "u1", "web", 0);
		req("close", id, "web");
		assertNull(req("get", id, "web", null));
		assertNull(req("find", "u1", "web"));
		assertNull(stored("session", id));
		// Closing an id that is already closed must not produce an error.
		req("close", id, "web");
		assertEquals(List.of(0, 0), req("count", "web"));
	}

	@Test
	void countAndInfo() throws Exception {
		req("open", "u1", "web", 0);
		req("open", null, "web", 0);
		req("open", null, "web", 0);
		req(map("data_owner", "p1"), "open", null, "app", 0);
		assertEquals(List.of(1, 2), req("count", "web"));
		assertEquals(List.of(0, 0), req("count", "app"));
		// info keys each partition as "owner:domain" and maps it to the same pair that count
		// gives.
		assertEquals(map(":web", List.of(1, 2), "p1:app", List.of(0, 1)), req("info"));
	}

	@Test
	void settings() throws Exception {
		File file = data.resolve("mongodb.json").toFile();
		String live = Files.readString(file.toPath());
		// The file changes after start, so getConfig must report the running servers under
		// mongo_servers and the file's contents under the *_restart keys, with passwords shown as
		// "******".
		Files.writeString(file.toPath(), "{\"servers\":[{\"host\":\"db1\",\"port\":27018}],\"auth\":[{\"username\":\"u\",\"password\":\"secret\"}]}");
		Map config = (Map) req("getConfig");
		assertEquals(Util.JSON.readValue(live, Map.class).get("servers"), config.get("mongo_servers"));
		assertEquals(List.of(map("username", "u", "password", "******")), config.get("mongo_auth_restart"));
		assertEquals(List.of(map("host", "db1", "port", 27018)), config.get("mongo_servers_restart"));

		req("setConfig", "{\"mongo_servers\":[{\"host\":\"db2\",\"port\":27019}]}");
		String saved = Files.readString(file.toPath());
		assertEquals(List.of(map("host", "db2", "port", 27019)), Util.JSON.readValue(saved, Map.class).get("servers"));
		// An empty server list and a server without a port are both refused, and the saved file
		// stays unchanged.
		for (String bad : List.of("{\"mongo_servers\":[]}", "{\"mongo_servers\":[{\"host\":\"db3\"}]}")) {
			assertTrue(container.run(Util.JSON.writeValueAsString(List.of("setConfig", bad))).startsWith("error:"));
		}
		assertEquals(saved, Files.readString(file.toPath()));

		// A live password stays in the live settings, and a get-then-set round trip saves it, not the mask.
		Service.MongoDBConfig.auth = List.of(Util.json2Type("{\"username\":\"u\",\"password\":\"live\"}", MongoUtil.Auth.class));
		config = (Map) req("getConfig");
		assertEquals(List.of(map("username", "u", "password", "******")), config.get("mongo_auth"));
		assertEquals("live", Service.MongoDBConfig.auth.get(0).password);
		// The masked settings are sent back unchanged; the file must receive the live password.
		req("setConfig", Util.JSON.writeValueAsString(config));
		assertEquals(List.of(map("username", "u", "password", "live")), Util.JSON.readValue(Files.readString(file.toPath()), Map.class).get("auth"));
	}

	@Test
	void timerDropsExpiredSessions() throws Exception {
		// The 1 s sessions get timestamp 1 below, so they are expired; "forever" has timeout 0 and
		// "live" has 60 s left.
		String anonymous = (String) req("open", null, "web", 1);
		String user = (String) req(map("data_owner", "p1"), "open", "u1", "web", 1);
		String forever = (String) req("open", null, "web", 0);
		String live = (String) req("open", "u2", "web", 60);
		DB.findSession(":web", anonymous).timestamp = 1;
		DB.findSession("p1:web", user).timestamp = 1;
		// Runs one timer pass directly instead of waiting for a schedule.
		new DB.TimerDealer(new ServiceContext(container, "test", map())).run();

		assertNull(DB.findSession(":web", anonymous));
		assertNull(DB.findSession("p1:web", user));
		assertNull(req(map("data_owner", "p1"), "find", "u1", "web"));
		assertNotNull(DB.findSession(":web", forever));
		assertNotNull(DB.findSession(":web", live));
		// The in-memory removal is checked at once, but the document deletions are awaited because
		// they may finish later.
		await(() -> stored("session", anonymous) == null && stored("session_p1", user) == null);
		assertNotNull(stored("session", live));
	}

	@Test
	void ownersSeeOnlyTheirOwnPartition() throws Exception {
		String id = (String) req(map("data_owner", "p1"), "open", "u1", "web", 0);
		assertNull(req("get", id, "web", null));
		assertNull(req("find", "u1", "web"));
		req("close", id, "web");
		assertEquals(Arrays.asList("u1", null), req(map("data_owner", "p1"), "get", id, "web", null));
		assertEquals(List.of(1, 0), req(map("data_owner", "p1"), "count", "web"));
		assertNotNull(stored("session_p1", id));
		assertNull(stored("session", id));
	}

	/** Messages published as another instance would publish them, over Debian's redis-server. */
	@Test
	void changesFromAnotherInstanceReachThisOne() throws Exception {
		int port;
		// Port 0 asks the system for a free port; the socket is closed again so that redis-server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Saving and the append-only log are turned off so the server keeps nothing on disk; its
		// output is discarded.
		Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "" + port, "--save", "", "--appendonly", "no")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			await(() -> {
				try (Jedis jedis = new Jedis("127.0.0.1", port)) {
					return "PONG".equals(jedis.ping());
				} catch (Exception e) {
					return false;
				}
			});
			// The container is restarted after redis.json is written, because start reads that
			// file only once.
			container.stop();
			Files.writeString(data.resolve("redis.json"), "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
			container.start();

			DB.Session session = new DB.Session();
			session._id = "s1";
			session.user = "u1";
			session.domain = "web";
			session.timestamp = 1;  // with timeout 0 the timer leaves it alone
			JedisUtil.publish(Service.APP_ID, Service.ACTION_OPEN, "p1:web", session);
			await(() -> DB.findSession("p1:web", "s1") != null);
			assertEquals(List.of("s1"), req(map("data_owner", "p1"), "find", "u1", "web"));

			// ACTION_DATA carries the id, a timestamp (0 here), the new user and the data map.
			JedisUtil.publish(Service.APP_ID, Service.ACTION_DATA, "p1:web", "s1", 0L, "u2", map("a", 1));
			await(() -> "u2".equals(DB.findSession("p1:web", "s1").user));
			assertEquals(0L, DB.findSession("p1:web", "s1").timestamp);
			assertEquals(List.of("u2", map("a", 1)), req(map("data_owner", "p1"), "get", "s1", "web", null));

			JedisUtil.publish(Service.APP_ID, Service.ACTION_TIME, "p1:web", "s1", 12345L);
			await(() -> DB.findSession("p1:web", "s1").timestamp == 12345L);

			JedisUtil.publish(Service.APP_ID, Service.ACTION_CLOSE, "p1:web", "s1");
			await(() -> DB.findSession("p1:web", "s1") == null);
			assertNull(req(map("data_owner", "p1"), "find", "u2", "web"));
		} finally {
			// The container is stopped before Redis is killed, so the listener can unsubscribe
			// while the server is still up; the stop in @AfterEach then runs a second time.
			container.stop();
			redis.destroy();
		}
	}
}
