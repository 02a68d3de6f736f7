/*
 * Central table of server addresses and request identifiers; it holds no state beyond static final
 * values and two small enums. BASE_URL is the host, the relative path strings name endpoints to be
 * appended to it, and a few absolute links stand alone. The int API_INDEX_ values give each kind
 * of request a number. The two enums map each notification group to a count key and to a numeric
 * id, each read back through toString().
 */
package com.belrinia.network;

public class NetworkConstants {

	public static final String BASE_URL = "https://www.bizconnect.example/";

	/**
	 * Relative paths carry no host; the registration and token paths sit outside the services/
	 * prefix that the later paths use.
	 */
	public static final String NUMBER = "registration/sendVerificationCode";
	public static final String OTPVERIFY = "registration/verifyCode";
	public static final String REGISTER_USER = "registration/registerUser";
	public static final String LOGIN = "oauth/token";
	public static final String UPDATE_PROFILE_PIC = "services/userservice/updatepictureurls";
	public static final String UPDATE_USER_DETAILS = "services/userservice/updateuser";
	public static final String GET_USER_DETAILS = "services/userservice/userdetails";
	public static final String GET_USER_DETAILS_FROM_HASH = "services/userservice/userdetailsfromidentifier";
	public static final String UPDATE_DEVICE_TOKEN = "services/userservice/updatedevice";
	/**
	 * Paths ending in a slash, like this one, are built for one more path segment to follow
	 * directly; the others end at the resource name.
	 */
	public static final String GET_USER_PROFILE_PIC = "services/accountservice/getpicture/";
	public static final String GET_USER_PROFILE_PIC_IN_STRING = "services/accountservice/getuserpicture/";
	public static final String UPDATE_PHONE = "services/userservice/updatephonenumbers";
	public static final String UPDATE_EMAIL = "services/userservice/updateemailids";
	public static final String UPDATE_COMPANY = "services/userservice/updatecompany";
	public static final String UPDATE_JOB = "services/userservice/updatejob";
	public static final String UPDATE_NAME = "services/userservice/updatename";
	public static final String UPDATE_PORTFOLIO = "services/userservice/updateportfolio";
	public static final String UPDATE_WEBSITE = "services/userservice/updatewebsite";
	public static final String UPDATE_STATUS = "services/userservice/updatestatus";
	public static final String UPDATE_SKILLS = "services/userservice/updateskills";
	public static final String SAVE_SKILLS = "services/userskillservice/saveskills";
	public static final String SEARCH_SKILLS = "services/userskillservice/searchskills";
	public static final String GET_USERS_AROUND_ME = "services/locationservice/getusersaroundme";
	public static final String GET_USERS_AROUND_ME_COUNT = "services/locationservice/getusersaroundmecount";
	public static final String CLEAR_USER_LOCATION = "services/locationservice/clearuserlocation";
	public static final String EXCHANGE_CARD = "services/accountservice/exchangecard";
	public static final String SEND_EXCHANGE_REQUEST_DROP_BOWL_EXPLORE = "services/accountservice/getexchangerequestdetails";
	public static final String ACCEPT_CARD = "services/accountservice/acceptcard";
	public static final String DISMISS_EXCHANGE_REQUEST = "services/accountservice/dismissexchangerequest";
	public static final String GET_SHARE_ID = "services/userservice/getshareid";
	public static final String GET_OTHER_SHARE_ID = "services/userservice/getshareidother";
	public static final String SEND_SMS_INVITES = "services/accountservice/sendsmsinvites/";
	public static final String SEND_EMAIL_INVITES = "services/accountservice/sendemailinvites/";
	public static final String SHARE_ON_RIPPLE = "services/userservice/sharecardonripple";
	public static final String INVITE_PEOPLE = "services/accountservice/invitepeople";
	public static final String GET_EXCHANGE_REQUESTS = "services/accountservice/getexchangerequests/";
	public static final String GET_EXCHANGE_REQUEST_COUNT = "services/accountservice/getexchangerequestscount/";
	public static final String ADD_DROP_BOWL_ADMIN = "services/dropbowlservice/adddropbowladmins";
	public static final String ADD_REMOVE_CARD_fROM_DROP_BOWL = "services/dropbowlservice/addorremoveripplecard";

