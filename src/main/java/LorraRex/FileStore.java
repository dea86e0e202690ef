/*
 * Reads or writes a whole file at a path through java.nio Files, turning any IOException into a
 * ProcessingException whose source is write or read and whose message names the path.
 */
package LorraRex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The local files of procedures: a file's bytes, written (made or replaced) or read.
 */
public class FileStore {
  public static void write(ProcedureRequest request, byte[] bytes, String path, int mode) throws ProcessingException {
    try {
      // With no open options the file is created, or truncated before writing.
      Files.write(Paths.get(path), bytes);
    } catch (IOException e) {
      throw new ProcessingException("write", "Cannot write the file " + path + ": " + StringUtil.describe(e));
    }
  }

  public static byte[] read(ProcedureRequest request, String path, int mode) throws ProcessingException {
    try {
      return Files.readAllBytes(Paths.get(path));
    } catch (IOException e) {
      throw new ProcessingException("read", "Cannot read the file " + path + ": " + StringUtil.describe(e));
    }
  }
}
