/*
 * Holds two strings that start empty and can only be read here.
 */
package LorraRex;

public class TextPair extends BaseEntity {
	private String first = "";
	private String second = "";
	
	public String getFirst() {
		return first;
	}
	public String getSecond() {
		return second;
	}

}
