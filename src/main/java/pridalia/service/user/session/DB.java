/*
 * Keeps every live session in memory in three static maps keyed by "owner:domain" strings and
 * provides the moves that keep them consistent. putSession files a session by its user field, and
 * for a bound session also records its ID under "owner:domain:user". popSession undoes that, and
 * setUser and setSession build on the two. TimerDealer periodically evicts expired sessions from
 * memory and deletes them from the owner's MongoDB collection.
 */
package pridalia.service.user.session;

import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bson.Document;

import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.container.ServiceContext;

public class DB {

    public static final String DB_NAME = "user_session";
    public static final String COL_SESSION = "session";

    /**
     * One session, cached in memory and stored as a MongoDB document that init converts through
     * Codec; timeout 0 exempts it from expiry, otherwise it expires once the current millisecond
     * time passes timestamp.
     */
    public static class Session {
        public String _id;
        public String user;					// 存在： session绑定了用户； null： session匿名
        public String domain;					// 业务域
        public Map<String, Object> data;		// session存储的数据
        public int timeout;					// session超时设置，0表示不超时
        public long timestamp;					// 过期时间(毫秒)
    }

    static ConcurrentMap<String, ConcurrentMap<String, Session>> sessionUser = new ConcurrentHashMap();// key是数据分区:domain，value Map：key是session.id,value是session对象; 保存绑定了用户的Session
    static ConcurrentMap<String, ConcurrentMap<String, Session>> sessionNone = new ConcurrentHashMap();// key是数据分区:domain, value Map：key是session.id,value是session对象; 保存匿名的Session
    static ConcurrentMap<String, Set<String>> userSession = new ConcurrentHashMap();// key是数据分区:domain:user，value用户的sessionID集合，一个用户可登录多个客户端

    /**
     * The domain argument is the full partition key such as "t1:web", not the bare domain. A bound
     * session also gets its ID into userSession under "t1:web:u1". Nothing is removed from the
     * other map, so callers pop first, as setUser does.
     */
    static void putSession(String domain, Session session) {
        ConcurrentMap<String, Session> map = new ConcurrentHashMap();
        if (session.user == null) {
            // putIfAbsent returns the map another thread already installed, or null when this
            // fresh map was installed, so both cases write into the stored map.
            ConcurrentMap<String, Session> use = sessionNone.putIfAbsent(domain, map);
            if(use == null){
                use = map;
            }
            use.put(session._id, session);
        } else {
            ConcurrentMap<String, Session> use = sessionUser.putIfAbsent(domain, map);
            if(use == null){
                use = map;
            }
            use.put(session._id, session);
            domain = domain + ":" + session.user;
            // compute adds the ID atomically with the removal of an emptied set in popSession and
            // the timer, so it never lands in a set that is no longer in userSession.
            userSession.compute(domain, (k, use_set) -> {
                if(use_set == null){
                    use_set = Collections.synchronizedSet(new HashSet<>());
                }
                use_set.add(session._id);
                return use_set;
            });
        }
    }

    /**
     * Checks the anonymous map first, then the user map, and removes the session from whichever
     * holds it. For a bound session the ID also leaves its user set, and an emptied set is
     * deleted. Returns null when the ID is in neither map.
     */
    static Session popSession(String domain, String session) {
        ConcurrentMap<String, Session> map;
        map = sessionNone.get(domain);
        if (map != null) {
            Session ss = map.remove(session);
            if(ss != null){
                return ss;
            }
        }
        map = sessionUser.get(domain);
        if (map != null) {
            Session ss = map.remove(session);
            if(ss != null){
                domain = domain + ":" + ss.user;
                userSession.computeIfPresent(domain, (k, set) -> {
                    set.remove(session);
                    return set.isEmpty() ? null : set;
                });
                return ss;
            }
        }
        return null;
    }

    /**
     * Uses the same lookup order as popSession without removing anything; the returned object is
     * the cached one, so changing its fields changes the cache.
     */
    static Session findSession(String domain, String session) {
        ConcurrentMap<String, Session> map;
        map = sessionNone.get(domain);
        if (map != null) {
            Session ss = map.get(session);
            if(ss != null){
                return ss;
            }
        }
        map = sessionUser.get(domain);
        if (map != null) {
            Session ss = map.get(session);
            if(ss != null){
                return ss;
            }
        }
        return null;
    }
    /**
     * Rebinding is a pop followed by a put, so the session moves between sessionNone and
     * sessionUser when it gains or loses a user (null means anonymous); an unknown ID yields null.
     */
    static Session setUser(String domain, String session, String user) {
        Session ss = popSession(domain, session);
        if (ss != null) {
            ss.user = user;
            putSession(domain, ss);
        }
        return ss;
    }

