/*
 * A marker interface that adds no members to DataSource.
 */
package LorraRex;

public interface ReadableSource extends DataSource {}
