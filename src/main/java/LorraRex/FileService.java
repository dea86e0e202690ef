package LorraRex;

/**
 * The file service scripts create by name (file.service).
 */
public class FileService {
  private final ContextHolder context;

  /**
   * Keeps the run's context it was made for.
   */
  public FileService(ContextHolder context) {
    this.context = context;
  }
}
