package LorraRex;

/**
 * The response of a script run.
 */
public interface ScriptOperation {
  /**
   * Reports given by the run, read from its response.
   */
  IncrementalReports getIncrementalReports();
}
