package LorraRex;

/**
 * The source or target end of a group of requests.
 */
public class Endpoint {
}
