/*
 * Maps CreditCardInfo objects to and from rows of one card table in an SQLCipher database. Every
 * method takes the open database from the caller, so opening, closing and transactions happen
 * outside this class. Cards are matched by their PAN hash, and the selected card is marked by a
 * 0/1 integer column. setActiveCard clears that flag on every row before setting it, and
 * getActiveCard scans every row to find a flagged one.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.CreditCardInfo;

public class CardInfoTable extends Table
{

	/**
	 * Debug
	 */
	private static final String TAG = CardInfoTable.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Table name
	 */
	private static final String sTableName = "card_info_table";

	/**
	 * Table columns
	 */
	private static final String ROW_ID = "_id";
	/**
	 * Used as the match key by removeCard and setActiveCard, but the schema does not declare it
	 * UNIQUE, so one hash can sit in several rows and each of those calls then affects all of
	 * them.
	 */
	private static final String PAN_HASH = "pan_hash";
	private static final String MASKED_CREDIT_CARD_NR = "masked_credit_card_nr";
	private static final String CREDIT_CARD_TYPE = "credit_card_type";
	private static final String CREDIT_CARD_VALID_DATE = "credit_card_valid_date";
	private static final String PAN_HASH_CREATED_DATE = "pan_hash_created_date";
	/**
	 * Holds 1 for selected and 0 otherwise; readers treat any value above 0 as selected.
	 */
	private static final String CREDIT_CARD_SELECTED = "credit_card_selected";
	private static final String CREDIT_CARD_NAME = "credit_card_name";

	/**
	 * Statement used for creating this table 
	 */
	private static final String DATABASE_CREATE_CARD_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " ("

		+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ PAN_HASH + " TEXT,"
		+ MASKED_CREDIT_CARD_NR + " TEXT," 
		+ CREDIT_CARD_TYPE + " TEXT,"
		+ CREDIT_CARD_VALID_DATE + " TEXT,"
		+ PAN_HASH_CREATED_DATE + " TEXT,"
		+ CREDIT_CARD_SELECTED + " INTEGER, "
		+ CREDIT_CARD_NAME + " TEXT" + ");";
	
	@Override
	protected String getTableName() 
	{
		return sTableName;
	}
	
	@Override
	public String getCreationStatement() 
	{
		return DATABASE_CREATE_CARD_INFO_TABLE;
	}
	
	

	public void addCard(CreditCardInfo card, SQLiteDatabase db)
	{
		// A null card is ignored and nothing is inserted.
		if(card != null)
		{
			ContentValues values = new ContentValues();
			values.put(PAN_HASH, card.getPanHash());
			values.put(MASKED_CREDIT_CARD_NR, card.getCreditCardMaskedNumber());
			values.put(CREDIT_CARD_TYPE, card.getCreditCardType());
			values.put(CREDIT_CARD_VALID_DATE, card.getCreditCardValidDate());
			values.put(PAN_HASH_CREATED_DATE, card.getPanHashCreateDate());
			// SQLite has no boolean column type, so the active flag is stored as 1 or 0.
			values.put(CREDIT_CARD_SELECTED,card.isActive() ? 1 : 0);
			values.put(CREDIT_CARD_NAME, card.getName());
			
			db.insert(sTableName, null, values);
		}
	}
	
	public void removeCard(String panHash, SQLiteDatabase db)
	{
		db.delete(sTableName, PAN_HASH + "=?", new String[]{panHash});
	}
	
	public void removeAllCards(SQLiteDatabase db)
	{
		// The where clause "1" is true for every row, so this empties the table.
		db.delete(sTableName, "1", null);
	}
	
	public ArrayList<CreditCardInfo> getAllCards(SQLiteDatabase db)
	{
		// Row ids only grow under AUTOINCREMENT, so descending order returns the newest card
		// first.
		String query = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor cursor = db.rawQuery(query, null);
		
		ArrayList<CreditCardInfo> cardInfoList = new ArrayList<CreditCardInfo>();
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				do 
				{
					CreditCardInfo cardInfo = new CreditCardInfo();
					cardInfo.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
					cardInfo.setCreditCardMaskedNumber(cursor.getString(cursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));
					cardInfo.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
					cardInfo.setCreditCardValidDate(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
					cardInfo.setPanHashCreateDate(cursor.getString(cursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
					cardInfo.setActive(cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED)) > 0);
					cardInfo.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));
					cardInfoList.add(cardInfo);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return cardInfoList;
	}
	
	/**
	 * The card must not be null. If its PAN hash is null, or isActive() is false, the call ends
	 * with no card selected at all.
	 */
	public void setActiveCard(CreditCardInfo creditcard,SQLiteDatabase db)
	{
		// Set all cards to not selected, to prevent duplicated cards to be selected
		ContentValues values = new ContentValues();
		values.put(CREDIT_CARD_SELECTED, 0);
		// A null where clause updates every row, so any earlier selection is cleared before the
		// new one is written.
		db.update(sTableName, values, null, null);
		
		// Set the selected card as selected
		if(creditcard.getPanHash() != null)
		{
			ContentValues valuesSetActiveCard = new ContentValues();
			valuesSetActiveCard.put(CREDIT_CARD_SELECTED, creditcard.isActive() ? 1 : 0);
			// Every row with this PAN hash receives the card's active flag.
			db.update(sTableName, valuesSetActiveCard, PAN_HASH + "=?", new String[]{creditcard.getPanHash()});
		}
	}
	
	/**
	 * Rows are visited newest first and each selected row overwrites the previous match, so if
	 * several rows are flagged the oldest one wins. For example, with rows 5 and 3 both selected,
	 * row 5 is read first, then row 3 replaces it and is returned.
	 */
	public CreditCardInfo getActiveCard(SQLiteDatabase db)
	{
		// The selected card in the table, or null if no card is selected
		CreditCardInfo activeCard = null;
		String query = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor cursor = db.rawQuery(query, null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				do 
				{
					boolean result = cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED)) > 0; 
					if(result)
					{
						activeCard = new CreditCardInfo();
						activeCard.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
						activeCard.setCreditCardMaskedNumber(cursor.getString(cursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));
						activeCard.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
						activeCard.setCreditCardValidDate(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
						activeCard.setPanHashCreateDate(cursor.getString(cursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
						activeCard.setActive(result);
						activeCard.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));
					}
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return activeCard;
	}
	
	/**
	 * No schema change is applied for any oldVersion.
	 */
	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db)
	{
		
		
	}

}
