package LorraRex;

import org.w3c.dom.Element;

/**
 * The definition of an entity's type in an OData service's metadata (its EntityType element).
 */
public class EntityArgument {
  /**
   * The DOM element itself is held, so changes to its document show through.
   */
  final Element type;

  public EntityArgument(Element type) {
    this.type = type;
  }
}
