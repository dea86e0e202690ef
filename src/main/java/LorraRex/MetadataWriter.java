/*
 * Declares callbacks for writing metadata: log messages, columns, settings and named values keyed
 * by group and pattern names, sections, indexes, and renaming or updating items. Implementations
 * decide how each call is stored.
 */
package LorraRex;

public interface MetadataWriter 
{
    public void logMessage(int groupID, String message);

    public void addColumn(int dataType,
                          String catalogName,
                          int seqNumber,
                          String columnName,
                          String typeName,
                          String description,
                          String remarks,
                          int length);

    /**
     * addSetting and removeSetting name a setting by the same group, pattern and value triple.
     */
    public void addSetting(String groupName, String patternName, String valueName);
    
    public void setProperty(String groupName, String patternName);

    public void removeSetting(String groupName, String patternName, String valueName);

    public void addNamedValue(String groupName,
                              String patternName,
                              String valueName,
                              String sectionName);

    public void beginSection(String sectionName);

    public void endSection();

    /**
     * addIndex and removeIndex identify an index by the same catalog, table, index type and index
     * name.
     */
    public void addIndex(String catalogName,
                         String tableName,
                         int indexType,
                         String indexName);

    public void removeIndex(String catalogName,
                            String tableName,
                            int indexType,
                            String indexName);

    public void renameItem(String tableName,
                           String schemaName,
                           String originalName,
                           String newName);

    public void updateItem(String tableName,
                           String key, 
                           String newValue);
}
