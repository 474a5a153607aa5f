package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

public class DicomSrvToolbox
{
    /**
     * The product type prefix of the PRODUCT_TYPE_PREFIX setting, null when it is unset.
     */
    public static String getProductTypePrefix()
    {
	return IMEnvBase.getEnv("PRODUCT_TYPE_PREFIX");
    }
}
