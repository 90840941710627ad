package cn.mireno.milk.db.provider;

import android.net.Uri;

public class MilkUriField {

	public static final String AUTHORITY = "cn.mireno.milk";
	
	// common field 
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	
	// url field 
	public static final Uri EMPLOY_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.EMPLOY);
	public static final Uri PROVINCE_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.PROVINCE);
	public static final Uri CITY_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.CITY);
	public static final Uri AREA_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.AREA);
	public static final Uri CONTACT_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.CONTACT);
	public static final Uri MESSAGE_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.MESSAGE);
	public static final Uri SESSION_URI = Uri.parse(AUTHORITY_URI + "/" + UriQueryPath.SESSION);
	
	/**
	 * These are single path segments with no leading slash, because the slash is added during
	 * concatenation above.
	 */
	public interface UriQueryPath {
		public static final String EMPLOY = "employ";
		public static final String PROVINCE = "province";
		public static final String CITY = "city";
		public static final String AREA = "area";
		public static final String CONTACT = "contact";
		public static final String MESSAGE = "message";
		public static final String SESSION = "session";
	}
	
}
