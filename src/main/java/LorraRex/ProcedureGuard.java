package LorraRex;

/**
 * Tells whether a procedure is to run: not when the script run only describes its operations.
 */
public class ProcedureGuard {
  public static boolean shouldExecute(ProcedureRequest request) {
    ContextHolder context = request.getContext();
    // Without a context the procedure always runs; "info" must match exactly.
    return context == null || !"info".equals(context.outputSettings.kind);
  }
}
