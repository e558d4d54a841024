// Stands in for the GetJar rewards SDK answer that the page was closed.
package com.beltetor.sdk.response;

import java.io.Serializable;

public class CloseResponse implements Serializable {
}
