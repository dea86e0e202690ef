package LorraRex;

/**
 * Base of small value objects that can be copied with clone.
 */
public abstract class BaseEntity implements Cloneable {
}
