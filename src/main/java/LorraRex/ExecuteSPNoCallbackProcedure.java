package LorraRex;

/**
 * Runs one of BuildPullRequestQuery's procedures (input procedure) and gives each record of the
 * answer as it comes, with all of its values.
 */
public class ExecuteSPNoCallbackProcedure extends BuildPullRequestQuery {
  @Override
  public void processRow(ResultRow row) throws ProcessingException {
    // Each row is emitted as it arrives, with every value unchanged.
    emitRow(row);
  }
}
