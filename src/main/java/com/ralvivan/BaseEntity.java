package com.ralvivan;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the stored WAN tables: a generated id and whether the row is the factory setting.
 */
public class BaseEntity {
    public static final String ID = "id";
    public static final String IS_FACTORY = "IS_FACTORY";

    @DatabaseField(generatedId = true, columnName = ID)
    public int id;

    @DatabaseField(columnName = IS_FACTORY)
    public boolean factoryConfig;

    public boolean isFactoryConfig() {
        return factoryConfig;
    }

    public void setFactoryConfig(boolean factoryConfig) {
        this.factoryConfig = factoryConfig;
    }
}
