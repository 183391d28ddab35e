package com.telvefen.core;

/**
 * Checks for the site's direct dealings with the shipper
 */
public class PxDirect
{
	/**
	 * A basic check of a ship-to address (as the shipper, FedEx, needs it): a street, a city
	 * and a country; in the US a two-letter state and a 5 or 5+4 digit ZIP code; an email
	 * address, when given, of the form name@host; a phone number, when given, with at least
	 * 7 digits. The company and second address line may be anything.
	 * @return true when the address passes
	 */
	public static boolean validateShippingInfo(String strCompany, String strAddress1,
			String strAddress2, String strCity, String strState, String strCountry,
			String strZip, String strEmail, String strPhone)
	{
		if (isEmpty(strAddress1) || isEmpty(strCity) || isEmpty(strCountry))
			return false;
		String strCountryCode = strCountry.trim().toUpperCase();
		if (strCountryCode.equals("US") || strCountryCode.equals("USA")
			|| strCountryCode.equals("UNITED STATES")) {
			if (isEmpty(strState) || !strState.trim().matches("[A-Za-z]{2}"))
				return false;
			if (isEmpty(strZip) || !strZip.trim().matches("[0-9]{5}(-?[0-9]{4})?"))
				return false;
		}
		if (!isEmpty(strEmail) && !strEmail.trim().matches("[^@\\s]+@[^@\\s]+"))
			return false;
		if (!isEmpty(strPhone) && (strPhone.replaceAll("[^0-9]", "").length() < 7))
			return false;
		return true;
	}

	protected static boolean isEmpty(String str)
	{
		return (null == str) || (0 == str.trim().length());
	}
}
