/*
 * Keeps a local CallingCard table in step with a JSON array of access-number entries from a server
 * response, and offers the read, write and delete queries for that table. loadAccessNumbers is the
 * entry point: LoadCards turns each JSON object into a CallingCard with its prefix and
 * ignore-number rules, AddOrUpdateCards merges those cards into the table by name, and
 * loadAccessNumbers then fixes which card is enabled. The wishlist field keeps the array saved by
 * the last EULA-page load and adds it to later loads, so it only has an effect once an
 * isFromEulaPage call has run. Child rows for prefixes, options and ignore numbers belong to other
 * repositories that share this instance's DatabaseHelper. add, update and delete write those child
 * rows inside the same transaction as the card row.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.telephony.PhoneNumberUtils;

import com.lorlelia.app.R;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.CallingCardNumberToIgnore;
import com.lorlelia.app.model.CallingCardOption;
import com.lorlelia.app.model.CallingCardPrefix;
import com.lorlelia.app.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallingCardRepository {
	/**
	 * Shared with every child repository created below, so card and child writes go through the
	 * same database handle and transaction.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * Name of the card that loadAccessNumbers tries to enable first when no stored card has
	 * IsEnabled=1.
	 */
	private static final String DEFAULT_ACCESSNUMBER_NAME = "US-Main";

	/**
	 * JSON keys read by LoadCards and written by createFakeItem; both must use the same keys for
	 * the built entry to parse.
	 */
	private static final String TAG_CALLINGCARDPREFIX_STARTSWITH                   = "StartWith";
	private static final String TAG_CALLINGCARDPREFIX_REPLACEWITH                  = "ReplaceWith";

	private static final String TAG_ACCESSNUMBER_PREFIXES                          = "Prefixes";
	private static final String TAG_ACCESSNUMBER_NAME                              = "Name";
	private static final String TAG_ACCESSNUMBER_PHONENUMBER                       = "PhoneNumber";
	private static final String TAG_ACCESSNUMBER_SUFFIX                            = "Suffix";
	private static final String TAG_ACCESSNUMBER_ENABLE                            = "IsEnable";
	private static final String TAG_ACCESSNUMBER_WAIT                              = "Pause";

	/**
	 * The ignore list is the only per-card key read with optJSONArray, so an entry may leave it
	 * out.
	 */
	private static final String TAG_ACCESSNUMBER_IGNORE_LIST            = "IgnoreList";
	private static final String TAG_CALLING_CARD_IGNORE_RECORD              = "IgnoreString";
	private Context context;
	static String response;

	/**
	 * Name given to the entry that createFakeItem builds.
	 */
	public static final String OTHER_ACCESS_NUMBERS = "012_Other access numbers";
	/**
	 * Array saved by the last EULA-page load, which includes the built entry when one was added.
	 * It is reset to null at the start of each EULA-page load and appended to later non-EULA
	 * loads.
	 */
	private JSONArray wishlist;


	/**
	 * Each repository instance opens its own DatabaseHelper; the child repositories it creates
	 * reuse that helper.
	 */
	@SuppressWarnings("deprecation")
	public CallingCardRepository(Context context)
	{
		this.context = context;
		databaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Returns true when a card with the given name (case-insensitive) appears anywhere in the
	 * response array, or, with a null card, when the array has at least one entry. Unparsable JSON
	 * is logged and gives false. For example, a card named "B" against [{"Name":"a"},{"Name":"b"}]
	 * returns true on the second entry.
	 */
	public boolean isExistEnableCard(String responseText, CallingCard callingCard)
    {
        boolean result = false;
        try
        {
            JSONArray jsonArray = new JSONArray(responseText);
            int size = jsonArray.length();
            if(callingCard != null)
            {
                String ccName = callingCard.getName();

                for(int i = size-1; i >= 0; i--)
                {
                    JSONObject jsonCard = jsonArray.getJSONObject(i);
                    if(ccName.equalsIgnoreCase(jsonCard.getString(TAG_ACCESSNUMBER_NAME)))
                        return true;
                }
            }
            else if(size>0)
                result = true;
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Parses the response into cards, writes them to the table, and returns the parsed array with
	 * any added entries, or null when the response array is empty. JSON errors become an Exception
	 * that carries the localized error text.
	 */
	private JSONArray LoadCards(String responseText, boolean isFromEulaPage, boolean isExistEnableCard) throws Exception
	{
		try
		{
			ArrayList<CallingCard> listCallingCards =  new ArrayList<CallingCard>();
			JSONArray jsonArray = new JSONArray(responseText);

            // Length of the server array alone, taken before anything is appended; indexes below
            // it are server entries and indexes at or above it are appended ones.
            int wishlistSize = jsonArray.length();
            if(!isFromEulaPage && wishlist != null)
            {
                // Starting at length minus 2 leaves out the last saved element. For example, a
                // wishlist of 4 entries appends its entries 2, 1 and 0, in that order.
                for(int i = wishlist.length() - 2; i >= 0; i--)//Ignore saved 012 item in wishlist
                    jsonArray.put(wishlist.getJSONObject(i));
            }

            // The built entry is only added on EULA-page loads where the server sent at least one
            // entry.
            if(isFromEulaPage && wishlistSize > 0)
            {
                JSONObject fakeItem = createFakeItem();
                if(fakeItem != null)
                    jsonArray.put(fakeItem);
            }

            boolean enableThisValue = false;
            boolean foundEnabledCard = false;
            // Walks from the last element to the first, so appended entries are handled before
            // server entries.
            for(int i = jsonArray.length() - 1; i >= 0; i--)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString(TAG_ACCESSNUMBER_NAME);
                // A server entry is skipped when the wishlist holds an entry with the same name,
                // so the appended copy of that card is the one stored. On EULA-page loads the
                // wishlist is null, so nothing is skipped.
                if((i<wishlistSize) && existInWishlist(name))
                    continue;
                // getString, getBoolean, getInt and getJSONArray throw when a key is missing. Each
                // entry must therefore carry PhoneNumber, Suffix, IsEnable, Pause and Prefixes,
                // and one bad entry fails the whole load.
                String accessNumber = jsonObject.getString(TAG_ACCESSNUMBER_PHONENUMBER);
                String suffix = jsonObject.getString(TAG_ACCESSNUMBER_SUFFIX);
                boolean enabled = jsonObject.getBoolean(TAG_ACCESSNUMBER_ENABLE);
                boolean voicemail = false;
                int numbersToPause = jsonObject.getInt(TAG_ACCESSNUMBER_WAIT);

                CallingCard newCallingCard = new CallingCard();
                newCallingCard.setName(name);
                newCallingCard.setAccessNumber(accessNumber);
                newCallingCard.setSuffix(suffix);
                // Only the first enabled card keeps its flag unless a card is already selected
                if(!isExistEnableCard && !foundEnabledCard)
                {
                    enableThisValue = enabled;
                    foundEnabledCard = enabled;
                }
                else
                {
                    if(foundEnabledCard)
                        enabled = false;
                }
                newCallingCard.setIsEnabled(enabled);

                newCallingCard.setEnableVoicemail(voicemail);
                newCallingCard.setNumberofPausesAfterAccessNumber(numbersToPause);
                JSONArray jsonArrayPrefix = jsonObject.getJSONArray(TAG_ACCESSNUMBER_PREFIXES);
                ArrayList<CallingCardPrefix> prefixes = new ArrayList<CallingCardPrefix>();
                // Each prefix rule is kept in array order as a start string and its replacement.
                for(int j = 0; j < jsonArrayPrefix.length(); j++)
                {
                    JSONObject jsonPrefix = jsonArrayPrefix.getJSONObject(j);
                    String startingWith = jsonPrefix.getString(TAG_CALLINGCARDPREFIX_STARTSWITH);
                    String replaceWith = jsonPrefix.getString(TAG_CALLINGCARDPREFIX_REPLACEWITH);
                    CallingCardPrefix newCallingCardPrefix = new CallingCardPrefix();
                    newCallingCardPrefix.setStartingWith(startingWith);
                    newCallingCardPrefix.setReplaceWith(replaceWith);
                    prefixes.add(newCallingCardPrefix);
                }
                newCallingCard.setPrefixes(prefixes);

                JSONArray jsonArrayIgnoreNumbers = jsonObject.optJSONArray(TAG_ACCESSNUMBER_IGNORE_LIST);
                ArrayList<CallingCardNumberToIgnore> ignorePhoneNumbers = new ArrayList<CallingCardNumberToIgnore>();
                if(jsonArrayIgnoreNumbers != null)
                {
                    for(int j = 0; j < jsonArrayIgnoreNumbers.length(); j++)
                    {
                        JSONObject jsonIgnoreNumbers = jsonArrayIgnoreNumbers.getJSONObject(j);
                        if(jsonIgnoreNumbers == null)
                            continue;
                        String ignorePhoneNumber = jsonIgnoreNumbers.getString(TAG_CALLING_CARD_IGNORE_RECORD);
                        if(ignorePhoneNumber != null)
                        {
                            CallingCardNumberToIgnore newCallingCardIgnoreNumber = new CallingCardNumberToIgnore();
                            newCallingCardIgnoreNumber.setNumberToIgnore(ignorePhoneNumber);
                            ignorePhoneNumbers.add(newCallingCardIgnoreNumber);
                        }
                    }
                    // The card's ignore list is only replaced when at least one entry was read.
                    if(ignorePhoneNumbers.size() > 0)
                        newCallingCard.setNumbersToIgnore(ignorePhoneNumbers);
                }

    			listCallingCards.add(newCallingCard);
            }

            // An empty server array leaves the table untouched and returns null. That null stops
            // loadAccessNumbers from saving a wishlist and from using index 0 as a fallback.
            if(wishlistSize>0)
    			AddOrUpdateCards(listCallingCards, enableThisValue);
    		else return null;
            
            return jsonArray;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// Only JSONException is turned into this message; other exceptions pass through
			// unchanged to loadAccessNumbers.
			throw new Exception(context.getString(R.string.something_went_wrong_with_our_services));
		}
	}

    /**
     * Case-insensitive name lookup over the saved wishlist. An entry that can't be read is logged
     * and skipped rather than ending the search.
     */
    private boolean existInWishlist(String name)
    {
        if(wishlist == null)
            return false;
        for(int i=0; i<wishlist.length(); i++)
        {
            try
            {
                if(wishlist.getJSONObject(i).getString(TAG_ACCESSNUMBER_NAME).equalsIgnoreCase(name))
                    return true;
            }
            catch(JSONException e){e.printStackTrace();}
        }
        return false;
    }

	/**
	 * Merges incoming cards into the table by name. Matching cards are updated, new names are
	 * inserted, and stored cards whose names are not in the incoming list are deleted. When the
	 * table is empty, every incoming card is inserted.
	 */
	private void AddOrUpdateCards(ArrayList<CallingCard> listCallingCards, boolean enableByDefault)
	{
		ArrayList<CallingCard> callingCards = getAll();

		if (callingCards.size() != 0)
		{

			for (int i = 0; i < listCallingCards.size(); i++)
			{
				CallingCard nextCallingCard = listCallingCards.get(i);
				CallingCard existTemp = null;
				for (int j = 0; j < callingCards.size(); j ++)
				{
					CallingCard present = callingCards.get(j);
					// This lookup compares names case-sensitively.
					if (nextCallingCard.getName().equals(present.getName()))
					{
						existTemp = callingCards.get(j);
						break;
					}
				}
				if (existTemp != null) 
				{
				    // The stored enabled flag is only replaced when LoadCards found an enabled
				    // card without a selected one. Otherwise stored flags stay as they were.
				    if(enableByDefault)
                        existTemp.setIsEnabled(nextCallingCard.getIsEnabled());
					alignCards(existTemp, nextCallingCard);
				} 
				else 
					add(nextCallingCard);
			}

			// Re-reading after the inserts gives the new rows their ids, so the delete pass sees
			// the whole table.
			ArrayList<CallingCard> refreshedCallingCards = getAll();

			for(int j=0;j<refreshedCallingCards.size();j++)
			{
				CallingCard present=refreshedCallingCards.get(j);
				CallingCard existTemp=null;

				for(int i=0;i<listCallingCards.size();i++)
				{
					CallingCard nextCallingCard=listCallingCards.get(i);
					// This comparison ignores case. A stored card is deleted, together with its
					// child rows, only when no incoming name matches it.
					if (present.getName().equalsIgnoreCase(nextCallingCard.getName()) )
					{
						existTemp=nextCallingCard;
						break;
					}
				}

				if(existTemp==null)
					delete(present.getId());


			}
			
		}
		else{
			for(int i=0;i<listCallingCards.size();i++)
				add(listCallingCards.get(i));

		}
	}

	/**
	 * Only the access number comes from the incoming card. update then rewrites the stored card,
	 * including its child rows, from the stored card's own lists, so incoming prefixes, suffix and
	 * ignore numbers are not applied to existing cards.
	 */
	public void alignCards(CallingCard existTempCallingCard,
			CallingCard nextCallingCard) {
		existTempCallingCard.setAccessNumber(nextCallingCard.getAccessNumber());
		update(existTempCallingCard);
	}


	/**
	 * Returns the localized success text, or the error text when any step throws. Table changes
	 * made before a failure are not undone here.
	 */
	public String loadAccessNumbers(String responseText, boolean isFromEulaPage, CallingCard selectedCard) 
	{
        boolean isExistEnableCard = selectedCard != null;
		String message = "";
		if(isFromEulaPage)
			wishlist = null;
		try 
		{
			JSONArray jsonArray = LoadCards(responseText, isFromEulaPage, isExistEnableCard);
			// Only a non-null EULA-page result is saved, so an empty response leaves the wishlist
			// null.
			if(isFromEulaPage && jsonArray != null)
				wishlist = jsonArray;

            if(isExistEnableCard)
            {
                // Sets IsEnabled on every other row to the inverse of the selected card's flag;
                // the selected row itself is left as stored. For example, if the selected card is
                // enabled, all others become disabled.
                updateEnabledFlagExcept(selectedCard, !selectedCard.getIsEnabled());
            }

            // Short-circuit order matters. The default name is only tried when no row is enabled,
            // and the first server entry's name (index 0) is only tried when no row has the
            // default name.
            if((getEnabledCard() == null) && !updateEnabledFlagByName(DEFAULT_ACCESSNUMBER_NAME, true) &&
                    jsonArray!=null && jsonArray.length() > 0)
                updateEnabledFlagByName(jsonArray.getJSONObject(0).getString(TAG_ACCESSNUMBER_NAME), true);
			message = context.getString(R.string.update_access_numbers_completed);
		} 
		catch (Exception e) 
		{
			message = context.getString(R.string.something_went_wrong_with_our_services);
		}
		return message;
		
	}

	/**
	 * Strips separators from the access number before storing it. The card row and all its child
	 * rows are inserted in one transaction, and the new id is copied onto each child first. Each
	 * child list must be non-null, because the for-each loops read them.
	 */
	public long add(CallingCard callingCard)
	{
		ContentValues values = new ContentValues();
		values.put("CallingCardName", callingCard.getName());
		values.put("AccessNumber", PhoneNumberUtils.stripSeparators(callingCard.getAccessNumber()));
		values.put("NumberofPausesAfterAccessNumber", callingCard.getNumberofPausesAfterAccessNumber());
		values.put("Suffix", callingCard.getSuffix());
		values.put("IsEnabled", callingCard.getIsEnabled());
		values.put("EnableVoicemail", callingCard.getIsEnableVoicemail());
		
		try
		{
			// There is no catch here, so any failure skips setTransactionSuccessful.
			// endTransaction then rolls everything back and the exception reaches the caller.
			databaseHelper.getDatabase().beginTransaction();
			callingCard.setId(databaseHelper.getDatabase().insert("CallingCard", null, values));
			CallingCardPrefixRepository callingCardPrefixRepository = new CallingCardPrefixRepository(context, this.databaseHelper);
			for (CallingCardPrefix callingCardPrefix : callingCard.getPrefixes()) 
			{
				callingCardPrefix.setCallingCardId(callingCard.getId());
				callingCardPrefixRepository.add(callingCardPrefix);
			}
			
			CallingCardOptionRepository callingCardOptionRepository = new CallingCardOptionRepository(context, this.databaseHelper);
			for (CallingCardOption callingCardOption : callingCard.getOptions()) {
				callingCardOption.setCallingCardId(callingCard.getId());
				callingCardOptionRepository.add(callingCardOption);
			}
			CallingCardNumberToIgnoreRepository callingCardNumberToIgnoreRepository = new CallingCardNumberToIgnoreRepository(context, this.databaseHelper);
			for (CallingCardNumberToIgnore callingCardIgnoreNumber : callingCard.getNumbersToIgnore())
			{
				callingCardIgnoreNumber.setCallingCardId(callingCard.getId());
				callingCardNumberToIgnoreRepository.add(callingCardIgnoreNumber);
			}

			
			databaseHelper.getDatabase().setTransactionSuccessful();	
		}
		finally
		{
			databaseHelper.getDatabase().endTransaction();
			
		}
		
		return callingCard.getId();
	}
	
	/**
	 * Overwrites the card row by id, then deletes and re-adds each kind of child row from the
	 * card's lists. Afterwards the stored children match the in-memory lists exactly.
	 */
	public boolean update(CallingCard callingCard)
	{
		ContentValues values = new ContentValues();
		values.put("CallingCardName", callingCard.getName());
		values.put("AccessNumber", PhoneNumberUtils.stripSeparators(callingCard.getAccessNumber()));
		values.put("NumberofPausesAfterAccessNumber", callingCard.getNumberofPausesAfterAccessNumber());
		values.put("Suffix", callingCard.getSuffix());
		values.put("IsEnabled", callingCard.getIsEnabled());
		values.put("EnableVoicemail", callingCard.getIsEnableVoicemail());
		// The id is a long, so the concatenated clause holds only digits and a possible minus
		// sign.
		String whereClause = "_id=" + callingCard.getId();
		
		try
		{
			databaseHelper.getDatabase().beginTransaction();
			databaseHelper.getDatabase().update("CallingCard", values, whereClause, null);
			
			CallingCardPrefixRepository callingCardPrefixRepository = new CallingCardPrefixRepository(context, this.databaseHelper);
			callingCardPrefixRepository.deletePrefixesForCallingCard(callingCard.getId());
			
			for (CallingCardPrefix callingCardPrefix : callingCard.getPrefixes()) 
			{
				callingCardPrefix.setCallingCardId(callingCard.getId());
				callingCardPrefixRepository.add(callingCardPrefix);
			}
			
			CallingCardOptionRepository callingCardOptionRepository = new CallingCardOptionRepository(context, this.databaseHelper);
			callingCardOptionRepository.deleteOptionsForCallingCard(callingCard.getId());
			
			for (CallingCardOption callingCardOption : callingCard.getOptions()) {
				callingCardOption.setCallingCardId(callingCard.getId());
				callingCardOptionRepository.add(callingCardOption);
			}

			CallingCardNumberToIgnoreRepository callingCardNumberToIgnoreRepository = new CallingCardNumberToIgnoreRepository(context, this.databaseHelper);
			callingCardNumberToIgnoreRepository.deleteNumbersToIgnoreForCallingCard(callingCard.getId());
			
			for (CallingCardNumberToIgnore callingCardIgnoreNumber : callingCard.getNumbersToIgnore())
			{
				callingCardIgnoreNumber.setCallingCardId(callingCard.getId());
				callingCardNumberToIgnoreRepository.add(callingCardIgnoreNumber);
			}

			
			databaseHelper.getDatabase().setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.error(e.getMessage());
			return false;			
		}
		finally
		{
			databaseHelper.getDatabase().endTransaction();
			
		}
		
		return true;
	}
	
	/**
	 * Writes only the IsEnabled column for one id; returns true when at least one row changed.
	 */
	public boolean updateEnabledFlag(CallingCard callingCard)
	{
		ContentValues values = new ContentValues();
		values.put("IsEnabled", callingCard.getIsEnabled());
		String whereClause = "_id=" + callingCard.getId();
		return databaseHelper.getDatabase().update("CallingCard", values, whereClause, null) > 0;
	}
	
	/**
	 * Writes the flag to every row except the given id; returns false when the table holds no
	 * other rows.
	 */
	public boolean updateEnabledFlagExcept(CallingCard callingCard, boolean isEnabled)
	{
		ContentValues values = new ContentValues();
		values.put("IsEnabled", isEnabled);
		String whereClause = "_id!=" + callingCard.getId();
		return databaseHelper.getDatabase().update("CallingCard", values, whereClause, null) > 0;
	}
	
	/**
	 * A null where clause applies the flag to every row in the table.
	 */
	public boolean updateEnabledFlag(boolean enabled)
	{
		ContentValues values = new ContentValues();
		values.put("IsEnabled", enabled);
		return databaseHelper.getDatabase().update("CallingCard", values, null, null) > 0;
	}
	
	/**
	 * The name is passed as a bound argument. The result is false when no row has that name, and
	 * loadAccessNumbers uses that to move on to its next fallback.
	 */
	public boolean updateEnabledFlagByName(String ccName, boolean enabled)
    {
        ContentValues values = new ContentValues();
        values.put("IsEnabled", enabled);
        String whereClause = "CallingCardName=?";
        return databaseHelper.getDatabase().update("CallingCard", values, whereClause, new String[]{String.valueOf(ccName)}) > 0;
    }
	
	/**
	 * Writes only the restore flag column for one id.
	 */
	public boolean updateVonageRestoredFlag(CallingCard callingCard)
	{
		ContentValues values = new ContentValues();
		values.put("RestoreVonage", callingCard.getIsVonageRestored());
		String whereClause = "_id=" + callingCard.getId();
		return databaseHelper.getDatabase().update("CallingCard", values, whereClause, null) > 0;
	}
	
	/**
	 * Child rows and the default-card reference are removed before the card row, all in one
	 * transaction. The method returns true whenever it finishes; a failure rolls back and throws
	 * instead.
	 */
	public boolean delete(long callingCardId)
	{
		String whereClause = "_id=" + callingCardId;
		
		try
		{
			databaseHelper.getDatabase().beginTransaction();
			
			CallingCardPrefixRepository callingCardPrefixRepository = new CallingCardPrefixRepository(context, this.databaseHelper);
			callingCardPrefixRepository.deletePrefixesForCallingCard(callingCardId);
			CallingCardOptionRepository callingCardOptionRepository = new CallingCardOptionRepository(context, this.databaseHelper);
			callingCardOptionRepository.deleteOptionsForCallingCard(callingCardId);
			CallingCardNumberToIgnoreRepository callingCardNumberToIgnoreRepository = new CallingCardNumberToIgnoreRepository(context, this.databaseHelper);
			callingCardNumberToIgnoreRepository.deleteNumbersToIgnoreForCallingCard(callingCardId);
			DefaultCallingCardRepository defaultCallingCardRepository = new DefaultCallingCardRepository(context, this.databaseHelper);
			defaultCallingCardRepository.deleteCallingCardId(callingCardId);
			databaseHelper.getDatabase().delete("CallingCard", whereClause, null);	
			
			//Database Set Transaction as successful if no error occurs
			databaseHelper.getDatabase().setTransactionSuccessful();
		}
		finally
		{
			databaseHelper.getDatabase().endTransaction();
		}
		return true;
	}

	//without prefixes
	public Cursor getAllCallingCardsWithoutPrefixesCursor()
	{
		Cursor cursor = null;
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, null, null, null, null, "CallingCardName DESC", null);
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		catch(Exception exception)
		{
			Log.error("SQLException:" + exception.getMessage());
		}
		
		return cursor;
	}
//	calling cards without prefixes related to respective ids
	public Cursor getCallingCardsWithoutPrefixesCursor(long[] ids)
	{
       if (ids.length==0)
           return null;
            
		String whereString="_id IN (";
       for(int i=0;i<ids.length;i++)
       {
           if(i==ids.length-1)
               whereString+=ids[i];
           else
        	   whereString+=ids[i]+", ";
       }
       whereString+=")";
		Cursor cursor = null;
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, whereString, null, null, null, "CallingCardName ASC", null);
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		
		return cursor;
	}

	/**
	 * Reads card rows whose restore flag column is 0, ordered by name, without loading prefixes,
	 * options or ignore numbers. The cursor is always closed before the method returns.
	 */
	public ArrayList<CallingCard> getCallingCardsWithVonageNotRestored() {
		
		Cursor cursor = null;
		ArrayList<CallingCard> callingCards = new ArrayList<CallingCard>();
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, "RestoreVonage=0" , null, null, null, "CallingCardName ASC", null);			
			int count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < count; i++)
			{
				CallingCard callingCard = new CallingCard();
				callingCard.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				callingCard.setName(cursor.getString(cursor.getColumnIndex("CallingCardName")));
				callingCard.setAccessNumber(cursor.getString(cursor.getColumnIndex("AccessNumber")));
				callingCard.setNumberofPausesAfterAccessNumber(cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber")));
				callingCard.setSuffix(cursor.getString(cursor.getColumnIndex("Suffix")));
				// The stored 0/1 column values are passed to the int setters for the enabled and
				// voicemail flags.
				callingCard.setIsEnabled(cursor.getInt(cursor.getColumnIndex("IsEnabled")));
				callingCard.setEnableVoicemail(cursor.getInt(cursor.getColumnIndex("EnableVoicemail")));
			
				callingCards.add(callingCard);
				cursor.moveToNext();
			}
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		
		return callingCards;
	}
	

	/**
	 * Loads every card ordered by name. For each row it runs three more queries to attach
	 * prefixes, options and ignore numbers. An empty table gives an empty list. After an
	 * SQLException, the cards read so far are returned.
	 */
	public ArrayList<CallingCard> getAll() 
	{
		Cursor cursor = null;
		ArrayList<CallingCard> callingCards = new ArrayList<CallingCard>();
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, null, null, null, null, "CallingCardName ASC", null);			
			int count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < count; i++)
			{
				CallingCard callingCard = new CallingCard();
				callingCard.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				callingCard.setName(cursor.getString(cursor.getColumnIndex("CallingCardName")));
				callingCard.setAccessNumber(cursor.getString(cursor.getColumnIndex("AccessNumber")));
				callingCard.setNumberofPausesAfterAccessNumber(cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber")));
				callingCard.setSuffix(cursor.getString(cursor.getColumnIndex("Suffix")));
				callingCard.setIsEnabled(cursor.getInt(cursor.getColumnIndex("IsEnabled")));
				callingCard.setEnableVoicemail(cursor.getInt(cursor.getColumnIndex("EnableVoicemail")));
				
				callingCard.setPrefixes(new CallingCardPrefixRepository(context, this.databaseHelper).getAllPrefixForCallingCard(callingCard.getId()));
				callingCard.setOptions(new CallingCardOptionRepository(context, this.databaseHelper).getAllOptionsForCallingCard(callingCard.getId()));
				callingCard.setNumbersToIgnore(new CallingCardNumberToIgnoreRepository(context, this.databaseHelper).getAllNumbersToIgnoreForCallingCard(callingCard.getId()));
				callingCards.add(callingCard);
				
				cursor.moveToNext();
			}
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		
		return callingCards;
	}
	
	
	/**
	 * Returns the enabled card whose name sorts first, with its child rows, or null when none is
	 * enabled. loadAccessNumbers depends on that null to start its fallback.
	 */
	public CallingCard getEnabledCard() {
		
		Cursor cursor = null;
		CallingCard callingCard = null;
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, "IsEnabled=1" , null, null, null, "CallingCardName ASC", "1");			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				callingCard = new CallingCard();
				callingCard.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				callingCard.setName(cursor.getString(cursor.getColumnIndex("CallingCardName")));
				callingCard.setAccessNumber(cursor.getString(cursor.getColumnIndex("AccessNumber")));
				callingCard.setNumberofPausesAfterAccessNumber(cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber")));
				callingCard.setSuffix(cursor.getString(cursor.getColumnIndex("Suffix")));
				callingCard.setIsEnabled(cursor.getInt(cursor.getColumnIndex("IsEnabled")));
				callingCard.setEnableVoicemail(cursor.getInt(cursor.getColumnIndex("EnableVoicemail")));
				
				callingCard.setPrefixes(new CallingCardPrefixRepository(context, this.databaseHelper).getAllPrefixForCallingCard(callingCard.getId()));
				callingCard.setOptions(new CallingCardOptionRepository(context, this.databaseHelper).getAllOptionsForCallingCard(callingCard.getId()));
				callingCard.setNumbersToIgnore(new CallingCardNumberToIgnoreRepository(context, this.databaseHelper).getAllNumbersToIgnoreForCallingCard(callingCard.getId()));
			}
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		
		return callingCard;
	}

	/**
	 * Returns the card with that id and its child rows, or null when no row matches or any error
	 * occurs.
	 */
	public CallingCard get(long callingCardId)
	{
		Cursor cursor = null;
		CallingCard callingCard = null;
		
		try
		{
			cursor = databaseHelper.getDatabase().query(true, "CallingCard", new String[]{
					"_id", 
					"CallingCardName", 
					"AccessNumber",
					"VonagePassword",
					"NumberofPausesAfterAccessNumber",
					"Suffix",
					"IsEnabled",
					"EnableVoicemail"
					}, "_id=" + callingCardId, null, null, null, null, null);			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				callingCard = new CallingCard();
				callingCard.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				callingCard.setName(cursor.getString(cursor.getColumnIndex("CallingCardName")));
				callingCard.setAccessNumber(cursor.getString(cursor.getColumnIndex("AccessNumber")));
				callingCard.setNumberofPausesAfterAccessNumber(cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber")));
				callingCard.setSuffix(cursor.getString(cursor.getColumnIndex("Suffix")));
				callingCard.setIsEnabled(cursor.getInt(cursor.getColumnIndex("IsEnabled")));
				callingCard.setEnableVoicemail(cursor.getInt(cursor.getColumnIndex("EnableVoicemail")));
				
				callingCard.setPrefixes(new CallingCardPrefixRepository(context, this.databaseHelper).getAllPrefixForCallingCard(callingCard.getId()));
				callingCard.setOptions(new CallingCardOptionRepository(context, this.databaseHelper).getAllOptionsForCallingCard(callingCard.getId()));
				callingCard.setNumbersToIgnore(new CallingCardNumberToIgnoreRepository(context, this.databaseHelper).getAllNumbersToIgnoreForCallingCard(callingCard.getId()));
			}
		}
		catch(SQLException exception)
		{
			Log.error(exception.getMessage());
		}
		catch (Exception exception)
		{
			Log.error(exception.getMessage());
		}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		
		return callingCard;
	}
	
	/**
	 * Passes cleanup on to this instance's DatabaseHelper, which the child repositories created
	 * here also share.
	 */
	public void cleanup()
	{
		databaseHelper.cleanup();
	}

    /**
     * Builds an entry in the same shape LoadCards reads: disabled, one prefix rule with an empty
     * replacement, one ignore entry and a pause count of 1. It returns null if building fails, and
     * LoadCards then skips adding it.
     */
    private JSONObject createFakeItem()
    {
        JSONObject newItem = null;
        try
        {
            newItem = new JSONObject();
            newItem.put(TAG_ACCESSNUMBER_NAME, OTHER_ACCESS_NUMBERS);
            newItem.put(TAG_ACCESSNUMBER_PHONENUMBER, "15555550100");
            JSONArray preArray = new JSONArray();
            JSONObject preFix = new JSONObject();
            preFix.put(TAG_CALLINGCARDPREFIX_STARTSWITH, "011");
            preFix.put(TAG_CALLINGCARDPREFIX_REPLACEWITH, "");
            preArray.put(preFix);
            newItem.put(TAG_ACCESSNUMBER_PREFIXES, preArray);
            newItem.put(TAG_ACCESSNUMBER_SUFFIX, "#");

            newItem.put(TAG_ACCESSNUMBER_ENABLE, false);
            JSONObject ignoreList = new JSONObject();
            ignoreList.put(TAG_CALLING_CARD_IGNORE_RECORD, "+1");
            newItem.put(TAG_ACCESSNUMBER_IGNORE_LIST, new JSONArray().put(ignoreList));

            newItem.put(TAG_ACCESSNUMBER_WAIT, 1);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return newItem;
    }

}
