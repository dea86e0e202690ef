/*
 * Entity holding a name, empty by default; cloning is left entirely to the base class.
 */
package LorraRex;

public class NamedItem extends BaseEntity 
{
    private String name;
    
    public NamedItem(String name)
   {
        this.name = name;
    }
    
    public NamedItem()
    {
        name = "";
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
