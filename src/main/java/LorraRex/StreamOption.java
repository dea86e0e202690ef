package LorraRex;

/**
 * How the rows of a JSON answer are read.
 */
public enum StreamOption {
  JSON_STREAM_FLATTEN
}
