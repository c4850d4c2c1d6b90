// Stand-in for the host platform: the message service, an outside service; it accepts each message and records it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageServiceHelper {

    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** Sends a message about a bill to the users. */
    public static synchronized void sendMessage(String title, String content, List<Long> receiverIds, String entityNumber,
                                                Object bizDataId) {
        Map<String, Object> message = new HashMap<>();
        message.put("title", title);
        message.put("content", content);
        message.put("receivers", new ArrayList<>(receiverIds));
        message.put("entity", entityNumber);
        message.put("bizDataId", bizDataId);
        SENT.add(message);
    }

    /** The messages sent so far (title, content, receivers, entity, bizDataId). */
    public static synchronized List<Map<String, Object>> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
