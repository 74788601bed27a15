// Stand-in for the platform's entity serializer: reads a DynamicObject of the given type from a JSON object of
// property values.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.H2;

public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static Object deSerializerFromString(String json, MainEntityType type) {
        DynamicObject object = new DynamicObject(type);
        if (json != null) {
            for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
                if (H2.columns(type.getName()).containsKey(e.getKey().toLowerCase())) {
                    object.set(e.getKey(), e.getValue());
                }
            }
        }
        return object;
    }
}
