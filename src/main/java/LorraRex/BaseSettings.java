package LorraRex;

/**
 * Base of the settings objects of components.
 */
public abstract class BaseSettings {
}
