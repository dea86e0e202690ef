package LorraRex;

/**
 * Something that knows how to run commands.
 */
interface CommandRunner extends CommandSource {

    /**
     * Executes the given command.
     *
     * @param context context
     */
    void execute(ExecutionContext context) throws ProcessingException;
}
