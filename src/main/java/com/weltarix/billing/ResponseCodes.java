package com.weltarix.billing;

/**
 * Descriptions of the billing response codes 0 to 8.
 */
public class ResponseCodes {
    private static final String[] DESCRIPTIONS = {
            "0:OK",
            "1:User Canceled",
            "2:Service Unavailable",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };

    /**
     * Any code outside 0 to 8, negative ones included, gets a text that names the code.
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCRIPTIONS.length) {
            return DESCRIPTIONS[code];
        }
        return code + ":Unknown response code";
    }
}
