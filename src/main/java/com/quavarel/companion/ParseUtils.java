/*
 * Static helpers for the app's Parse backend and UI. They look up records synchronously (a tag's
 * name by MAC address, a DataType row's object id), turn Parse error codes into user messages, and
 * pack or test a three-bit subscription code. They also map colour names to drawables, `Color`
 * ints and hex gradients, convert temperatures by a stored preference, and compute a screen angle.
 * The colour lookups all rely on `colors` and `colorIds` staying index-aligned, and both network
 * lookups block the calling thread until the query returns.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class ParseUtils {

    /**
     * Shared by every caller of `getTagName`; it holds only the result of the most recent lookup.
     */
    private static String tagName = null;
    private static String tagCount = null;

    /**
     * Index-aligned with `colorIds`: entry i here names the drawable at entry i there, and
     * `getColorId` and `getColor` translate by that shared index.
     */
    public static String[] colors = {"GRAY", "GREEN", "YELLOW", "RED", "BLUE"};
    public static int[] colorIds = {R.drawable.circlegray, R.drawable.circlegreen,
                                         R.drawable.circleyellow,
                                         R.drawable.circlered,
                                         R.drawable.circleblue};

	public static class BeaconType    {
		
		// new beacons must be identified by a unique key here
		public static String TEMP_PROBE = "TJHJ70JL5H";
		public static String TRACKER = "6t4esio1i4";
		public static String PRESSURE_SENSOR="GzfOw37SPp";
	}

	public static String getTagName(String address){
		// If several rows share one address, only the first row the query returns is used.
		ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("tag_register");

		tagQuery.whereEqualTo("mac_addr", address);

		// Waits for the query, so the name returned is this address's; null when there is none.
		try {
			tagName = tagQuery.getFirst().getString("name");
		} catch (ParseException e) {
			tagName = null;
		}

		return tagName;
	}

	/**
	 * Adds the char values, so order is ignored: "ab" and "ba" both give 97 + 98 = 195. An empty
	 * string gives 0.
	 */
	public static int genId(String input){
		int id = 0;

		for(int i = 0; i < input.length(); i++){
			char x = input.charAt(i);
			id += x;
		}

		return id;
	}
	
	/**
	 * `isSubscribed` tests these keys with `contains`, so a type string passed there may carry a
	 * key inside longer text.
	 */
	public static class DataType{
		// Sensor data types
		public static final String TEMPERATURE = "YBkwYsOM7z";
		public static final String HUMIDITY = "T0Gh3AO1xT";

        public static final String X_ACCEL = "3llSQphzRV";
        public static final String Y_ACCEL = "dK78mPGLjp";
        public static final String Z_ACCEL = "roxlqeGnYA";

		public static final String BATT = "sweHawQc13";
		public static final String PRESSURE = "38HoBnWTi4";

		//RSSI
		public static final String RSSI_TABLE = "8L0MIOGXrE";
		
		//USER DATA TYPES
		public static final String HUMI_THRES = "wA74AbEedk";
        public static final String TEMP_THRES = "Xq2ZNhTo02";
		public static final String ACCEL_THRES = "E6BQgWjTKA";

        //Combined
        public static final String ACCEL_XYZ = "I5Aj1rpuDu";
        public static final String TEMP_HUMI = "TuepoxTiiN";

		//Button Event
		public static final String BUTTON_DATA = "CviCzwt8oa";

        //Messages
        public static final String MSG_DATA = "EIUx9r2jdm";
	}

	/**
	 * Blocks until the DataType query finishes. It returns the first matching row's object id, or
	 * null after printing the stack trace when the query fails or finds nothing.
	 */
	public static String getDataType(String dataType){
		String objectId = null;

		ParseQuery<ParseObject> queryType = ParseQuery.getQuery("DataType");
		queryType.whereEqualTo("type", dataType);

		try {
			objectId = queryType.getFirst().getObjectId();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return objectId;
	}
	
	/**
	 * Codes without a case of their own fall through to a generic message that includes the
	 * number. `OBJECT_NOT_FOUND` is shown as bad credentials.
	 */
	public static String errorMessage(int e){
		return e == ParseException.TIMEOUT ? "Server timed out, please try logging in later or contact support" :
			e == ParseException.INVALID_EMAIL_ADDRESS ? "Invalid E-mail Address" : 
		e == ParseException.USERNAME_MISSING ? "Username is missing" : 
		e == ParseException.PASSWORD_MISSING ? "Password is missing" :
		e == ParseException.USERNAME_TAKEN ? "Username taken, try another" :
		e == ParseException.EMAIL_TAKEN ? "E-mail address already in use with another account" :
		e == ParseException.EMAIL_MISSING ? "E-mail address missing" :
		e == ParseException.CONNECTION_FAILED ? "Connection failed, please try logging in later or contact support" :
		e == ParseException.OBJECT_NOT_FOUND ? "Invalid username or password" : "Server error: Code " + e + ", please contact support";
	}

	/**
	 * `subCode` is read as binary, with bit 0 for RSSI, bit 1 for temp/humidity and bit 2 for
	 * acceleration, matching `getSubCode`. For 6 the string is "110": `TEMP_HUMI` reads the
	 * second-last char '1' and gives true, while `RSSI_TABLE` reads the last char '0' and gives
	 * false. A bit above the string's top counts as unset, so subCode 1 with `ACCEL_XYZ` gives
	 * false. Types are tried in RSSI, temp/humi, accel order, and only the first one contained in
	 * `type` is tested.
	 */
	public static boolean isSubscribed(int subCode, String type){
		boolean returnCode = false;

		String sub = Integer.toBinaryString(subCode);

		if(type.contains(DataType.RSSI_TABLE) && sub.length() > 0){
			returnCode = sub.substring(sub.length() - 1 , sub.length()).contains("1");
		} else if(type.contains(DataType.TEMP_HUMI) && sub.length() > 1){
			returnCode = sub.substring(sub.length() - 2 , sub.length() - 1).contains("1");
		} else if(type.contains(DataType.ACCEL_XYZ) && sub.length() > 2){
			returnCode = sub.substring(sub.length() - 3 , sub.length() - 2).contains("1");
		}

		return returnCode;
	}

	/**
	 * Inverse of `isSubscribed`: for example rssi = true, temphumi = false, accel = true gives 1 +
	 * 4 = 5.
	 */
	public static int getSubCode(boolean rssi, boolean temphumi, boolean accel){

		int returnCode = 0;

		if(rssi)
			returnCode += 1;

		if(temphumi)
			returnCode += 2;

		if(accel)
			returnCode += 4;

		return returnCode;
	}

	/**
	 * Lower-cases first, so "AB" and "ab" both give 97 + 98 = 195. Like `genId`, the sum ignores
	 * letter order.
	 */
	public static int idGenerator(String string){

		string = string.toLowerCase();
		int returnCode = 0;

		String[] alphNum = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
		for(int i = 0; i < string.length(); i++){
			returnCode += string.codePointAt(i);

			if (i == string.length() - 1)
				break;
		}

		return returnCode;
	}
	
	/**
	 * Returns three hex shades for each of the five `Color` constants, and null for any other int.
	 */
	public static String[] getColorGrad(int color){
        return color == Color.BLUE ? new String[] {"#80D8FF", "#00B0FF", "#0091EA"} :
                color == Color.GRAY ? new String[] {"#F5F5F5", "#9E9E9E", "#212121"} :
                color == Color.RED ? new String[] {"#FF8A80", "#FF1744", "#D50000"} :
                color == Color.YELLOW ? new String[] {"#FFFF8D", "#FFEA00", "#FFD600"} :
                color == Color.GREEN ? new String[] {"#CCFF90", "#76FF03", "#64DD17"} : null;
	}

    /**
     * Names are matched by substring in array order, so the first listed name found inside `color`
     * wins. Returns -1 when none matches.
     */
    public static int getColorId(String color){

        return color.contains(colors[0])? colorIds[0] :
                color.contains(colors[1]) ? colorIds[1] :
                        color.contains(colors[2]) ? colorIds[2] :
                                color.contains(colors[3]) ? colorIds[3] :
                                        color.contains(colors[4]) ? colorIds[4] : -1;
    }

    /**
     * Reverse of `getColorId` through the same index; an unknown drawable id gives null.
     */
    public static String getColor(int colorId){

        return colorId == colorIds[0] ? colors[0] :
                colorId == colorIds[1] ? colors[1] :
                        colorId == colorIds[2] ? colors[2] :
                                colorId == colorIds[3] ? colors[3] :
                                        colorId == colorIds[4] ? colors[4] : null;
    }

    /**
     * Same matching as `getColorId`, but falls back to the gray drawable instead of -1.
     */
    public static int getInd(String color){

        return color.contains(colors[0]) ? R.drawable.circlegray :
                color.contains(colors[1]) ? R.drawable.circlegreen :
                        color.contains(colors[2]) ? R.drawable.circleyellow :
                                color.contains(colors[3]) ? R.drawable.circlered :
                                        color.contains(colors[4]) ? R.drawable.circleblue : R.drawable.circlegray;
    }

    /**
     * GRAY and unmatched names both map to `Color.WHITE` rather than gray.
     */
    public static int getColorCode(String color){

        return color.contains(colors[0]) ? Color.WHITE :
                color.contains(colors[1]) ? Color.GREEN :
                        color.contains(colors[2]) ? Color.YELLOW :
                                color.contains(colors[3]) ? Color.RED :
                                        color.contains(colors[4]) ? Color.BLUE : Color.WHITE;
    }

	//Convert Temp data based on temperature preferences
	public static String toTempString(double value, Activity par){

		String temp;
		// A true preference means Fahrenheit. If the stored value is null, unboxing it throws
		// `NullPointerException`, which is caught, so the default of true stands. Example: 25
		// gives "77.00 ° F".
		boolean tempPref = true;

		try {
			tempPref = (boolean) SettingsActivity.getPref("temp_pref", "boolean", par);
		} catch (NullPointerException e) {}

		if(tempPref) {
			value = (9 * value) / 5 + 32;
			// `String.format` uses the default locale, so the decimal separator can be a comma.
			temp = String.format("%.2f", value) + " \u00B0 F";
		} else {
			temp = String.format("%.2f", value) + " \u00B0 C";
		}

		return temp;
	}
	/**
	 * Same preference rule as `toTempString`, returning the number unformatted: 100 becomes 212
	 * under Fahrenheit.
	 */
	public static double toTemp(double value, Activity par){

		boolean tempPref = true;

		try {
			tempPref = (boolean) SettingsActivity.getPref("temp_pref", "boolean", par);
		} catch (NullPointerException e) {}

		if(tempPref) {
			value = (9 * value) / 5 + 32;
		}

		return value;
	}

    public static float getAngle(float sx, float sy, float dx, float dy){

        float angle = 0;

        double xn, yn;
        xn = dx - sx;
        // Y is negated so that screen coordinates, which grow downward, give a conventional angle
        // to `atan2`.
        yn = -(dy - sy);

        double inRads = Math.atan2(yn, xn);

        // Folds `atan2`'s (-π, π] into (0, 2π], measured clockwise on screen. A target straight
        // below (yn = -10, xn = 0) gives -π/2 → 90°, straight above gives 2π - π/2 → 270°, and
        // straight right gives 0 → 2π → 360° rather than 0°.
        if (inRads < 0)
            inRads = Math.abs(inRads);
        else
            inRads = 2 * Math.PI - inRads;

        Log.d("angle", "" + Math.toDegrees(inRads));
        angle = Float.valueOf("" + Math.toDegrees(inRads));

        return angle;
    }
}
