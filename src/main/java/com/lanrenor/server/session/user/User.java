package com.lanrenor.server.session.user;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.userManagement.SynchSimpleDateFormat;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * User is the main object that represents a user as a set of application
 * specific parameters. It has four different constructors to initialize.
 */
public class User implements Serializable {
	private Integer uid;
	private Date creationDate;
	private Date modifiedDate;
	private String externalUid;
	private String accountNumber;
	private String pin;
	private String name;
	private String birthday;
	private String zipcode;
	private String gender;
	private String socialSecurity;
	private String country;
	private String language;
	private ArrayList phones;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;

	
	// The accepted characters for a numeric pin.
	private static final String NUMERIC_STR = "0123456789";

	// Only letters and numbers are allowed in the zipcode.
	private static final String ALPHANUMERIC_STR =
	        "0123456789abcdefghijklmnopqrstuvwxyz";

	// Syncronized date format used for birthday parsing.
	private static final SynchSimpleDateFormat birthdayDateFormat =
	        new SynchSimpleDateFormat("yyyyMMdd");
	static {
		// Strict parsing makes the format refuse out-of-range fields, such as month 13 or a 30th
		// of February, instead of rolling them into a later date.
		birthdayDateFormat.setLenient(false);
	}

	/**
	 * Creates a user object using the parameters provided.
	 * @param externalUid presumedly, the application's preference for unique
	 * user identification.
	 * @param accountNumber preferably unique.
	 * @param pin only numbers. Examples: credit card, cell phone's last three
	 * digits
	 * @param name the user's name
	 * @param birthday only numbers, formatted as YYYYMMDD
	 * @param zipcode may be numbers and/or letters.
	 * @param gender either male or female.
	 * @param socialSecurity only numbers
	 * @param country country identification
	 * @param language language identification
	 * @param phoneArray only numbers, formatted as countryCode+area code+number.
	 * For example 15550101234 would send areacode 555 to the US (1) with the
	 * user's number 010-1234.
	 * @param custom1
	 * @param custom2
	 * @param custom3
	 * @param custom4
	 * @throws UserException if the zipcode, birthday, pin, gender, social
	 * security or phone number is in an unaccepted format.
	 */
	public User(
	        String externalUid, String accountNumber, String pin,
	        String name, String birthday, String zipcode,
	        String gender, String socialSecurity, String country,
	        String language, String[] phoneArray, String custom1, String custom2,
	        String custom3, String custom4) throws UserException {

		// Both dates start at the same instant. If validate throws, the object is never returned.
		creationDate = modifiedDate = new Date();
		// Validation runs before any field is assigned. Null values skip their checks, except that
		// a null entry inside phoneArray is rejected, while a null array is allowed.
		validate(birthday, pin, socialSecurity, zipcode, gender, phoneArray);
		initUser(null, externalUid, accountNumber, pin, name, birthday, zipcode,
		        gender, socialSecurity, country, language, phoneArray,
		        custom1, custom2, custom3, custom4);
	}

	/**
	 * Creates a user object using the parameters provided. It is a
	 * protected constructor that does not call validate.
	 * @param uid the user's uid
	 * @param externalUid presumedly, the application's preference for unique
	 * user identification.
	 * @param accountNumber preferably unique.
	 * @param pin only numbers. Examples: credit card, cell phone's last three
	 * digits
	 * @param name the user's name
	 * @param birthday only numbers, formatted as YYYYMMDD
	 * @param zipcode may be numbers and/or letters.
	 * @param gender either male or female.
	 * @param socialSecurity only numbers
	 * @param country country identification
	 * @param language language identification
	 * @param phoneArray
	 * @param custom1
	 * @param custom2
	 * @param custom3
	 * @param custom4
	 */
	protected User(
	        Integer uid, String externalUid, String accountNumber, String pin,
	        String name, String birthday, String zipcode,
	        String gender, String socialSecurity, String country,
	        String language, String[] phoneArray, String custom1, String custom2,
	        String custom3, String custom4) {

		// No validation runs here, so the caller must supply values already in the accepted
		// formats. The uid may be set directly.
		creationDate = modifiedDate = new Date();
		initUser(uid, externalUid, accountNumber, pin, name, birthday, zipcode,
		        gender, socialSecurity, country, language, phoneArray,
		        custom1, custom2, custom3, custom4);
	}

