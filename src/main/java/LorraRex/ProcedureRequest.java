package LorraRex;

/**
 * One call of a procedure: the input values it is given.
 */
public class ProcedureRequest {
  private final ResultRow input;

  public ProcedureRequest(ResultRow input) {
    this.input = input;
  }

  public String getParameter(String name) throws ProcessingException {
    return input.getValue(name);
  }
}
