package LorraRex;

/**
 * Engine-wide properties of script runs.
 */
public class EngineProperties extends java.util.Properties {
}
