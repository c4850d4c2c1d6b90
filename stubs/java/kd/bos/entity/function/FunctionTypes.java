// Stand-in for the host platform: the functions a condition expression may use (none are registered here).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<String> functions = new ArrayList<>();

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.functions.forEach(f -> xml.append("<FunctionType Id=\"").append(f).append("\"/>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
