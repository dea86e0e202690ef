/*
 * Declares five callbacks that receive reports, log entries, errors, notes and warnings as text.
 */
package LorraRex;

public interface MessageSink2 {
    void report(int i, String str);

    void logEntry(String str, String str2, int i);

    void recordError(String str, String str2, int i);

    void note(String str, String str2);

    void warn(String str, String str2);
}
