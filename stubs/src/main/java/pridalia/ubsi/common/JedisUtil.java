// Stand-in for the pridalia.ubsi framework (absent here): Redis publish and subscribe over jedis.
package pridalia.ubsi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisUtil {

	static HostAndPort Address = null;
	static JedisPool Pool = null;

	/** Called by the container when the data folder has Redis settings. */
	public static void init(String host, int port) {
		Address = new HostAndPort(host, port);
		Pool = new JedisPool(host, port);
	}

	public static void close() {
		if (Pool != null) {
			Pool.close();
		}
		Pool = null;
		Address = null;
	}

	public static boolean isInited() {
		return Pool != null;
	}

	/**
	 * The values go as Java serialization of their plain data (Codec.toObject), so that each
	 * number arrives with its own type and objects arrive as maps.
	 */
	public static void publish(String subject, Object... data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(Codec.toObject(data));
		}
		try (Jedis jedis = Pool.getResource()) {
			jedis.publish(subject.getBytes(StandardCharsets.UTF_8), bytes.toByteArray());
		}
	}

	public static abstract class Listener {

		Jedis jedis;
		BinaryJedisPubSub pubsub;
		Thread thread;

		/** data: the published values as an Object[]. */
		public abstract void onMessage(String subject, Object data) throws Exception;

		public abstract void onEvent(String subject, Object event) throws Exception;

		/** Listens on its own connection and thread; returns once Redis has taken the subscription. */
		public void subscribe(String... subjects) throws Exception {
			CountDownLatch subscribed = new CountDownLatch(1);
			pubsub = new BinaryJedisPubSub() {
				@Override
				public void onMessage(byte[] channel, byte[] message) {
					try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message))) {
						Listener.this.onMessage(new String(channel, StandardCharsets.UTF_8), ((List) in.readObject()).toArray());
					} catch (Exception e) {
						System.err.println("ERROR [redis] " + e);
					}
				}

				@Override
				public void onSubscribe(byte[] channel, int subscribedChannels) {
					subscribed.countDown();
				}
			};
			byte[][] channels = new byte[subjects.length][];
			for (int i = 0; i < subjects.length; i++) {
				channels[i] = subjects[i].getBytes(StandardCharsets.UTF_8);
			}
			jedis = new Jedis(Address);
			thread = new Thread(() -> jedis.subscribe(pubsub, channels), "redis-listener");
			thread.setDaemon(true);
			thread.start();
			if (!subscribed.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("no redis subscription at " + Address);
			}
		}

		public void unsubscribe() throws Exception {
			if (pubsub.isSubscribed()) {
				pubsub.unsubscribe();
			}
			thread.join();
			jedis.close();
		}
	}
}
