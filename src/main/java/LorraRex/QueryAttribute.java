package LorraRex;

/**
 * Marker type with no members of its own.
 */
public interface QueryAttribute extends QueryNode
{
	
} // interface QueryAttribute
