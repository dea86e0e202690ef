package LorraRex;

import java.util.Properties;

/**
 * Engine-wide options of script runs.
 */
public class EngineOptions extends Properties {
}
