package LorraRex;

/**
 * An open connection to a database that the driver copies results into (the cache), as the
 * listings and dialects of that database are given it.
 */
public class ConnectionContext {
}