	/**
	 * Creates a user object using the parameters provided.  The actual custom
	 * attributes are set to null.
	 * @param externalUid presumedly, the application's preference for unique
	 * user identification.
	 * @param accountNumber preferably unique.
	 * @param pin only numbers. Examples: credit card, cell phone's last three
	 * digits
	 * @param name the user's name
	 * @param birthday only numbers, formatted as YYYYMMDD
	 * @param zipcode may be numbers and/or letters.
	 * @param gender either male or female.
	 * @param socialSecurity only numbers
	 * @param country country identification
	 * @param language language identification
	 * @param phoneArray only numbers, formatted as countryCode+area code+number.
	 * For example 15550101234 would send areacode 555 to the US (1) with the
	 * user's number 010-1234.
	 * @throws UserException if the zipcode, birthday, pin, gender, social
	 * security or phone number is in an unaccepted format.
	 */
	public User(
	        String externalUid,
	        String accountNumber, String pin, String name, String birthday,
	        String zipcode, String gender, String socialSecurity, String country,
	        String language, String[] phoneArray) throws UserException {
		// The four custom attributes are null.
		this(externalUid, accountNumber, pin, name, birthday, zipcode,
		        gender, socialSecurity, country, language, phoneArray,
		        null, null, null, null);
	}

	/**
	 * Creates a User object based on a database lookup.
	 * @param uid the user's uid
	 * @param userInfo represents info from the user table.
	 * @param phoneInfo represents info from the phones table.
	 * @throws UserException if the userInfo is null or empty, or the uid is
	 * null
	 * @throws SQLException if database communication fails.
	 */
	public User(Integer uid, ResultSet userInfo, ResultSet phoneInfo)
	        throws SQLException, UserException {

		// first() moves to the first row and returns false on an empty result, so a null or empty
		// userInfo ends in the exception below. Only the first row is read. Calling first() needs
		// a result set that can move backwards.
		if (userInfo != null && userInfo.first()) {
			if (uid == null) {
				UserException ue = null;

				try {
					ue =
					        new UserException(
					                "Could not create a new User because the uid "
					                        + "parameter was null.",
					                4);
				} catch (LanrenorException ignore) {
				}
				throw ue;
			}
			this.uid = uid;
			this.externalUid = userInfo.getString("external_uid");
			// Loaded users keep their stored timestamps rather than the current time.
			this.creationDate = userInfo.getTimestamp("account_created");
			this.modifiedDate = userInfo.getTimestamp("account_modified");
			this.accountNumber = userInfo.getString("account_number");
			this.pin = userInfo.getString("pin");
			this.name = userInfo.getString("name");
			this.birthday = userInfo.getString("birthday");
			this.zipcode = userInfo.getString("zip_code");
			this.gender = userInfo.getString("gender");
			this.socialSecurity = userInfo.getString("social_security");
			this.country = userInfo.getString("country");
			this.language = userInfo.getString("language");
			this.custom1 = userInfo.getString("custom1");
			this.custom2 = userInfo.getString("custom2");
			this.custom3 = userInfo.getString("custom3");
			this.custom4 = userInfo.getString("custom4");
			this.phones = new ArrayList();

			if (phoneInfo != null) {
				// The phone rows are read from the cursor's current position to the end and are
				// not validated. An empty phoneInfo gives an empty list.
				while (phoneInfo.next()) {
					phones.add(phoneInfo.getString("phone"));
				}
			}
		} else {
			UserException ue = null;

			try {
				ue =
				        new UserException(
				                "Could not create a new User from the "
				                        + "ResultSets given because the "
				                        + "userInfo ResultSet parameter was "
				                        + "empty.",
				                4);
			} catch (LanrenorException ignore) {
			}
			throw ue;
		}

		// Both result sets are closed here only when construction succeeds. If an exception is
		// thrown above, they stay open for the caller to close.
		if (userInfo != null)
		{
			userInfo.close();
		}

		if (phoneInfo != null)
		{
			phoneInfo.close();
		}
	}

	/**
	 * Shared by the field-taking constructors. It sets neither date. The phones are copied into a
	 * new list, so later changes to phoneArray do not reach this user, and a null array gives an
	 * empty list.
	 */
	private void initUser(
	        Integer uid, String externalUid, String accountNumber,
	        String pin, String name,
	        String birthday, String zipcode, String gender,
	        String socialSecurity, String country, String language,
	        String[] phoneArray, String custom1, String custom2, String custom3,
	        String custom4) {

		this.uid = uid;
		this.externalUid = externalUid;
		this.accountNumber = accountNumber;
		this.pin = pin;
		this.name = name;
		this.birthday = birthday;
		this.zipcode = zipcode;
		this.gender = gender;
		this.socialSecurity = socialSecurity;
		this.country = country;
		this.language = language;

		if (phoneArray == null) {
			phones = new ArrayList(1);
		} else {
			int numPhones = phoneArray.length;

			phones = new ArrayList(numPhones);

			for (int i = 0; i < numPhones; i++) {
				phones.add(phoneArray[i]);
			}
		}

		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
	}

