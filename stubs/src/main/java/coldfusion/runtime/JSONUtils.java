package coldfusion.runtime;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the ColdFusion runtime's JSON reader: objects become maps, arrays lists.
 */
public class JSONUtils {

	public static Object deserializeJSON(String json, boolean strictMapping) throws IOException {
		return new ObjectMapper().readValue(json, Object.class);
	}
}
