/*
 * Wraps a procedure's parameter list and hands it back as an Iterable, without copying it.
 */
package LorraRex;

import java.util.List;

/**
 * The parameters of a procedure.
 */
public class ProcedureMeta {
  private final List<ColumnMeta> parameters;

  public ProcedureMeta(List<ColumnMeta> parameters) {
    this.parameters = parameters;
  }

  public Iterable<ColumnMeta> getParameters() {
    return parameters;
  }
}