	// Get Method Block
	/**
	 * Provides the user's uid.
	 * @return uid
	 */
	public Integer getUid() {
		return uid;
	}

	/**
	 * Provides the date of user's account creation.
	 * @return user's creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Provides the date of user's last account modification.
	 * @return user's modifiedDate
	 */
	public Date getModifiedDate() {
		return modifiedDate;
	}

	/**
	 * Provides the user's external_uid.
	 * @return external_uid
	 */
	public String getExternalUid() {
		return externalUid;
	}

	/**
	 * Provides the user's accountNumber.
	 * @return accountNumber
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * Provides the user's pin.
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * Provides the user's name.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Provides the user's birthday.
	 * @return the birthday
	 */
	public String getBirthday() {
		return birthday;
	}

	/**
	 * Provides the user's zipcode.
	 * @return the zipcode
	 */
	public String getZipcode() {
		return zipcode;
	}

	/**
	 * Provides the user's gender.
	 * @return the gender
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * Provides the user's social security.
	 * @return the socialSecurity
	 */
	public String getSocialSecurity() {
		return socialSecurity;
	}

	/**
	 * Provides the user's country.
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Provides the user's language.
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Provides the user's phoneNumbers as an ArrayList.
	 * @return the phoneNumbers
	 */
	public ArrayList getPhoneNumbers() {
		// This is the live list. Changes made through it skip validatePhone and leave modifiedDate
		// untouched.
		return phones;
	}

	/**
	 * Provides the user's custom1.
	 * @return the custom1
	 */
	public String getCustom1() {
		return custom1;
	}

	/**
	 * Provides the user's custom2.
	 * @return the custom2
	 */
	public String getCustom2() {
		return custom2;
	}

	/**
	 * Provides the user's custom3.
	 * @return the custom3
	 */
	public String getCustom3() {
		return custom3;
	}

	/**
	 * Provides the user's custom4.
	 * @return the custom4
	 */
	public String getCustom4() {
		return custom4;
	}

	// Set Method Block
	/**
	 * Sets the user's uid.
	 * @param uid
	 * @throws UserException if the uid is null.
	 */
	void setUid(Integer uid) throws UserException {
		// Package-private, so only code in this package can assign the uid. Unlike the public
		// setters, it does not change modifiedDate.
		if (uid == null) {
			UserException ue = null;

			try {
				ue =
				        new UserException("Setting the uid failed because "
				                + " the uid parameter was null.",
				        4);
			} catch (LanrenorException ignore) {
			}
			throw ue;
		}
		this.uid = uid;
	}
	
	/**
	 * Sets the user's creationDate.
	 * @param creationDate
	 */
	void setCreationDate(Date creationDate) {
		// Neither date setter stamps modifiedDate, so stored timestamps can be restored without
		// being overwritten.
		this.creationDate = creationDate;
	}
	
	/**
	 * Sets the user's modifiedDate.
	 * @param modifiedDate
	 */
	void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * Sets the user's external_uid.
	 * @param externalUid which is normally unique.
	 */
	public void setExternalUid(String externalUid) {
		// Every public setter stamps modifiedDate with the current time, even when the new value
		// equals the old one. Setters without validation also accept null.
		modifiedDate = new Date();
		this.externalUid = externalUid;
	}

	/**
	 * Sets the user's accountNumber.
	 * @param accountNumber which is normally unique. 
	 */
	public void setAccountNumber(String accountNumber) {
		modifiedDate = new Date();
		this.accountNumber = accountNumber;
	}

	/**
	 * Sets the user's pin.
	 * @param pin
	 * @throws UserException if the pin is formatted incorrectly.
	 */
	public void setPin(String pin) throws UserException {
		// Validation comes first, so a rejected pin leaves both the pin and modifiedDate
		// unchanged. The same order holds in the other validating setters.
		validatePin(pin);
		modifiedDate = new Date();
		this.pin = pin;
	}
	
	/**
	 * Sets the user's name.
	 * @param name
	 */
	public void setName(String name) {
		modifiedDate = new Date();
		this.name = name;
	}
	
	/**
	 * Sets the user's birthday.
	 * @param birthday
	 * @throws UserException if the birthday is formatted incorrectly.
	 */
	public void setBirthday(String birthday) throws UserException {
		validateBirthday(birthday);
		modifiedDate = new Date();
		this.birthday = birthday;
	}

