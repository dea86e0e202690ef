/*
 * Declares the row-writing calls of a DataSink: starting and ending a row, and setting values,
 * metadata, ranges and bytes by column ordinal.
 */
package LorraRex;

interface ColumnWriter extends DataSink{
    void beginRow(int rowId);
    void setValue(int columnOrd,String val);
    void setMeta(String metaString,String val);
    void setNamedValue(int columnOrd,String column,String val);
    void setRange(int rowId,long columnOrd,long column,int val);
    void endRow(int val);
    void setBytes(int val,long column,int ary,byte[] byData);
}
