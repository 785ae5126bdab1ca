/*
 * Holds realtime departure and arrival data for one stop, with every int field starting at NOT_SET
 * until a value is assigned, and turns it into a short Swedish status text. The has* methods test
 * fields against NOT_SET. convertFromStringValue maps numeric or named string values to the *_ID
 * codes that Journey.getInfoAffect and Line.hasDetails compare against.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

import common.lang.text.util.NumberText;

public class RealTimeInfo  implements Serializable {
	protected static final String PASSED = "PASSED";
	public static final int PASSED_ID = 2;
	protected static final String CRITICAL = "CRITICAL";
	public static final int CRITICAL_ID = 0;
	protected static final String NONE = "NONE";
	public static final int NONE_ID = 3;
	protected static final String NON_CRITICAL = "NON_CRITICAL";
	public static final int NON_CRITICAL_ID = 1;
	public static final int ON_TIME_ID = 4;
	/**
	 * NOT_SET marks a field as having no data; the has* methods and Journey's deviation getters
	 * rely on it.
	 */
	public static final int NOT_SET = -1000;
	 public int depTimeDeviation = NOT_SET;
	 public int arrTimeDeviation = NOT_SET;
	 public int depDeviationAffect = NOT_SET;
	 public int arrDeviationAffect = NOT_SET;
	 public boolean canceled = false;
	 public String newDepPoint;
	 public String newArrPoint;
	 
	 public boolean hasNewDepPoint(){
		return this.newDepPoint != null;
	}
	 
	 public boolean isCanceled(){
		 return this.canceled;
	 }
	 
	 public boolean hasDepTimeDeviation(){
		 return this.depTimeDeviation != NOT_SET;
	 }
	 
	 public boolean hasArrTimeDeviation(){
		 return this.arrTimeDeviation != NOT_SET;
	 }
	 
	 public boolean hasDepDeviationAffect(){
		 return this.depDeviationAffect != NOT_SET;
	 }
	 
	 public boolean hasArrDeviationAffect(){
		 return this.arrDeviationAffect != NOT_SET;
	 }
	 
	 public String getDescription(){
		 String desc = "";
		 // Precedence is a new departure point, then a set departure deviation, then cancellation,
		 // so a cancelled entry that also has a deviation shows the deviation text; nothing set
		 // gives "".
		 if(this.hasNewDepPoint()){
			 desc = "Nytt l\u00e4ge: " +this.newDepPoint;
		 }
		 else if(this.hasDepTimeDeviation()){
			 if(this.depTimeDeviation > 0){
				 desc = "Sen " + this.depTimeDeviation + " min";
			 }
			 else if(this.depTimeDeviation == 0){
				 desc = "I tid";
			 }
			 else{
				 // Negative deviations are shown as positive minutes, e.g. -3 gives "Tidig 3 min".
				 desc = "Tidig " + this.depTimeDeviation * -1 + " min";
			 }
		 }
		 else if(this.isCanceled()){
			 desc= "Inst\u00e4lld";
		 }
		 return desc;
	 }
	 
	 public static int convertFromStringValue(String information){
		 int returnValue;
		 // Numeric text is parsed directly as the id; other text is matched by exact name, and any
		 // unrecognised name, e.g. "LATE", becomes ON_TIME_ID.
		 if(NumberText.isNumeric(information)){
             returnValue = Integer.parseInt(information);
		 }
		 else{
			 returnValue = (information.equals(PASSED)?RealTimeInfo.PASSED_ID:
				 			(information.equals(NONE)? RealTimeInfo.NONE_ID:
				 			(information.equals(NON_CRITICAL)?RealTimeInfo.NON_CRITICAL_ID:
				 			(information.equals(CRITICAL)?RealTimeInfo.CRITICAL_ID:RealTimeInfo.ON_TIME_ID))));
		 }
		 
		 return returnValue;
	 }
	}
