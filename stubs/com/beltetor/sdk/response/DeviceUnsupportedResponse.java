// Stands in for the GetJar rewards SDK answer that the device is not supported.
package com.beltetor.sdk.response;

import java.io.Serializable;

public class DeviceUnsupportedResponse implements Serializable {
}
