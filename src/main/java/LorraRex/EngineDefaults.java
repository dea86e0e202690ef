package LorraRex;

/**
 * The defaults script runs start from.
 */
public class EngineDefaults extends java.util.Properties {
}
