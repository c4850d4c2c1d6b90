// Replacement for the vendor library: what a field tree is built from.
package kd.tmc.fbp.common.util;

import kd.bos.entity.MainEntityType;

public class EntityFieldTreeOption {

    private MainEntityType entityType;
    private boolean readEntryEntity = true;
    private ExpressionType exprType = ExpressionType.Condition;
    private Class<?> fieldType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    /** Only fields of this property class; null = every field. */
    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }
}
