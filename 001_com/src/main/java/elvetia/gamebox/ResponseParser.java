/*
 * Parses the response envelope once into a Result holding the code and the data object. parse is a
 * shortcut that drops the code, so callers that must check success have to use parseResult.
 */
package elvetia.gamebox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the new API envelope {"code": int, "data": {...}}; code 0 is success.
 */
public class ResponseParser {
    public static final int CODE_SUCCESS = 0;

    /**
     * Returns "data" whatever the code, or null when there is none. Throws on text that is not
     * a JSON object.
     */
    public static JSONObject parse(String response) throws JSONException {
        return parseResult(response).data;
    }

    /**
     * A missing code reads as -1, a failure.
     */
    public static Result parseResult(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        Result result = new Result();
        // optInt also reads a code sent as a numeric string.
        result.code = root.optInt("code", -1);
        // optJSONObject gives null when data is missing or is not an object, such as an array or a
        // string.
        result.data = root.optJSONObject("data");
        return result;
    }

    public static class Result {
        public int code;
        public JSONObject data;

        public boolean isSuccess() {
            return code == CODE_SUCCESS;
        }
    }
}
