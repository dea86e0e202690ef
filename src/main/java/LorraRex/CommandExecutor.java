/*
 * Contract for running a command against a context and exposing its response.
 */
package LorraRex;

public interface CommandExecutor {

    void execute(ContextHolder context) throws ProcessingException;

    ScriptOperation getResponse();

}
