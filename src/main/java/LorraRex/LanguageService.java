package LorraRex;

/**
 * The language service scripts create by name (language.service).
 */
public class LanguageService {
  /**
   * The context given at creation, fixed for the service's life.
   */
  private final ContextHolder context;

  public LanguageService(ContextHolder context) {
    this.context = context;
  }
}
