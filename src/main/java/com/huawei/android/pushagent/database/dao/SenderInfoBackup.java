package com.huawei.android.pushagent.database.dao;

/**
 * Same fields and token cipher handling as SenderInfo, but both unique-index methods return null
 * instead of the index name and columns.
 */
public class SenderInfoBackup extends SenderInfo {
    @Override // com.huawei.android.pushagent.database.dao.SenderInfo, unnamed.DbEntity
    public String getUniqueIndex() {
        return null;
    }

    @Override // com.huawei.android.pushagent.database.dao.SenderInfo, unnamed.DbEntity
    public String getUniqueName() {
        return null;
    }
}