	/**
	 * Sets the user's zipcode.
	 * @param zipcode
	 * @throws UserException if the zipcode is formatted incorrectly.
	 */
	public void setZipcode(String zipcode) throws UserException {
		validateZipcode(zipcode);
		modifiedDate = new Date();
		this.zipcode = zipcode;
	}
	
	/**
	 * Sets the user's gender.
	 * @param gender
	 * @throws UserException if the gender is not a valid value.
	 */
	public void setGender(String gender) throws UserException {
		validateGender(gender);
		modifiedDate = new Date();
		this.gender = gender;
	}
	
	/**
	 * Sets the user's socialSecurity.
	 * @param socialSecurity
	 * @throws UserException if the social security is formatted incorrectly.
	 */
	public void setSocialSecurity(String socialSecurity) throws UserException {
		validateSocialSecurity(socialSecurity);
		modifiedDate = new Date();
		this.socialSecurity = socialSecurity;
	}
	
	/**
	 * Sets the user's country.
	 * @param country
	 */
	public void setCountry(String country) {
		modifiedDate = new Date();
		this.country = country;
	}
	
	/**
	 * Sets the user's language.
	 * @param language
	 */
	public void setLanguage(String language) {
		modifiedDate = new Date();
		this.language = language;
	}
	
	/**
	 * Adds a phone number to the user.
	 * @param phone
	 * @throws UserException if the phone number is formatted incorrectly.
	 */
	public void addPhoneNumber(String phone) throws UserException {
		validatePhone(phone);
		modifiedDate = new Date();
		// Duplicates are not checked, so adding the same number twice stores it twice.
		phones.add(phone);
	}
	
	/**
	 * Deletes the user's phone number.
	 * @param phone
	 */
	public void deletePhoneNumber(String phone) {
		// modifiedDate changes even when the number is not present. Only the first equal entry is
		// removed when duplicates exist.
		modifiedDate = new Date();
		phones.remove(phone);
	}

	/**
	 * Sets the user's custom1.
	 * @param custom1
	 */
	public void setCustom1(String custom1) {
		modifiedDate = new Date();
		this.custom1 = custom1;
	}
	
	/**
	 * Sets the user's custom2.
	 * @param custom2
	 */
	public void setCustom2(String custom2) {
		modifiedDate = new Date();
		this.custom2 = custom2;
	}
	
	/**
	 * Sets the user's custom3.
	 * @param custom3
	 */
	public void setCustom3(String custom3) {
		modifiedDate = new Date();
		this.custom3 = custom3;
	}
	
	/**
	 * Sets the user's custom4.
	 * @param custom4
	 */
	public void setCustom4(String custom4) {
		modifiedDate = new Date();
		this.custom4 = custom4;
	}

	// Private Helper Block
	/**
	 * Helper method that validates all of the user fields.
	 * @param birthday
	 * @param pin
	 * @param ssn
	 * @param zipcode
	 * @param gender
	 * @param phones
	 * @throws UserException if an invalid field is found.
	 */
	private void validate(
	        String birthday, String pin, String ssn, String zipcode,
	        String gender, String[] phones) throws UserException {

		// The checks run in this order, so when several fields are bad, the birthday error is the
		// one reported.
		validateBirthday(birthday);
		validatePin(pin);
		validateSocialSecurity(ssn);
		validateZipcode(zipcode);
		validateGender(gender);

		if (phones != null) {
			for (int i = 0; i < phones.length; i++) {
				validatePhone(phones[i]);
			}
		}
	}

	/**
	 * Helper method that validates the birthday field.
	 * @param birthday
	 * @throws UserException if the birthday is formatted incorrectly.
	 */
	private void validateBirthday(String birthday) throws UserException {
		if (birthday != null) {
			try {
				ParsePosition end = new ParsePosition(0);
				// The ParsePosition form of parse returns null on failure instead of throwing. The
				// index check also rejects trailing text: "19991231x" parses the date but stops at
				// index 8 of 9 characters. An empty string is rejected, while a null birthday is
				// accepted as unset.
				if (birthdayDateFormat.parse(birthday, end) == null
				        || end.getIndex() != birthday.length()) {
					// This ParseException is thrown only to reach the shared catch block below, so
					// both failure kinds report the same message.
					throw new ParseException(birthday, end.getIndex());
				}
			} catch (ParseException p) {
				UserException ue = null;

				try {
					ue =
					        new UserException(
					                "The user birthday was formatted "
					                        + "incorrectly. The format should "
					                        + "be YYYYMMDD.  "
					                        + "The birthday received was "
					                        + birthday,
					                7);
				} catch (LanrenorException ignore) {
				}
				throw ue;
			}
		}
	}

