// Stand-in for the host platform: serializes data entities and results to text.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
