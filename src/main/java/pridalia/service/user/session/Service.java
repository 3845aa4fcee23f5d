/*
 * Starts and stops the session service. init reads the MongoDB settings, opens the database and
 * rebuilds DB's in-memory maps from every session collection, deleting expired entries as it goes.
 * When JedisUtil is initialised, it also subscribes to the APP_ID subject and replays received
 * actions onto the local maps, then starts the expiry timer. publish sends such actions out, info
 * reports per-key counts, and getConfig and setConfig read and write the settings file that init
 * loads.
 */
package pridalia.service.user.session;

import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bson.Document;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USDepend;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

/**
 * <table border="0" padding="0" spacing="0">
 *   <tr><td><b>User session management service</b></td></tr>
 * </table>
 * <b>Description</b>
 * <p>
 * UBSI用户会话管理服务。<br>
 *   请求Header的“data_owner”属性用来指定不同的数据分区；多实例部署时需要配置redis来保持数据一致性
 * </p>
 * <p>
 * UBSI user conversation management service.
 * </p>
 * <hr>
 */
@UService(
		name = "pridalia.user.session",
		tips = "UBSI用户会话管理服务。请求Header的\"data_owner\"属性用来指定不同的数据分区；多实例部署时需要配置redis来保持数据一致性",
		depend = @USDepend(name = "pridalia.user.auth"),
		version = "1.0.1",
		release = true
)
public class Service extends ServiceEntry{

	/**
	 * Redis subject used both when publishing and for filtering messages in the init listener.
	 */
	final static String APP_ID = "pridalia.user.session";		//redis 发布、订阅 的Subject

	/**
	 * Each code is the first element of a published array; the listener reads the remaining
	 * elements according to the code.
	 */
	final static int ACTION_CLOSE = 0;		//session 关闭
	final static int ACTION_OPEN = 1;			//session 开启
	final static int ACTION_DATA = 2;			//session 数据更新
	final static int ACTION_TIME = 3;		//session 时间更新

	/**
	 * Does nothing when Redis is not initialised, and a publish failure is swallowed rather than
	 * reaching the caller.
	 */
	static void publish(Object... data) {
		if (JedisUtil.isInited()) {
			try {
				JedisUtil.publish(APP_ID, data);
			} catch (Exception e) {
			}
		}
	}

	static MongoUtil.Config MongoDBConfig = null;
	static MongoClient MongoDBClient = null;
	static MongoDatabase MongoDBInst = null;
	static JedisUtil.Listener Listener = null;

	/**
	 * Period of the expiry sweep in milliseconds, here 10 seconds.
	 */
	static final int TIMER_DELAY = 10000;
	static Timer ServiceTimer = null;

	@USInit
	public static void init(ServiceContext ctx) throws Exception {
		MongoDBConfig = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB_NAME);
		MongoDBInst = MongoDBClient.getDatabase(DB.DB_NAME);
		//遍历所有mongodb集合，读取session到缓存对象里
		List<String> timeouts = new ArrayList<>();
		// "session" holds owner "" and "session_t1" holds owner "t1"; every other collection is
		// skipped.
		for (MongoCursor<String> cursor = MongoDBInst.listCollectionNames().iterator(); cursor.hasNext(); ) {
			String cname = cursor.next();
			String owner = null;//数据分区
			if (cname.equals(DB.COL_SESSION)) {
				owner = "";
			} else if (cname.startsWith(DB.COL_SESSION + "_")) {
				owner = cname.substring(DB.COL_SESSION.length() + 1);
			} else {
				continue;
			}

			MongoCollection col = MongoDBInst.getCollection(cname);
			// Reads go to the primary, so the cache starts from the latest written state.
			col = col.withReadPreference(ReadPreference.primary());//从主节点读取
			try (MongoCursor cur = col.find().iterator()) {
				while (cur.hasNext()) {
					DB.Session session = Codec.toType(Codec.toObject(cur.next()), DB.Session.class);//取得session对象
					// Sessions that have already expired are not cached. Their IDs are deleted
					// from this same collection after its cursor closes, and the list is cleared
					// before the next collection.
					if (session.timeout != 0 && System.currentTimeMillis() > session.timestamp) {//客户端设置session时间(0不超时)
						//timeouts存储key值，用于清空过期session
						timeouts.add(session._id);
						continue;
					}
					//生成以数据分区:业务域为固定格式的key，需要收集session
					String key = owner + ":" + (session.domain == null ? "" : session.domain);
					if (session.user == null) {//匿名session
						// A plain get-then-put is enough here because the maps are filled before
						// the listener and timer start.
						ConcurrentMap<String, DB.Session> map = DB.sessionNone.get(key);
						if (map == null) {
							map = new ConcurrentHashMap<>();
							DB.sessionNone.put(key, map);
						}
						map.put(session._id, session);
						continue;
					}
					ConcurrentMap<String, DB.Session> map = DB.sessionUser.get(key);//数据分区:业务域，map（sessionId，session obj）
					if (map == null) {
						map = new ConcurrentHashMap<>();
						DB.sessionUser.put(key, map);
					}
					map.put(session._id, session);
					//一个用户可以有多个session
					key = key + ":" + session.user;//数据分区:业务域:用户名
					Set<String> set = DB.userSession.get(key);
					if (set == null) {
						set = Collections.synchronizedSet(new HashSet<>());
						DB.userSession.put(key, set);
					}
					set.add(session._id);
				}
			}
			if (!timeouts.isEmpty()) {//将所有mongodb集合的的过期session清空
				col.deleteMany(new Document("_id", new Document("$in", timeouts)));
				timeouts.clear();
			}
		}


