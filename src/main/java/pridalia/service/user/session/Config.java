package pridalia.service.user.session;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

/**
 * <table border="0" padding="0" spacing="0">
 *   <tr><td><b>Service config public class</b></td></tr>
 * </table>
 * <hr>
 */
public class Config {

	/**
	 * Mongodb server list<br>
	 * Mongodb服务器列表
	 */
	public List<MongoUtil.Server> mongo_servers;
	/**
	 * Mongodb server list(takes effect after restart)<br>
	 * Mongodb服务器列表(重启后生效)
	 */
	public List<MongoUtil.Server> mongo_servers_restart;
	/**
	 * Mongo server prompt information
	 */
	public String mongo_servers_comment = MongoUtil.ServerComment;

	/**
	 * Mongodb server authority list<br>
	 * Mongodb服务器权限列表
	 */
	public List<MongoUtil.Auth> mongo_auth;
	/**
	 * Mongodb server authority list(takes effect after restart)<br>
	 * Mongodb服务器权限列表(重启后生效)
	 */
	public List<MongoUtil.Auth> mongo_auth_restart;
	/**
	 * Mongo authority prompt information
	 */
	public String mongo_auth_comment = MongoUtil.AuthComment;

	/**
	 * Mongodb server address parameter<br>
	 * Mongodb服务器地址参数
	 */
	public MongoUtil.Option mongo_option;
	/**
	 * Mongodb server address parameter(takes effect after restart)<br>
	 * Mongodb服务器地址参数(重启后生效)
	 */
	public MongoUtil.Option mongo_option_restart;
	/**
	 * Mongodb server address parameter prompt information
	 */
	public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment();
}
