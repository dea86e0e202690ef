package LorraRex;

import java.util.HashMap;
import java.util.Stack;

/**
 * This class extends the AbstractDBFile class and provides a handler for JSON tree data.
 * It handles tokens and manages the parent-child relationships within the JSON structure.
 * The class maintains a stack of parent IDs and nodes to keep track of the current position
 * in the tree hierarchy.
 *
 */
public class JsonTreeHandler extends AbstractDBFile {
    /**
     * These two stacks are pushed together on "[" and popped together on "]". They must stay the
     * same depth.
     */
    private Stack<TreeNode> nodeStack = new Stack<TreeNode>();
    private HashMap fieldIndexes;
    private String currentId;
    private Stack<String> idStack = new Stack<String>();

    /**
     * Constructor for the JsonTreeHandler class.
     *
     * @param request The procedure request to be processed.
     * @throws ProcessingException If there is an error processing the request.
     */
    public JsonTreeHandler(ProcedureRequest request) throws ProcessingException {
        super(request);
        fieldIndexes = new HashMap();
        // Column positions for tree rows. parentid sits last at index 8, after the eight per-node
        // fields.
        fieldIndexes.put("parentid", 8);
        fieldIndexes.put("id", 0);
        fieldIndexes.put("identifier", 1);
        fieldIndexes.put("name", 2);
        fieldIndexes.put("structuretype", 3);
        fieldIndexes.put("haschildren", 4);
        fieldIndexes.put("attributes", 5);
        fieldIndexes.put("path", 6);
        fieldIndexes.put("url", 7);
        // This assumes currentNode has been created by the base constructor.
        currentNode.setFieldIndexes(fieldIndexes);
    }

    /**
     * This method is called when a new JSON token is encountered in the stream.
     * It handles the token initialization and manages the parent-child relationships
     * within the JSON tree structure.
     *
     * @param token The JSON token being processed
     */
    @Override
    public void beginToken(String token) {
        // If an exception has already occurred, skip processing
        if (this.error != null) {
            return;
        }

        try {
            // On entering an array, the current id becomes the parent id of every child object
            // inside it.
            if (token.equals("[")) {
                // Push the current ID and node to the stack
                idStack.push(currentId);
                nodeStack.push(currentNode);

                // Add attributes field if not present
                String key = currentPath.toString() + "/attributes";
                // The attributes mapping is registered once for each array path, so repeated
                // arrays do not add duplicates.
                if (!fieldMappings.containsKey(key)) {
                    fieldMappings.put(key, "attributes");
                }
            }
            else if (token.equals("{") && StringUtil.endsWith(currentPath.toString(), "/children", true)) {
                // Initialize a new node for children objects
                currentNode = new TreeNode();
                currentNode.setSeparator('_');
                currentNode.setFieldIndexes(fieldIndexes);

                // Initialize path tracking for the new node
                this.paths.clear();
                this.paths.add(currentPath.toString());
            }
            // Subclass handling runs before the base class, so the base sees the new node.
            super.beginToken(token);
        }
        catch (Exception e) {
            // The first error is kept, and every later token is ignored.
            this.error = e;
        }
    }

    /**
     * This method is called when the end of a JSON token is encountered in the stream.
     * It handles the completion of a token and maintains the parent-child relationships
     * within the JSON tree structure.
     *
     * @param token The JSON token that has ended
     */
    @Override
    public void endToken(String token) {
        if (this.error != null) {
            return;
        }

        try {
            if (token.equals("id")) {
                // Store the current ID when an ID token is encountered
                currentId = currentValue;
            }

            else if (token.equals("}") && StringUtil.endsWith(currentPath.toString(), "/children", true)) {
                // Objects at the top level have no enclosing array, so they are given no parentid.
                if (!idStack.empty()) {
                    currentNode.setValue(currentPath.toString() + "/parentid", StringUtil.parseNumber(idStack.peek()));
                }
            }
            else if (token.equals("]")) {
                // Restore the parent node and ID when reaching the end of an array
                currentNode = nodeStack.pop();
                currentId = idStack.pop();
            }
            super.endToken(token);
            // The row is emitted after the base handler has closed the object, so all of its
            // fields, parentid included, are already set.
            if (token.equals("}") && StringUtil.endsWith(currentPath.toString(), "/children", true)) {
                this.emitRow();
            }
        } catch (Exception e) {
            this.error = e;
        }
    }
}