    public static final String CREATE_DROP_BOWL = "services/dropbowlservice/createdropbowl";
    public static final String GET_MY_DROP_BOWLS = "services/dropbowlservice/getmydropbowls";
    public static final String GET_MY_DROP_BOWL_COUNT = "services/dropbowlservice/getmydropbowlscount";
    public static final String GET_DROP_BOWL_AROUND_ME = "services/dropbowlservice/getdropbowlsaroundme";
    public static final String GET_DROP_BOWL_AROUND_ME_COUNT = "services/dropbowlservice/getdropbowlsaroundmecount";
    public static final String GET_DROP_BOWL_IMAGE = "services/dropbowlservice/getdropbowlimage/";
    public static final String GET_DROP_BOWL_STATS = "services/statisticservice/getdropbowluserstatistics";
    public static final String SEND_EXCHANGE_REQUEST = "services/accountservice/sendexchangerequest";
    public static final String GET_DROP_BOWL_MESSAGE = "services/dropbowlservice/getdropbowlmessages";
    public static final String GET_DROP_BOWL_MESSAGE_WITH_PAGINATION = "services/dropbowlservice/getdropbowlmessageswithpagination";
    public static final String POST_DROP_BOWL_MESSAGE = "services/dropbowlservice/postdropbowlmessage";
    public static final String GET_DROP_BOWL_USERS = "services/dropbowlservice/getdropbowlusers";
    public static final String GET_DROP_BOWL_USERS_COUNT = "services/dropbowlservice/getdropbowluserscountwithlocation";
    public static final String UPDATE_DROP_BOWL = "services/dropbowlservice/updatedropbowl";
    public static final String DELETE_DROP_BOWL = "services/dropbowlservice/deletedropbowl";
    public static final String GET_DROP_BOWL = "services/dropbowlservice/getdropbowl";
    public static final String GET_DROP_BOWL_EDIT_DETAILS = "services/dropbowlservice/getdropbowldetailsforupdate";
    public static final String INVITE_USERS = "services/dropbowlservice/inviteusers";
    public static final String REPORT_DROP_BOWL = "services/dropbowlservice/reportdropbowl";
    public static final String GET_NOTIFICATION_SUMMARY = "services/notificationservice/getnotificationssummary";
	public static final String GET_NOTIFICATIONS_BY_GROUP = "services/notificationservice/getnotificationsbygroup";
	public static final String GET_NOTIFICATION_DETAILS = "services/notificationservice/getnotificationdetails";
	public static final String GET_NOTIFICATION_DETAIL_COUNT = "services/notificationservice/getnotificationdetailcount";

	public static final String GET_NOTIFICATIONS = "services/notificationservice/getnotifications";
	public static final String GET_NOTIFICATION_COUNT = "services/notificationservice/getnotificationscount";
	public static final String GET_NOTIFICATION_IMAGES = "services/notificationservice/getnotificationimages/";
	public static final String GET_JOINED_DROP_BOWLS = "services/dropbowlservice/getjoineddropbowls";
	public static final String GET_JOINED_DROP_BOWL_COUNT = "services/dropbowlservice/getjoineddropbowlscount";
	public static final String GET_DROP_BOWL_MESSAGE_COUNT = "services/dropbowlservice/getdropbowlmessagescount";
	public static final String GET_DROP_BOWL_MESSAGE_NOTIFICATION = "services/notificationservice/getdropbowlmessagesnotificationdetail";
	public static final String GET_NON_RIPPLE_SHARE_URL = "/services/userservice/getnonrippleusershareurl";
	public static final String SEND_QUEUED_SHARE_INVITE = "services/accountservice/sendqueuedcardsharerequests";

