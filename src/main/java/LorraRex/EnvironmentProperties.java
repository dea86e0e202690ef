/*
 * Read-only context named "_about" that answers a fixed set of names from node identity, output
 * settings and EC2 metadata. getValue resolves one name, and getNames lists the fixed names that
 * match both the requested pattern and the instance's own pattern.
 */
package LorraRex;

import java.util.Vector;

class EnvironmentProperties extends BaseContext{
    private ContextHolder context=null;
    /**
     * The instance filter, which withPattern sets and getNames applies to every name.
     */
    public String   pattern="*"; 
    Vector names=new Vector();

    public EnvironmentProperties(ContextHolder context) { 
        // "_about" is the name this context is registered under.
        this.name="_about";
        this.context=context;  
        names.add("nodeid");
        names.add("ec2nodeid");
        names.add("ec2instanceid");
        names.add("sno");
        names.add("approot");
        names.add("appbin");
        names.add("env");
    }

    @Override
    public BaseContext withPattern(String pattern,boolean includeBuiltin) {
        // A new instance that shares the same ContextHolder carries the pattern, and
        // includeBuiltin is not used.
        EnvironmentProperties c=new EnvironmentProperties(context);
        c.pattern=pattern;
        return c;
    }

    @Override
    public void setValue(String name,String val) {}

    @Override
    public String getValue(String name,boolean includeBuiltin) {
        // Names are compared without regard to case, and a missing value is returned as "" rather
        // than null.
        if(name.equalsIgnoreCase("nodeid"))
            return (NodeIdentity.getNodeId()==null)?"":NodeIdentity.getNodeId();
        if(name.equalsIgnoreCase("sno"))
            return (context.outputSettings.serialNo==null) ? "" : context.outputSettings.serialNo;
        if(name.equalsIgnoreCase("approot"))
            return (context.outputSettings.appRoot==null) ? "" : context.outputSettings.appRoot;
        if(name.equalsIgnoreCase("appbin"))
            return (context.outputSettings.appBin==null) ? "" : context.outputSettings.appBin;
        // env always resolves to "jdbc".
        if(name.equalsIgnoreCase("env"))
            return ("jdbc"==null) ? "" : "jdbc";
        if(name.equalsIgnoreCase("ec2nodeid")){
            String instanceId=Ec2Metadata.getInstanceId();
            // The EC2 node id is derived from the instance id and is "" when no instance id is
            // available.
            return StringUtil.isNullOrEmpty(instanceId) ? "" : NodeIdentity.fromInstanceId(instanceId);
        }
        if(name.equalsIgnoreCase("ec2instanceid"))
            return Ec2Metadata.getInstanceId();

        // Names outside the fixed set give null, which callers can tell apart from "".
        return null;
    }

    @Override
    public Vector getNames(String include,boolean includeBuiltin) {
        // A null include acts as "*".
        if(include==null)
            include="*";            

        Vector matched=new Vector();
        for (Object n : names)
            if (matches(include,(String)n) && matches(pattern,(String)n))
                matched.add(n);
        return matched;
    }
}
