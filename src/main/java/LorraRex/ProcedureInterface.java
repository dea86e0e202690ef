/*
 * Contract for a procedure that exposes a name and handles a ProcedureRequest.
 */
package LorraRex;

public interface ProcedureInterface {

	String getName();

	void handleRow(ProcedureRequest request) throws ProcessingException;
	
}
