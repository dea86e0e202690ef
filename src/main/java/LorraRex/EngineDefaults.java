package LorraRex;

import java.util.Properties;

/**
 * The defaults script runs start from.
 */
public class EngineDefaults extends Properties {
}
