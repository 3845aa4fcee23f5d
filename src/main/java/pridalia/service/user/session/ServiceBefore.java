/*
 * Per-request state: before reads the data_owner header into DataOwner, and getColName and getKey
 * derive the owner's collection name ("session_t1") and map key ("t1:web"), using "session" and
 * ":web" when no owner is set.
 */
package pridalia.service.user.session;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceBefore {

	static final String HEADER_DATA_OWNER = "data_owner";

	String DataOwner = null;

	String getColName(String colName) {
		return DataOwner == null ? colName : colName + "_" + DataOwner;
	}

	@USBefore
	public void before(ServiceContext ctx) throws Exception {
		this.DataOwner = Util.checkEmpty((String) ctx.getHeader(HEADER_DATA_OWNER));
	}

	String getKey(String domain){
		return (DataOwner == null ? "" : DataOwner) + ":" + (domain == null ? "" : domain);
	}

}
