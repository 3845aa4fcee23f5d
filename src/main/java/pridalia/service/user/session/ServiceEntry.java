/*
 * Keeps per-domain user sessions: open creates one, close removes one, find lists a user's session
 * IDs, get reads a session's user and data, set changes them, and count reports totals. Each
 * change first updates the in-memory store in DB, then publishes a message through Service, then
 * writes to the MongoDB session collection with an unacknowledged write concern, so callers never
 * wait for the database. Whether one user may hold several sessions in a domain is a per-domain
 * setting fetched from the auth service and cached for a minute by getConfigSameUser, which open
 * and set consult before touching the store.
 */
package pridalia.service.user.session;

import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry extends ServiceBefore{
    static final String SERVICE_AUTH = "pridalia.user.auth";
    static final String CONFIG_KEY = "sessionSameUser";
    /**
     * The cached setting is reused for up to 60000 ms after the last fetch attempt, whether that
     * attempt succeeded or failed.
     */
    static final int CONFIG_TIMEOUT = 60000; //配置更新超时时间，单位毫秒
    static final int SESSION_REFUSE = -1;  //发现同名用户，拒绝建立新会话
    static final int SESSION_NEW = 0;      //发现同名用户，建立新会话
    static final int SESSION_SHARE = 1;    //发现同名用户，返回指定会话
    static final int SESSION_REPLACE = 2;  //发现同名用户，删除旧会话，建立新会话

    /**
     * timestamp starts at 0, so the first lookup is stale and triggers a fetch, and sameUser stays
     * SESSION_NEW until a fetch succeeds. Both are volatile, so the unlocked fast path sees values
     * written under the lock.
     */
    static class AuthConfig{
        volatile long timestamp = 0;
        volatile int sameUser = SESSION_NEW;
    }

    /**
     * Shared by all instances and threads, with one entry per domain.
     */
    static ConcurrentMap<String, AuthConfig> authConfig = new ConcurrentHashMap<>();
    //--------------------------------------------------------------------------
    int getConfigSameUser(ServiceContext ctx, String domain){
        AuthConfig config = authConfig.get(domain);
        if(config == null){
            config = new AuthConfig();
            // putIfAbsent makes racing threads end up with the same AuthConfig object, which
            // matters because the refresh below locks on it.
            AuthConfig old = authConfig.putIfAbsent(domain, config);
            if(old != null) config = old;
        }
        if(System.currentTimeMillis() - config.timestamp <= CONFIG_TIMEOUT) return config.sameUser;
        //--------------
        synchronized(config){
            // Checked again under the lock, so threads queued behind the refreshing thread see the
            // fresh timestamp and skip a second call to the auth service.
            if(System.currentTimeMillis() - config.timestamp <= CONFIG_TIMEOUT) return config.sameUser;
            //--------------
            try{
                Context context = ctx.request(SERVICE_AUTH, new Object[]{"getConfig",domain});
                // The data owner from the base class is sent as a header only when one is set.
                if(DataOwner != null) context.setHeader(HEADER_DATA_OWNER, DataOwner);
                Map res = (Map)context.call();
                // A reply without the key yields SESSION_NEW; a value that is not an Integer fails
                // the cast and lands in the catch below.
                config.sameUser = (Integer)res.getOrDefault(CONFIG_KEY, SESSION_NEW);
            }
            catch(Exception e){
                ctx.getLogger().error("config-" + CONFIG_KEY, e);
            }
            // Set after sameUser and even on failure: after an error the previous value stays in
            // use for another minute. Because sameUser is written first, a reader that sees the
            // new timestamp also sees the new setting.
            config.timestamp = System.currentTimeMillis();
        }
        return config.sameUser;
    }

    @USEntry(tips="创建用户会话", readonly=false, result="会话ID, null表示发现同名用户，",
            params={
                @USParam(name="user", tips="用户ID，可以为null"),
                @USParam(name="domain", tips="\"数据域\" 或 \"应用\""),
                @USParam(name="timeout", tips="超时时间(秒)，0表示不超时")
            })
    public String open(ServiceContext ctx, String user, String domain, int timeout) throws Exception{
        // A null user skips the same-user policy, so anonymous sessions are always created.
        if(user != null){
            int cfgSameUser = getConfigSameUser(ctx, domain);
            if(cfgSameUser == SESSION_NEW) ;  //始终创建新的用户会话
            else{
                // A setting value not matched below finds the user's sessions but still falls
                // through to creating a new one.
                Set<String> ss = find(ctx, user, domain);
                if(ss != null){  //发现用户的会话存在，会话ID集合不为null
                    if(cfgSameUser == SESSION_REFUSE) return null;  //返回失败
                    // find returns null rather than an empty set, so this copy has at least one
                    // element and next() cannot fail.
                    if(cfgSameUser == SESSION_SHARE) return ss.iterator().next();  //返回任意一个可用会话对象ID
                    if(cfgSameUser == SESSION_REPLACE){  //删除用户的所有已存在的会话
                        // Each close also publishes a close message and deletes the stored
                        // document before the new session is created.
                        for(String s: ss) close(ctx,s,domain);
                    }
                }
            }
        }
        //------
        DB.Session session = new DB.Session();
        session._id = new ObjectId().toHexString();
        session.domain = domain;
        session.user = user;
        session.timeout = timeout;
        // Absolute expiry in milliseconds, 0 meaning never; e.g. timeout 30 at time 1000000 gives
        // 1030000. Multiplying by 1000L keeps the product in long range.
        session.timestamp = (timeout == 0) ? 0 : System.currentTimeMillis() + timeout * 1000L;
        //-----
        String key = getKey(domain);
        DB.putSession(key, session);
        Service.publish(Service.ACTION_OPEN, key, session);  //发布新会话发生的消息
        //--------------
        MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SESSION));
        col = col.withWriteConcern(WriteConcern.UNACKNOWLEDGED);
        // The session is turned into a Map by Codec and inserted; with an unacknowledged write,
        // server-side insert errors are not reported here.
        col.insertOne(new Document((Map)Codec.toObject(session)));  //插入到MongoDB
        return session._id;
    }

    @USEntry(tips="关闭用户会话", readonly=false,
            params={
                @USParam(name="session", tips="会话ID"),
                @USParam(name="domain", tips="\"数据域\" 或 \"应用\"")
            })
    public void close(ServiceContext ctx, String session, String domain) throws Exception{
        String key = getKey(domain);
        // popSession removes and returns the session, or null if it is absent, so a repeated close
        // publishes nothing and deletes nothing.
        DB.Session ss = DB.popSession(key, session);
        if(ss == null) return;
        //-----
        Service.publish(Service.ACTION_CLOSE, key, session);  //发布会话删除的消息
        //-----
        MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SESSION));
        col = col.withWriteConcern(WriteConcern.UNACKNOWLEDGED);
        col.deleteOne(new Document("_id", ss._id));  //从MongoDB中删除
    }

    @USEntry(tips="查找包含指定用户ID的会话",
            result="会话ID的集合，null表示用户的会话不存在",
            params={
                    @USParam(name="user", tips="用户ID"),
                    @USParam(name="domain", tips="\"数据域\" 或 \"应用\"")
            })
    public Set<String> find(ServiceContext ctx, String user, String domain) throws Exception{
        String key = getKey(domain);
        // Sessions of a user are indexed by the domain key and user ID joined with a colon.
        Set<String> res = DB.userSession.get(key + ":" + user);
        // An empty set counts as no sessions, so callers only need a null check. A copy is given,
        // so that open and set can close the sessions while they walk it.
        return (res == null) || res.isEmpty() ? null : Set.of(res.toArray(new String[0]));
    }

    @USEntry(tips="获得会话数据",
            result="[ (String)user, (Map)data ]，null表示session不存在",
            params={
                @USParam(name="session", tips="会话ID"),
                @USParam(name="domain", tips="\"数据域\" 或 \"应用\""),
                @USParam(name="fields", tips="数据项的KEY，null表示全部")
            })
    public Object[] get(ServiceContext ctx, String session, String domain, Set<String> fields) throws Exception{
        String key = getKey(domain);
        DB.Session ss = DB.findSession(key, session);
        if(ss == null) return null;
        //--------
        Object[] res = new Object[]{ss.user, ss.data};
        // With fields given, the result holds exactly those keys, each mapped to its value or to
        // null when absent; a session with no data gives an empty map.
        if(fields != null){
            Map map = new HashMap();
            if(ss.data != null){
                for(String f: fields) map.put(f, ss.data.get(f));
            }
            res[1] = map;  //必须返回拷贝，不能直接返回session内数据
        }
        //--------检查是否设置了超时
        if(ss.timeout != 0){
            ss.timestamp = System.currentTimeMillis() + ss.timeout * 1000L;  //更新超时时间
            Service.publish(Service.ACTION_TIME, key, ss._id, ss.timestamp);  //发布会话超时时间更新消息
            MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SESSION));
            col = col.withWriteConcern(WriteConcern.UNACKNOWLEDGED);
            col.updateOne(new Document("_id", ss._id), new Document("$set", new Document("timestamp",ss.timestamp)));
        }
        return res;
    }

    @USEntry(tips="设置会话数据", readonly=false, result="是否成功，返回失败表示会话不存在或同名用户已经存在",
            params={
                @USParam(name="session", tips="会话ID"),
                @USParam(name="domain", tips="\"数据域\" 或 \"应用\""),
                @USParam(name="user", tips="用户ID，null表示不设置，\"\"表示设置为null"),
                @USParam(name="data", tips="数据项，null表示不设置，{}表示设置为null")
            })
    public boolean set(ServiceContext ctx, String session, String domain, String user, Map data) throws Exception{
        int cfgSameUser = SESSION_NEW;
        Set<String> us = null;
        // A null user leaves the user unchanged and an empty one clears it, so neither can clash
        // with another session's user.
        if((user == null) || user.isEmpty()) ;  //null和空字符串不需检查用户的会话是否存在
        else{  //此时忽略SESSION_SHARE，等同于SESSION_NEW
            cfgSameUser = getConfigSameUser(ctx, domain);
            if((cfgSameUser == SESSION_REFUSE) || (cfgSameUser == SESSION_REPLACE)){
                us = find(ctx, user, domain);  //检查新设定的用户的会话是否已经存在
                if(us != null){
                    if(cfgSameUser == SESSION_REFUSE){
                        // Refused only when the user already has sessions and none is this one, so
                        // re-setting a session's own user succeeds.
                        if(!us.contains(session)) return false;  //同名用户的会话存在且不是指定会话，设置失败
                    }
                    //else如果是SESSION_REPLACE，预备删除用户的所有会话
                }
            }
        }
        //-----
        String key = getKey(domain);
        // Returns null when the session does not exist; at that point nothing has been closed or
        // published yet.
        DB.Session ss = DB.setSession(key, session, user, data);
        if(ss == null) return false;
        //------
        if(ss.timeout != 0) ss.timestamp = System.currentTimeMillis() + ss.timeout * 1000L;  //更新超时时间
        //----------
        if(cfgSameUser == SESSION_REPLACE){
            if(us != null){  //此时一定为SESSION_REPLACE，检查是否需要删除用户会话
                for(String s: us){
                    if(session.equals(s)) continue;
                    close(ctx, s, domain);  //删除非本会话的其他同名用户会话
                }
            }
        }
        //----------
        Service.publish(Service.ACTION_DATA, key, ss._id, ss.timestamp, user, data);  //发布设置会话数据的消息
        MongoCollection col = Service.MongoDBInst.getCollection(getColName(DB.COL_SESSION));
        col = col.withWriteConcern(WriteConcern.UNACKNOWLEDGED);
        // The $set starts with the new expiry only when the session has a timeout, then adds user
        // and data only for supplied parameters, using the values as stored after setSession.
        Document update = (ss.timeout == 0) ? new Document() : new Document("timestamp",ss.timestamp);
        if(user != null) update.append("user", ss.user);
        if(data != null) update.append("data", ss.data);
        col.updateOne(new Document("_id", ss._id), new Document("$set", update));
        return true;
    }

    @USEntry(tips="获得用户数量", result="[ (int)登录用户数量，(int)未登录用户数量 ]",
            params={
                @USParam(name="domain", tips="\"数据域\" 或 \"应用\"")
            })
    public Object[] count(ServiceContext ctx, String domain) throws Exception{
        String key = getKey(domain);
        // Both counts stay 0 when the domain has no entry in the corresponding map.
        Object[] res = new Object[]{0,0};
        Map<String, DB.Session> user = DB.sessionUser.get(key);
        if(user != null) res[0] = user.size();
        //-----
        Map<String, DB.Session> none = DB.sessionNone.get(key);
        if(none != null) res[1] = none.size();
        return res;
    }
}
