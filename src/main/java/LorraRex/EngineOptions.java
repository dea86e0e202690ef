package LorraRex;

/**
 * Engine-wide options of script runs.
 */
public class EngineOptions extends java.util.Properties {
}
