package LorraRex;

import java.util.Vector;

/**
 * The errors a response reports row by row as they happen; with inlineErrors, the rows of an
 * included script are sent on to the caller once it ends.
 */
public class IncrementalReports {
  public boolean inlineErrors;
  private final Vector<String> errors = new Vector<String>();

  public boolean isEmpty() {
    return errors.isEmpty();
  }

  /** Sends the rows after the first (a header) to the context's callback. */
  public void write(ContextHolder context, Vector rows) throws ProcessingException {
    // Starts at 1 because row 0 is the header, so a vector of zero or one row dispatches nothing.
    // Every later row must be a BaseContext.
    for (int i = 1; i < rows.size(); i++) {
      context.dispatch((BaseContext) rows.get(i));
    }
  }
}
