package LorraRex;

/**
 * Reads a feed one line at a time: each line a JSON object, dispatched to the run as a row; a
 * line {"error":{"code":...,"message":...}} is the feed's error.
 */
public class FeedParser {
  private final ContextHolder context;
  private String errorCode;
  private String errorMessage;

  public FeedParser(ContextHolder context) {
    this.context = context;
  }

  public void parseLine(String line) throws ProcessingException {
    // Blank lines are skipped, so a trailing newline yields no row.
    if (line.trim().isEmpty()) {
      return;
    }
    ResultRow row = new ResponseParser().parseRows(line, "/json")[0];
    // A line counts as the error if either field is present; a later error line replaces an
    // earlier one, and no row is dispatched for it.
    if (row.getValue("error_code") != null || row.getValue("error_message") != null) {
      errorCode = row.getValue("error_code");
      errorMessage = row.getValue("error_message");
      return;
    }
    BaseContext item = new BaseContext();
    for (String key : row.getKeys()) {
      item.setValue(key, row.getValue(key));
    }
    context.dispatch(item);
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
