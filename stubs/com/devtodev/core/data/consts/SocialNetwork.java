// Stands in for the devtodev analytics SDK social network names.
package com.devtodev.core.data.consts;

public enum SocialNetwork {
	Facebook,
	Vk,
	Twitter
}
