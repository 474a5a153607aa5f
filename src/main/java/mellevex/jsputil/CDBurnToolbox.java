package mellevex.jsputil;

import mellevex.util.Helper;

public class CDBurnToolbox
{
    /**
     * A new id for a medium (the ISO volume id): its time and a counter, as 20261217101500_3.
     */
    public static String genMediaID()
    {
	return Helper.longToDateTime(System.currentTimeMillis()) + "_" + Helper.getCounter();
    }
}
