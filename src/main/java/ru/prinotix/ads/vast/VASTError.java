package ru.prinotix.ads.vast;

/**
 * VAST error codes.
 */
public enum VASTError {
	/** Unknown error. */
	UNKNOWN_ERROR(0, "Unknown error."),

	/* 1XX Errors: VAST Response errors */

	/** XML parsing error. */
	PARSING(100, "XML parsing error."),

	/** VAST schema validation error. */
	SCHEMA(101, "VAST schema validation error."),

	/** VAST version of response not supported. */
	UNSUPPORTED_VERSION(102, "VAST version of response not supported."),

	/* 2XX Errors - VAST <Ad> Errors */
	/** Trafficking error. Video player received an Ad type that it was not expecting and/or cannot display. */
	TRAFFICKING(200, "Trafficking error. Video player received an Ad type that it was not expecting and/or cannot display."),

	/** Video player expecting different linearity. */
	UNEXPECTED_LINEARITY(201, "Video player expecting different linearity."),

	/** Video player expecting different duration. */
	UNEXPECTED_DURATION(202, "Video player expecting different duration."),

	/** Video player expecting different size. */
	UNEXPECTED_SIZE(203, "Video player expecting different size."),

	/* 3XX Errors - Wrapper Errors */
	/** General Wrapper error. */
	GENERAL_WRAPPER(300, "General Wrapper error."),

	/** Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the video player.) */
	TIMEOUT_WRAPPER(301, "Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the video player.)"),

	/** Wrapper limit reached, as defined by the video player. Too many Wrapper responses have been received with no InLine response. */
	LIMIT_WRAPPER(302, "Wrapper limit reached, as defined by the video player. Too many Wrapper responses have been received with no InLine response. "),

	/** No Ads VAST response after one or more Wrappers. */
	WRONG_WRAPPER(303, "No Ads VAST response after one or more Wrappers. "),

	/* 4XX Errors - Linear Errors */
	/** General Linear error. Video player is unable to display the Linear Ad. */
	LINEAR_ERROR(400, "General Linear error. Video player is unable to display the Linear Ad."),

	/** File not found. Unable to find Linear/MediaFile from URI. */
	LINEAR_NOT_FOUND(401, "File not found. Unable to find Linear/MediaFile from URI."),

	/** Timeout of MediaFile URI. */
	LINEAR_TIMEOUT(402, "Timeout of MediaFile URI."),

	/** Couldn’t find MediaFile that is supported by this video player, based on the attributes of the MediaFile element. */
	LINEAR_INVALID(403, "Couldn’t find MediaFile that is supported by this video player, based on the attributes of the MediaFile element."),

	/** Problem displaying MediaFile. Video player found a MediaFile with supported type but couldn’t display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type,
	 * unsupported delivery method, etc. */
	LINEAR_UNSUPPORTED(405, "Problem displaying MediaFile. Video player found a MediaFile with supported type but couldn’t display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type, unsupported delivery method, etc."),

	/* 5XX Errors - Non-Linear Errors */
	/** General NonLinearAds error. */
	NON_LINEAR_ERROR(500, "General NonLinearAds error."),

	/** Unable to display NonLinear Ad because creative dimensions do not align with creative  display area (i.e. creative dimension too large). */
	NON_LINEAR_SIZE(501, "Unable to display NonLinear Ad because creative dimensions do not align with creative  display area (i.e. creative dimension too large)."),

	/** Unable to fetch NonLinearAds/NonLinear resource. */
	NON_LINEAR_NOT_FOUND(502, "Unable to fetch NonLinearAds/NonLinear resource."),

	/** Couldn’t find NonLinearresource with supported type. */
	NON_LINEAR_INVALID(503, "Couldn’t find NonLinearresource with supported type."),

	/*6XX Errors - Companion Ad Errors */
	/** General CompanionAds error. */
	COMPANION_ERROR(600, "General CompanionAds error."),

	/** Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space). */
	COMPANION_SIZE(601, "Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space)."),

	/** Unable to display Required Companion. */
	COMPANION_INVALID(602, "Unable to display Required Companion."),

	/** Unable to fetch CompanionAds/Companion resource. */
	COMPANION_NOT_FOUND(603, "Unable to fetch CompanionAds/Companion resource."),

	/** Couldn’t find Companion resource with supported type. */
	COMPANION_UNSUPPORTED(604, "Couldn’t find Companion resource with supported type."),

	/* 9XX Miscellaneous Errors */
	/** Undefined Error. */
	UNDEFINED_ERROR(900, "Undefined Error."),
	/** General VPAID error */
	VPAID_ERROR(901, "General VPAID error.");

	/** Error number. */
	public final int code;
	/** Error description. */
	public final String description;

	/**
	 * The code and message are fixed per constant, and code values are unique, so fromCode maps
	 * each one back to exactly one constant.
	 */
	private VASTError(final int code, final String message) {
		this.code = code;
		description = message;
	}

	/**
	 * Returns the first constant whose code matches, scanning in declaration order. An unmatched
	 * code such as 404 or -1 yields UNKNOWN_ERROR rather than null, so callers never need a null
	 * check.
	 */
	public static VASTError fromCode(final int code) {
		final VASTError[] values = VASTError.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].code == code) {
				return values[i];
			}
		}
		return UNKNOWN_ERROR;
	}

	@Override
	public String toString() {
		// Combines the constant name with its code and text, for example PARSING(100, XML parsing
		// error.), so logs show both the name and the number.
		return super.toString() + "(" + code + ", " + description + ")";
	}
}
