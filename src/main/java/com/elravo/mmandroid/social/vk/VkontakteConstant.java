/*
 * Holds the VK app id that the connector passes to every Api it builds.
 */
package com.elravo.mmandroid.social.vk;

public class VkontakteConstant
{

    public static final String APP_ID = "YOUR_VK_APP_ID";
}
