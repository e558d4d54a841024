// Stands in for the Facebook Android SDK 3 token source type (only passed as null).
package com.facebook;

public enum AccessTokenSource {
}
