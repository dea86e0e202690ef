package LorraRex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files a script reads.
 */
public class FileOpener {
  private final ContextHolder context;

  public FileOpener(ContextHolder context) {
    this.context = context;
  }

  /** Opens the file for reading; a source of that name in the run's data store comes first. */
  public InputStream open(String path, String mode, boolean binary) throws IOException, ProcessingException {
    // A stored source of that name wins over a file on disk at the same path.
    InputStream stored = context.readStream(path);
    return stored != null ? stored : new FileInputStream(path);
  }
}
