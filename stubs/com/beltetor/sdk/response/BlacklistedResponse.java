// Stands in for the GetJar rewards SDK answer that the user is blocked.
package com.beltetor.sdk.response;

import java.io.Serializable;

public class BlacklistedResponse implements Serializable {
}
