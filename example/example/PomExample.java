/*
 * The host's part, and no more: boots the stand-in platform with a data file, starts the app
 * (PomAppStarter.start(), as the platform does at app start) and invokes one pom service by name
 * through the platform's dispatch, printing the result as JSON.
 *
 * Usage: PomExample <data.json> <service> <method> [<argument as JSON> ...]
 * Each argument is converted to the method's parameter type; a DynamicObject argument is read
 * like a record of the data file, and a String argument may be given bare.
 */
package example;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.DataStore;
import kd.mmc.pom.mservice.ServiceFactory;
import kd.mmc.pom.mservice.appstart.PomAppStarter;

public class PomExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PomExample <data.json> <service> <method> [<argument as JSON> ...]");
            System.exit(2);
        }
        DataStore.loadFile(args[0]);
        new PomAppStarter().start();

        String[] jsonArgs = Arrays.copyOfRange(args, 3, args.length);
        Method method = Arrays.stream(ServiceFactory.getService(args[1]).getClass().getMethods())
                .filter(m -> m.getName().equals(args[2]) && m.getParameterCount() == jsonArgs.length)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method " + args[2] + " with "
                        + jsonArgs.length + " arguments on " + args[1]));
        Object[] values = new Object[jsonArgs.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(jsonArgs[i], method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
        }
        Object result = DispatchServiceHelper.invokeBizService("mmc", "pom", args[1], args[2], values);
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    private static Object convert(String json, Class<?> type, Type genericType) {
        if (type == DynamicObject.class) {
            return DataStore.toRecord("", JSONObject.parseObject(json));
        }
        if (type == String.class && !json.trim().startsWith("\"")) {
            return json;
        }
        return JSON.parseObject(json, genericType);
    }
}
