package LorraRex;

/**
 * The log service scripts create by name (log.service).
 */
public class LogService {
  /**
   * The context given at creation, fixed for the service's life.
   */
  private final ContextHolder context;

  public LogService(ContextHolder context) {
    this.context = context;
  }
}
