/* Stand-in for the ad network SDK's constants (an ad service, not rebuilt here). */
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode {
        EXCEED_LIMIT, NEED_CONNECTION, NO_AD, UNKNOWN
    }
}
