// Stands in for the GetJar rewards SDK user.
package com.beltetor.sdk;

public class User {
	User() {
	}
}
