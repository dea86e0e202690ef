package LorraRex;

import java.util.Properties;

/**
 * Engine-wide properties of script runs.
 */
public class EngineProperties extends Properties {
}