		if (JedisUtil.isInited()) {
			Listener = new JedisUtil.Listener() {
				@Override
				public void onMessage(String subject, Object data) throws Exception {
					if (!APP_ID.equals(subject)) {
						return;
					}
					try {
						// Message layout is [action, key, sessionId, ...]. OPEN carries the
						// session at index 2, DATA carries the timestamp, user and data at indexes
						// 3 to 5, and TIME carries the timestamp at 3. A malformed message throws
						// and is logged.
						Object[] arr = (Object[]) data;
						switch ((int) arr[0]) {
							case ACTION_CLOSE:
								DB.popSession((String) arr[1], (String) arr[2]);
								break;
							case ACTION_OPEN:
								DB.putSession((String) arr[1], Codec.toType(arr[2], DB.Session.class));
								break;
							case ACTION_DATA: {
								// Going through setSession applies the same binding and merge
								// rules as local changes; the timestamp is set on the resulting
								// session afterwards.
								DB.Session ss = DB.setSession((String) arr[1], (String) arr[2], (String) arr[4], (Map) arr[5]);
								if (ss != null) {
									ss.timestamp = (long) arr[3];
								}
							}
							break;
							case ACTION_TIME: {
								DB.Session ss = DB.findSession((String) arr[1], (String) arr[2]);
								if (ss != null) {
									ss.timestamp = (long) arr[3];
								}
							}
							break;
						}
					} catch (Exception e) {
						ctx.getLogger().error("subscribe", e);
					}
				}

				@Override
				public void onEvent(String subject, Object event) throws Exception {
				}
			};
			Listener.subscribe(APP_ID);
		}
		//处理session过期定时器
		ServiceTimer = new Timer();//周期检查，关闭过期的session
		// The first sweep runs immediately, then one runs every TIMER_DELAY ms.
		ServiceTimer.schedule(new DB.TimerDealer(ctx), 0, TIMER_DELAY);
	}

	@USClose
	public static void close(ServiceContext ctx) throws Exception {
		// Further sweeps and Redis messages are stopped before the Mongo client closes, and the
		// caches are cleared last.
		if (ServiceTimer != null) {
			ServiceTimer.cancel();
			ServiceTimer = null;
		}
		if (Listener != null) {
			if (JedisUtil.isInited()) {
				Listener.unsubscribe();
			}
			Listener = null;
		}
		if (MongoDBClient != null) {
			MongoDBClient.close();
			MongoDBClient = null;
		}
		MongoDBConfig = null;
		MongoDBInst = null;

		DB.sessionNone.clear();
		DB.sessionUser.clear();
		DB.userSession.clear();
	}

	@USInfo
	public static Object info(ServiceContext ctx) throws Exception {
		// Maps each "owner:domain" key to [bound count, anonymous count]; a key found in only one
		// map keeps 0 for the other.
		Map<String, Object[]> res = new HashMap<>();
		for (String key : DB.sessionUser.keySet()) {
			Object[] count = res.get(key);
			if (count == null) {
				count = new Object[]{0, 0};
				res.put(key, count);
			}
			Map map = DB.sessionUser.get(key);
			if (map != null) {
				count[0] = map.size();
			}
		}
		for (String key : DB.sessionNone.keySet()) {
			Object[] count = res.get(key);
			if (count == null) {
				count = new Object[]{0, 0};
				res.put(key, count);
			}
			Map map = DB.sessionNone.get(key);
			if (map != null) {
				count[1] = map.size();
			}
		}
		return res;

	}

	@USConfigGet
	public static Config getConfig(ServiceContext ctx) throws Exception {
		Config res = new Config();
		if (MongoDBConfig != null) {
			res.mongo_servers = MongoDBConfig.servers;
			res.mongo_auth = MongoDBConfig.auth;
			if (res.mongo_auth != null) {
				// Copies are masked, so the live settings keep their passwords.
				res.mongo_auth = new ArrayList<>();
				for (MongoUtil.Auth auth : MongoDBConfig.auth) {
					auth = Codec.toType(Codec.toObject(auth), MongoUtil.Auth.class);
					if (auth.username != null) {
						auth.password = "******";
					}
					res.mongo_auth.add(auth);
				}
			}
			res.mongo_option = MongoDBConfig.option;
		}
		// The restart values come from a fresh read of the file, so masking them in place affects
		// only this response; they show what init would load next time.
		MongoUtil.Config config = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		if (config != null) {
			res.mongo_servers_restart = config.servers;
			res.mongo_auth_restart = config.auth;
			if (res.mongo_auth_restart != null) {
				for (MongoUtil.Auth auth : res.mongo_auth_restart) {
					if (auth.username != null) {
						auth.password = "******";
					}
				}
			}
			res.mongo_option_restart = config.option;
		}
		return res;
	}

	@USConfigSet
	public static void setConfig(ServiceContext ctx, String json) throws Exception {
		// Only the non-restart fields are saved, to the file that init reads, so the new settings
		// apply from the next start.
		Config cfg = Util.json2Type(json, Config.class);
		MongoUtil.Config config = new MongoUtil.Config();
		config.servers = cfg.mongo_servers;
		config.auth = cfg.mongo_auth;
		// A masked password, as getConfig gives it, keeps the live password of the same username.
		if (config.auth != null && MongoDBConfig != null && MongoDBConfig.auth != null) {
			for (MongoUtil.Auth auth : config.auth) {
				for (MongoUtil.Auth live : MongoDBConfig.auth) {
					// A masked password whose username has no live match is saved as the literal
					// mask.
					if ("******".equals(auth.password) && auth.username != null && auth.username.equals(live.username)) {
						auth.password = live.password;
					}
				}
			}
		}
		config.option = cfg.mongo_option;
		MongoUtil.checkConfig(config);
		ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
	}
}
