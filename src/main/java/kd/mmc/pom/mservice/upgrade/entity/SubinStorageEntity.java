/*
 * One stock entry row labelled by the source-type upgrade: the entry id and its source type.
 */
package kd.mmc.pom.mservice.upgrade.entity;

/**
 * 出入库分录来源类型升级数据
 */
public class SubinStorageEntity {

    /** 出入库分录id */
    private long manufactureEntryId;

    /** 来源类型 */
    private String sourceType;

    public long getManufactureEntryId() {
        return manufactureEntryId;
    }

    public void setManufactureEntryId(long manufactureEntryId) {
        this.manufactureEntryId = manufactureEntryId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