	public static final String SEND_CONTACT_INVITE = "services/accountservice/sendcontactinvite";
	public static final String GET_GET_USER_DROP_BOWLS = "services/dropbowlservice/getuserdropbowls";
	public static final String GET_GET_USER_DROP_BOWLS_COUNT = "services/dropbowlservice/getuserdropbowlcount";
	public static final String GET_USER_STATS = "services/statisticservice/getuserstatistics";
	public static final String UPLOAD_STATISTICS_INFO = "services/statisticservice/uploadstatisticinfo";
	public static final String REMOVE_DROP_BOWL_ADMIN = "services/dropbowlservice/removedropbowladmins";
	public static final String REQUEST_DROP_BOWL = "services/dropbowlservice/requestdropbowl";
	public static final String ACCEPT_CARD_FROM_SHARE = "services/accountservice/addcardtonetwork";
	public static final String SYNCHRONIZE_DATA = "services/accountservice/syncaccount";
	public static final String UPLOAD_CONTACT_INFO = "services/accountservice/uploadinfo";

	/**
	 * These four are complete addresses already, so they are not prefixed with BASE_URL; the share
	 * and vcard links end in a slash for a trailing segment.
	 */
	public static final String RIPPLE_LOGO = "https://static.bizconnect.example/logo.png";
	public static final String SHARE_LINK = "https://www.bizconnect.example/displaycard/getcard/";
	public static final String VCARD_LINK = "https://www.bizconnect.example/displaycard/getvcard/";
	public static final String FAQ_PAGE = "https://www.bizconnect.example/faq.html";

	public static final String GET_THUMBNAIL = "services/accountservice/getthumbnail/";
	/**
	 * A plain label rather than an endpoint path, unlike its neighbours.
	 */
	public static final String GET_THUMBNAIL_CANCEL_TAG = "thumbnail_cancel_tag";
	public static final String DELETE_PROFILE = "services/userservice/deleteprofile";


    /**
     * Request indices; their values follow no declaration order and are not all distinct (29, 45,
     * 46 and 50 each name two constants), so compare them only through these names. Some, such as
     * API_INDEX_RELINK_ACCOUNT, have no path constant of their own.
     */
    public static final int API_INDEX_NUMBER = 0;
	public static final int API_INDEX_OTPVERIFY = 1;
	public static final int API_INDEX_REGISTER_USER = 2;
	public static final int API_INDEX_LOGIN = 3;
	public static final int API_INDEX_RELINK_ACCOUNT = 4;
	public static final int API_INDEX_UPDATE_PROFILE_PIC = 5;
	public static final int API_INDEX_UPDATE_USER_DETAILS = 6;
	public static final int API_INDEX_GET_USER_DETAILS = 7;
	public static final int API_INDEX_DELETE_PROFILE = 10;
	/**
	 * Negative values are taken too (-11 to -17 and -24), so a new index must avoid those as well
	 * as the positive ones.
	 */
	public static final int API_INDEX_GET_USERS_AROUND_ME = -11;
	public static final int API_INDEX_CLEAR_USER_LOCATION = -12;
	public static final int API_INDEX_GET_USER_PROFILE_PIC = 25;
	public static final int API_INDEX_SEND_EXCHANGE_REQUEST = -13;
	public static final int API_INDEX_SEND_EXCHANGE_REQUEST_DROP_BOWL_EXPLORE = 27;
	public static final int API_INDEX_ACCEPT_CARD = -14;
	public static final int API_INDEX_EXCHANGE_CARD = -15;
	public static final int API_INDEX_UPLOAD_CONTACT_INFO = -16;
	public static final int API_INDEX_SYNCHRONIZE_DATA = -17;
	public static final int API_INDEX_UPDATE_PHONE = 43;
	public static final int API_INDEX_UPDATE_EMAIL = 44;
	public static final int API_INDEX_UPDATE_COMPANY = 41;
	public static final int API_INDEX_UPDATE_JOB = 40;
    public static final int API_INDEX_UPDATE_NAME = 39;
    public static final int API_INDEX_GET_USER_DETAILS_FROM_HASH = 60;
    public static final int API_INDEX_UPDATE_PORTFOLIO = 42;
	public static final int API_INDEX_UPDATE_WEBSITE = 76;
    public static final int API_INDEX_UPDATE_STATUS = 37;
    public static final int API_INDEX_UPDATE_SKILLS = 38;
    /**
     * This and the next two drop the INDEX_ part of the prefix, so a search for API_INDEX_ alone
     * misses them.
     */
    public static final int API_SAVE_SKILLS = 67;
    public static final int API_SEARCH_SKILLS = 66;
    public static final int API_UPDATE_DEVICE_TOKEN = 70;
    public static final int API_INDEX_REFRESH_USER_DATA = 69;
    public static final int API_INDEX_GET_USERS_AROUND_ME_COUNT = 68;

