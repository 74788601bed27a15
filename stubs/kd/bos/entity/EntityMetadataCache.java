// Stand-in for the platform's metadata cache: the entity type of an entity number.
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
