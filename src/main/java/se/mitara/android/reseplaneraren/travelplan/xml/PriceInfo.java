/*
 * Holds one ticket price with its VAT, price type and counties, and formats the price text for
 * display, adding the kr currency string.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;

public class PriceInfo  implements Serializable {
	   public String vAT;
	   public String journeyTicketKey;
	   public String priceType;
	   private String price;
	   public ArrayList<CountyInfo> counties;
	   
		public String getPrice() {
			String retVal = price;
			// "0" is shown as "-"; other values are reformatted with two decimals in the default
			// locale, e.g. "12.5" gives "12.50", and unparseable text is returned unchanged. price
			// must be set.
			if (price.equals("0")) {
				retVal = "-";
			} else {
				try {
					DecimalFormat df = new DecimalFormat("#0.00");
					retVal = df.format(Double.parseDouble(price));
				} catch (Exception ex) {
					retVal = price;
				}
			}
			return retVal;
		}

		/**
		 * @param price the price to set
		 */
		public void setPrice(String price) {
			this.price = price;
		}
		
		public String getPriceWithCurrency(){
			// The currency suffix is left off the "-" placeholder.
			return this.getPrice().equals("-") ? this.getPrice() : this.getPrice() +" " + ReseplanerarenApplication.getAppContext().getString(R.string.kr);
		}
}
