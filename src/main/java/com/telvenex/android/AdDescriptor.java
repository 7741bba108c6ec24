/*
 * Plain mutable record holding one ad's text, HTML, numeric ids, URLs and error message.
 */
package com.telvenex.android;

public class AdDescriptor {
	public String text;
	public String html;
	public int instance_id;
	public int ad_type;
	public String click_url;
	public String impression_url;
	public String delivery_url;
	public String banner_url;
	public String error;
}
