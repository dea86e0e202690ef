/*
 * Defines a schema node that carries a name, and whose process step does nothing. clone builds an
 * empty node through the private constructor with no schema, then copyFrom copies the base node
 * state and the name.
 */
package LorraRex;

public class NamedNode extends SchemaNode {

    String name;

    public NamedNode(String name, Schema schema) {
        super(schema);
        this.name = name;
    }

    private NamedNode(Schema schema){
        super( schema );
    }

    public String getName() {
        return name;
    }

    @Override
    public void process( NodeProcessor ip ) throws Exception{
    }

    @Override
    public Object clone() {
        NamedNode result = new NamedNode(null);
        result.copyFrom(this);
        return result;
    }

    @Override
    protected void copyFrom( SchemaNode other ) {
        super.copyFrom(other);
        name = ((NamedNode)other).name;
    }
}