	/**
	 * Helper method that validates the pin field.
	 * @param pin
	 * @throws UserException if the pin is formatted incorrectly.
	 */
	private void validatePin(String pin) throws UserException {
		// A null pin is accepted, and so is an empty string, because the loop never runs. The pin
		// is kept as text, so "0012" keeps its leading zeros.
		if (pin != null) {
			for (int i = 0; i < pin.length(); i++) {
				if (-1 != NUMERIC_STR.indexOf(pin.charAt(i))) {
					continue;
				} else {
					UserException ue = null;

					try {
						ue =
						        new UserException("The user pin was formatted "
						                + "incorrectly. It should only contain "
						                + "numbers 0-9.  The pin received was "
						                + pin,
						        6);
					} catch (
					        LanrenorException ignore) {
					}
					throw ue;
				}
			}
		}
	}

	/**
	 * Helper method that validates the social security field.
	 * @param ssn
	 * @throws UserException if the social security is formatted incorrectly.
	 */
	private void validateSocialSecurity(String ssn) throws UserException {
		if (ssn != null) {
			for (int i = 0; i < ssn.length(); i++) {
				// This uses the same digit-only rule as the pin, so separators such as dashes are
				// rejected.
				if (-1 != NUMERIC_STR.indexOf(ssn.charAt(i))) {
					continue;
				} else {
					UserException ue = null;

					try {
						ue =
						        new UserException("The user social security was "
						                + "formatted incorrectly. It should "
						                + "only contain numbers 0-9.  "
						                + "The social security received was "
						                + ssn,
						        10);
					} catch (
					        LanrenorException ignore) {
					}
					throw ue;
				}
			}
		}
	}

	/**
	 * Helper method that validates the zipcode field.
	 * @param zipcode
	 * @throws UserException if the zipcode is formatted incorrectly.
	 */
	private void validateZipcode(String zipcode) throws UserException {
		if (zipcode != null) {
			// Lowercasing makes the check case-insensitive, while the stored zipcode keeps its
			// original case. Locale.ROOT keeps the mapping the same under every default locale.
			// Only ASCII letters and digits pass, so spaces and hyphens, as in "12345-6789", are
			// rejected.
			String lowerZipcode = zipcode.toLowerCase(Locale.ROOT);

			for (int i = 0; i < lowerZipcode.length(); i++) {
				if (-1 != ALPHANUMERIC_STR.indexOf(lowerZipcode.charAt(i))) {
					continue;
				} else {
					UserException ue = null;

					try {
						ue =
						        new UserException("The user zipcode was "
						                + "formatted incorrectly. It should "
						                + "only letters a-z, letters A-Z, and "
						                + "numbers 0-9.  The zipcode received was "
						                + zipcode,
						        8);
					} catch (
					        LanrenorException ignore) {
					}
					throw ue;
				}
			}
		}
	}

	/**
	 * Helper method that validates the gender field.
	 * @param gender
	 * @throws UserException if the gender is formatted incorrectly.
	 */
	private void validateGender(String gender) throws UserException {
		if (gender != null) {
			// The match is exact and case-sensitive, so "Male" or " male" is rejected. Null is
			// accepted as unset.
			if ("male".equals(gender) || "female".equals(gender)) {
				return;
			} else {
				UserException ue = null;

				try {
					ue =
					        new UserException("The user gender was not a "
					                + "valid value. Valid values are male or "
					                + "female.  The gender received was "
					                + gender,
					        9);
				} catch (LanrenorException ignore) {
				}
				throw ue;
			}
		}
	}

	/**
	 * Helper method that validates the phone number field.
	 * @param phone
	 * @throws UserException if the phone is null or formatted incorrectly.
	 */
	private void validatePhone(String phone) throws UserException {
		UserException ue = null;

		// Unlike the other field checks, null is rejected here. An empty string still passes.
		if (phone == null) {
			try {
				ue =
				        new UserException("The user phone number was formatted "
				                + "incorrectly. It should only contain "
				                + "numbers 0-9.  The phone number received was "
				                + phone,
				        11);
			} catch (LanrenorException ignore) {
			}
			throw ue;
		}

		// Only digits are accepted, so "+1 555-010-1234" is rejected and must be sent as
		// "15550101234".
		for (int i = 0; i < phone.length(); i++) {
			if (-1 != NUMERIC_STR.indexOf(phone.charAt(i))) {
				continue;
			} else {
				try {
					ue =
					        new UserException("The user phone number was formatted "
					                + "incorrectly. It should only contain "
					                + "numbers 0-9.  The phone number received was "
					                + phone,
					        11);
				} catch (LanrenorException ignore) {
				}
				throw ue;
			}
		}
	}

}
