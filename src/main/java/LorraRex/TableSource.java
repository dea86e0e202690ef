package LorraRex;

/**
 * An interface for table sources.
 */

public interface TableSource extends SourceNode {

}
