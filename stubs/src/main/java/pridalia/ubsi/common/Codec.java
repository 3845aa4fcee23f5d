// Stand-in for the pridalia.ubsi framework (absent here): converts objects to plain data and back.
package pridalia.ubsi.common;

public class Codec {

	/**
	 * Maps (bson Documents too) stay maps, other objects become maps of their public fields,
	 * arrays and collections become lists; a number keeps its own type.
	 */
	public static Object toObject(Object value) {
		return Util.JSON.convertValue(value, Object.class);
	}

	/** Plain data back into the type; a map fills the public fields of the class. */
	public static <T> T toType(Object value, Class<T> type) {
		return Util.JSON.convertValue(value, type);
	}
}
