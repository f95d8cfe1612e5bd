/*
 * Builds and parses flat JSON messages for the device. encode merges the caller's map with the
 * action and package name, buildHeader wraps the package name alone, and decode flattens any JSON
 * object back into a map of strings.
 */
package elvetia.gamebox;

import com.baidu.operationsdk.commonlib.OperationAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transparent messages to and from the device: a flat JSON object of the caller's pairs plus
 * "action" (the OperationAction name) and "packageName".
 */
public class MessageCodec {

    public static String encode(String packageName, OperationAction action, Map<String, String> msg) {
        JSONObject object = new JSONObject(msg);
        try {
            // put last, so a caller pair of the same name cannot replace them
            object.put("action", action.name());
            object.put("packageName", packageName);
        } catch (JSONException e) {
            // names are not null: cannot happen
        }
        // Caller keys other than action and packageName keep their string values unchanged.
        return object.toString();
    }

    /**
     * The header names the target app; it goes with the message as its service name.
     */
    public static String buildHeader(String packageName) {
        JSONObject object = new JSONObject();
        try {
            object.put("packageName", packageName);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    /**
     * Every value comes back as a string. Text that is not a JSON object gives an empty map.
     */
    public static Map<String, String> decode(String data) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(data);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString returns numbers, booleans and nested objects or arrays as their JSON
                // text.
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
        }
        // Parsing completes in the constructor before the loop starts, so the result is either
        // every pair or an empty map, never a partial one.
        return map;
    }
}
