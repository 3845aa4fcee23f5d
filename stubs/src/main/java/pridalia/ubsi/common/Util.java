// Stand-in for the pridalia.ubsi framework (absent here): JSON and string helpers.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class Util {

	/** The one JSON mapper of the stand-in: data files, request lines, Codec. */
	public static final ObjectMapper JSON = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	/** Null for null or "". */
	public static String checkEmpty(String str) {
		return str == null || str.isEmpty() ? null : str;
	}

	public static <T> T json2Type(String json, Class<T> type) throws Exception {
		return JSON.readValue(json, type);
	}
}
