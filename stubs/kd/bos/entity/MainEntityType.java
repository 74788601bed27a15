// Stand-in for the platform's entity type: an entity number whose properties are the columns of its H2 table.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.H2;

public class MainEntityType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public MainEntityType(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String column : H2.columns(name).keySet()) {
            properties.add((IDataEntityProperty) () -> column);
        }
        return properties;
    }
}
