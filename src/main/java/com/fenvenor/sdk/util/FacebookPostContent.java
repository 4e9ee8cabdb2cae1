/*
 * Plain holder for the message, name, caption, description, picture URL and link URL of a Facebook
 * post, each starting as an empty string.
 */
package com.fenvenor.sdk.util;

public class FacebookPostContent {
	public String postMsg = "";
	public String postName = "";
	public String postCaption = "";
	public String postDescription = "";
	public String postPictureUrl = "";
	public String postLinkUrl = "";
}