    static Session setSession(String domain, String session, String user, Map data) {
        Session ss = null;
        if (user != null) {
            // A non-null user rebinds the session, and an empty string means unbind; a null user
            // leaves the binding unchanged.
            ss = setUser(domain, session, user.isEmpty() ? null : user);
        } else {
            ss = findSession(domain, session);
        }
        if (ss != null && data != null) {
           // An empty map clears all data, and a session without data adopts the given map.
           // Otherwise entries are merged key by key, and a null value deletes the key: {a:1,b:2}
           // with {b:null,c:3} becomes {a:1,c:3}.
           if(data.isEmpty()){
               ss.data = null;
           }else{
               if(ss.data == null){
                   ss.data = data;
               }else{
                   Set<String> field = data.keySet();
                   for(String f: field){
                       Object o = data.get(f);
                       if(o == null){
                           ss.data.remove(f);
                       } else{
                           ss.data.put(f, o);
                       }
                   }
               }
           }
        }
        return ss;
    }

    /**
     * Expiry sweep run by the Timer that Service.init schedules; exceptions are caught and logged,
     * so the Timer thread keeps running later periods.
     */
    public static class TimerDealer extends TimerTask {

        TimerDealer(ServiceContext ctx) {
            logger = ctx.getLogger();
        }

        Logger logger = null;

        @Override
        public void run() {
            try {
                //超时记录，存储时间<当前系统时间(单位：毫秒)的记录
                long t = System.currentTimeMillis();
                Map<String, List<String>> timeouts = new HashMap<>();
                for (String key : sessionNone.keySet()) {
                    int pos = key.indexOf(':');
                    // The owner is the text before the first colon: "t1:web" gives "t1" and
                    // collection session_t1, while ":web" (pos 0) gives "" and the plain session
                    // collection.
                    String owner = pos <= 0 ? "" : key.substring(0, pos);
                    Map<String, Session> map = sessionNone.get(key);
                    if (map == null) {
                        continue;
                    }
                    List<String> list = timeouts.get(owner);
                    if (list == null) {
                        list = new ArrayList<>();
                        timeouts.put(owner, list);
                    }
                    for (Session ss : map.values()) {
                        if (ss.timeout != 0 && t > ss.timestamp) {
                            list.add(ss._id);
                        }
                    }
                    for (String id : list) {
                        map.remove(id);
                    }
                }
                for (String key : sessionUser.keySet()) {
                    int pos = key.indexOf(':');
                    String owner = pos <= 0 ? "" : key.substring(0, pos);
                    Map<String, Session> map = sessionUser.get(key);
                    if (map == null) {
                        continue;
                    }
                    List<String> list = timeouts.get(owner);
                    if (list == null) {
                        list = new ArrayList<>();
                        timeouts.put(owner, list);
                    }
                    for (Session ss : map.values()) {
                        if (ss.timeout != 0 && t > ss.timestamp) {
                            list.add(ss._id);
                            // The user index is updated here because the plain map.remove below
                            // would leave the ID in userSession; an emptied set is dropped as in
                            // popSession.
                            userSession.computeIfPresent(key + ":" + ss.user, (k, set) -> {
                                set.remove(ss._id);
                                return set.isEmpty() ? null : set;
                            });
                        }
                    }
                    for (String id : list) {
                        map.remove(id);
                    }
                }
                //文档数据库内容更新
                for (String owner : timeouts.keySet()) {
                    List<String> list = timeouts.get(owner);
                    if (!list.isEmpty()) {
                        MongoCollection col = Service.MongoDBInst.getCollection(COL_SESSION + (owner.isEmpty() ? "" : "_" + owner));
                        // Unacknowledged writes mean the sweep neither waits for nor sees errors
                        // from the delete; the in-memory removal has already happened.
                        col = col.withWriteConcern(WriteConcern.UNACKNOWLEDGED);
                        col.deleteMany(new Document("_id", new Document("$in", list)));
                    }
                }
            } catch (Exception e) {
                logger.error("timer", e);
            }
        }
    }
}