	public static final int API_INDEX_GET_MY_DROP_BOWLS = 22;
	public static final int API_INDEX_GET_MY_DROP_BOWL_COUNT = 21;
	public static final int API_INDEX_GET_DROP_BOWL_AROUND_ME = 20;
	public static final int API_INDEX_GET_DROP_BOWL_AROUND_ME_COUNT = 19;
	public static final int API_INDEX_GET_DROP_BOWL_IMAGE = 23;
	public static final int API_INDEX_CREATE_DROP_BOWL = 18;
	public static final int API_INDEX_UPDATE_DROP_BOWL = 50;
	public static final int API_INDEX_ADD_DROP_BOWL_ADMIN = 77;
	public static final int API_INDEX_REMOVE_DROP_BOWL_ADMIN = 78;
	public static final int API_INDEX_GET_DROP_BOWL_MESSAGE_COUNT = 57;
	public static final int API_INDEX_GET_DROP_BOWL_MESSAGE_NOTIFICATION = 58;
	public static final int API_INDEX_GET_NON_RIPPLE_USER_SHARE_URL = 59;
	public static final int API_INDEX_SMS_INVITE = 51;
	public static final int API_INDEX_EMAIL_INVITE = 52;
	public static final int API_INDEX_INVITE_PEOPLE = 53;
	public static final int API_INDEX_SHARE_ON_RIPPLE = 54;
	public static final int API_INDEX_GET_MY_SHARE_ID = 55;
	public static final int API_INDEX_GET_OTHER_USER_SHARE_ID = 56;
	public static final int API_INDEX_ADD_REMOVE_CARD_fROM_DROP_BOWL = 26;
	public static final int API_INDEX_GET_DROP_BOWL_USERS_COUNT = 30;
	public static final int API_INDEX_GET_DROP_BOWL_USERS = -24;
	public static final int API_INDEX_GET_DROP_BOWL_STATS = 29;
	/**
	 * Holds the same value as API_INDEX_GET_DROP_BOWL_STATS, so a switch listing both as case
	 * labels will not compile, and a value of 29 alone cannot tell the two apart.
	 */
	public static final int API_INDEX_UPLOAD_STATISTICS_INFO = 29;
	public static final int API_INDEX_POST_DROP_BOWL_MESSAGE = 31;
	public static final int API_INDEX_GET_DROP_BOWL_MESSAGE = 32;
	public static final int API_INDEX_GET_NOTIFICATION_COUNT = 33;
	public static final int API_INDEX_GET_NOTIFICATIONS = 34;
	public static final int API_INDEX_GET_NOTIFICATION_IMAGES = 35;
	public static final int API_INDEX_GET_NOTIFICATION_DETAILS = 36;
	public static final int API_INDEX_GET_DROP_BOWL = 61;
    public static final int API_INDEX_GET_DROP_BOWL_EDIT_DETAILS = 49;

