/*
 * Exposes a char array as an NClob through SimpleClob's behavior.
 */
package LorraRex;

import java.sql.NClob;

public class ClobWrapper extends SimpleClob implements NClob
{
    public ClobWrapper(char[] data)
    {
        super(data);
    }

}
