package LorraRex;

/**
 * Something that knows how to run commands.
 */
interface CommandRunner extends ScriptOperation {

    /**
     * Executes the given command.
     *
     * @param context context
     */
    void execute(ContextHolder context) throws ProcessingException;
}