    public static final int API_INDEX_GET_NOTIFICATION_SUMMARY = 45;
	public static final int API_INDEX_GET_NOTIFICATIONS_BY_GROUP = 47;
	public static final int API_INDEX_GET_NOTIFICATION_DETAIL_COUNT = 46;
	/**
	 * Same value, 46, as API_INDEX_GET_NOTIFICATION_DETAIL_COUNT just above.
	 */
	public static final int API_INDEX_INVITE_USERS = 46;
	/**
	 * Same value, 45, as API_INDEX_GET_NOTIFICATION_SUMMARY.
	 */
	public static final int API_INDEX_REPORT_DROP_BOWL = 45;
	public static final int API_INDEX_GET_IMAGE_URL = 48;
	/**
	 * Same value, 50, as API_INDEX_UPDATE_DROP_BOWL.
	 */
	public static final int API_INDEX_DELETE_MY_DROP_BOWL = 50;
	public static final int API_INDEX_GET_JOINED_DROP_BOWL_COUNT = 63;
	public static final int API_INDEX_GET_JOINED_DROP_BOWLS = 64;
	public static final int API_INDEX_INVITE_CONTACT = 62;
	public static final int API_INDEX_GET_USER_DROP_BOWL_COUNT = 74;
	public static final int API_INDEX_GET_USER_DROP_BOWLS = 75;
	public static final int API_INDEX_REQUEST_DROP_BOWL = 79;
	public static final int API_INDEX_GET_EXCHANGE_REQUESTS_COUNT = 73;
	/**
	 * Differs from API_INDEX_GET_DROP_BOWL_USERS (-24) only by sign, so the sign of an index must
	 * be kept intact to tell them apart.
	 */
	public static final int API_INDEX_GET_EXCHANGE_REQUESTS = 24;
	public static final int API_INDEX_DISMISS_REQUEST = 65;
	public static final int API_INDEX_QUEUED_SHARE_REQUESTS = 72;
	public static final int API_INDEX_SYNC_DATA_ONCE = 71;
	public static final int API_INDEX_GET_USER_STATS = 28;

	/**
	 * Set far outside the -24 to 79 range the other indices use.
	 */
	public static final int API_THUMBNAIL_IMAGE = 100000;


    /**
     * Each group carries a text value that toString() returns, so printing MESSAGE_NOTIFICATION
     * shows "userMessageCount"; name() still gives the constant name.
     */
    public static enum NotificationGroup{
        RIPPLE_CARD_NOTIFICATION("userActivityCount"),
        MESSAGE_NOTIFICATION("userMessageCount"),
        DROP_CARD_INVITES("dropBowlInviteCount"),
        EXCHANGE_REQUESTS("exchangeCardRequestCount"),
        DROP_BOWL_ACTIVITY("dropBowlActivityCount");

		/**
		 * Looks up by constant name, case-sensitive: "MESSAGE_NOTIFICATION" returns
		 * MESSAGE_NOTIFICATION, but "userMessageCount", that constant's own toString(), returns
		 * null. A null or unknown string makes valueOf throw, the catch swallows it, and null
		 * comes back, so callers must check for null.
		 */
		public static NotificationGroup stringToNotificationGroup(String myEnumString)
		{
			NotificationGroup group = null;
			try
			{
				group = valueOf(myEnumString);
			}
			catch (Exception eException)
			{
				// Exception was thrown - let the caller know of failure
			}

			return group;
		}

		/**
		 * Assigned once by the constructor from each constant's argument and final afterwards.
		 */
		private final String text;

		// Constructor
		private NotificationGroup(String text) {
			this.text = text;
		}

		// Print enum values as strings for readability
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Uses the same five constant names, in the same order, as NotificationGroup, each with a
	 * digit string one above its ordinal (ordinal 0 gives "1").
	 * NotificationGroupIDs.stringToNotificationGroup(group.name()) therefore turns a group into
	 * its id, e.g. EXCHANGE_REQUESTS to "4".
	 */
	public static enum NotificationGroupIDs{
		RIPPLE_CARD_NOTIFICATION("1"),
		MESSAGE_NOTIFICATION("2"),
		DROP_CARD_INVITES("3"),
		EXCHANGE_REQUESTS("4"),
		DROP_BOWL_ACTIVITY("5");

		/**
		 * Matches constant names, not the digit texts: "DROP_CARD_INVITES" returns the constant
		 * printing "3", while "3" itself or null returns null.
		 */
		public static NotificationGroupIDs stringToNotificationGroup(String myEnumString)
		{
			NotificationGroupIDs groupId = null;
			try
			{
				groupId = valueOf(myEnumString);
			}
			catch (Exception eException)
			{
				// Exception was thrown - let the caller know of failure
			}

			return groupId;
		}

		private final String text;

		// Constructor
		private NotificationGroupIDs(String text) {
			this.text = text;
		}

		// Print enum values as strings for readability
		@Override
		public String toString() {
			return text;
		}
	}
}
