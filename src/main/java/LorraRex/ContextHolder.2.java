package LorraRex;

/**
 * Holds one session reference, which starts as null.
 */
class ContextHolder{
    public Session session=null;
}
