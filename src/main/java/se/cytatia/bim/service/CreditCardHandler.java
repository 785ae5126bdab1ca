/*
 * Keeps one shared handler, made on the first getInstance call, that forwards reads and writes of
 * stored card hashes to DatabaseAdapter. Every method looks up the adapter again from the stored
 * context before it delegates.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardHandler {
	
	private static CreditCardHandler mInstance = null;	
	private DatabaseAdapter dbAdapter = null;
	private Context context;
		
	public CreditCardHandler(Context context){
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static CreditCardHandler getInstance(Context context) {
		if (mInstance == null) {			
			mInstance = new CreditCardHandler(context);
	    }
		return mInstance;
	}

	 
	/**
	 * The field is overwritten with a fresh lookup on each call, so the adapter used is whatever
	 * DatabaseAdapter.getInstance returns at that moment.
	 */
	public void addPanHash(CreditCardInfo creditCardInfo){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.addPanHash(creditCardInfo);
	}
	
	public ArrayList<CreditCardInfo> getPanHash(){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getPanHash();
	}
	
	public CreditCardInfo getActiveCreditCardInfo(){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getActiveCreditCardInfo();
	}
	
	public void setActiveCreditCardInfo(CreditCardInfo cci){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.setActiveCreditCardInfo(cci);
	}
	
	public void deleteAllCreditCardInfoTable(){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteAllCreditCardInfoTable();
	}
	
	public void deletePanHash(String panHash){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deletePanHash(panHash);
	}
}
