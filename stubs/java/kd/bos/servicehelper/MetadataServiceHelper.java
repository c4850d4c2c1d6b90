// Stand-in for the host platform: entity types from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
