package com.lorlelia.app.interfaces.services;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.CallingCardNumberToIgnore;
import com.lorlelia.app.model.CallingCardPrefix;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;

import java.util.ArrayList;

/**
 * Initiates the call for the dialed number, using a calling card where one applies.
 */
public class ProcessCallService extends BindingService {

    protected static final String ACTION_STOP = "com.lorlelia.app.interfaces.services.ProcessCallService.ACTION_STOP";

    private CallingCardRepository callingcardrepo;
    private DefaultCallingCardRepository defaultcallingcardrepo;
    private boolean dialedFromInsideApp;
    private String numberDialedByUser;

    public ProcessCallService() {
        super(ACTION_STOP);
    }

    /**
     * Decides how to place the dialed number: directly, through the default or enabled card,
     * through the only eligible card, or by asking the user to pick one.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (HelperMethods.isAndroidOreoAndAbove() && HelperMethods.isAppIsInBackground(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForeground(NOTIFICATION_ID, createNotificationByChannel());
        }

        // A null intent means a sticky restart by the system; no number to process.
        if (intent == null) {
            return START_STICKY;
        }

        Bundle extras = intent.getExtras();
        super.onStartCommand(intent, flags, startId);
        callingcardrepo = new CallingCardRepository(getApplicationContext());
        defaultcallingcardrepo = new DefaultCallingCardRepository(getApplicationContext());

        ArrayList<CallingCard> eligibleCards;
        CallingCard defaultcard = null;

        if (extras != null) {
            // The number and origin persist in fields, so an intent without extras reuses the
            // previous call's values.
            numberDialedByUser = extras.getString("DialedNumber");
            dialedFromInsideApp = extras.getBoolean("CalledFromInsideApplication", false);
        }

        if (numberDialedByUser != null) {

            if (dialedFromInsideApp)
                Preferences.addRawInputNumberDialedByUser(getApplicationContext(), numberDialedByUser);

            Log.debug("Going to find the default calling card, if available");

            // A card id of -1 means direct dial; -99 skips the default card and goes to the
            // eligibility search.
            if (defaultcallingcardrepo.getCallingCardId(numberDialedByUser) == DefaultCallingCardRepository.DIRECT_CARD_ID) {
                Log.debug("Using Default Calling card ~Direct Dial~ to make the call to " + numberDialedByUser);

                CallHelper.initiateCall(getApplicationContext(), numberDialedByUser, null, numberDialedByUser);
            } else {
                if (defaultcallingcardrepo.getCallingCardId(numberDialedByUser) != DefaultCallingCardRepository.INVALID_CARD_ID && !AccountHelper.getCallerID(getApplicationContext()).isEmpty())
                    defaultcard = callingcardrepo.get(defaultcallingcardrepo.getCallingCardId(numberDialedByUser));

                if (defaultcard != null) {
                    Log.debug("Using Default Calling card " + defaultcard.getName() + " to make the call to " + numberDialedByUser);

                    CallHelper.ProcessCallWithCallingCard(getApplicationContext(), defaultcard, numberDialedByUser);
                } else {
                    Log.debug("Got null for defaultCard, so going to find an appropriate calling card.");

                    eligibleCards = getEligibleCards(numberDialedByUser);

                    Log.debug("The total number of eligible cards is " + eligibleCards.size());

                    if (eligibleCards.size() == 0) {
                        // With no eligible cards, a call from inside the app still goes through
                        // the enabled card when a caller id exists; that card may be null.
                        if (dialedFromInsideApp && !AccountHelper.getCallerID(getApplicationContext()).isEmpty()) {
                            Log.debug("Call came from with-in the app hence we calling from our app");
                            defaultcard = getCurrentActiveCard();
                            CallHelper.ProcessCallWithCallingCard(getApplicationContext(), defaultcard, numberDialedByUser);
                        } else {
                            Log.debug("No matching calling cards hence initiating the call directly.");

                            CallHelper.initiateCall(getApplicationContext(), numberDialedByUser, null, numberDialedByUser);
                        }
                    } else if (eligibleCards.size() == 1) {
                        // With the direct-dial option on and the call from outside the app, the
                        // user is asked even for a single card, so direct dial stays available.
                        if (Preferences.getDisplayDirectdial(this, false) && !dialedFromInsideApp) {
                            CallHelper.askUserToPickACardAndUseThatCard(getApplicationContext(), eligibleCards,
                                    numberDialedByUser, dialedFromInsideApp);
                        } else if (AccountHelper.getCallerID(getApplicationContext()).isEmpty()) {
                            CallHelper.initiateCall(getApplicationContext(), numberDialedByUser, null, numberDialedByUser);
                        } else {
                            Log.debug("One matching calling cards hence use that card to make the call.");

                            CallHelper.ProcessCallWithCallingCard(getApplicationContext(), eligibleCards.get(0), numberDialedByUser);
                        }
                    } else {
                        if (dialedFromInsideApp) {
                            long[] cardIds = new long[eligibleCards.size()];
                            for (int i = 0; i < eligibleCards.size(); i++)
                                cardIds[i] = eligibleCards.get(i).getId();

                            // Among several eligible cards, the user is asked only if more than
                            // one has no prefixes; otherwise the first eligible card's id is used.
                            Cursor cardsWithoutPrefixesCursor = callingcardrepo.getCallingCardsWithoutPrefixesCursor(cardIds);
                            int count = cardsWithoutPrefixesCursor.getCount();

                            if (count > 1) {
                                CallHelper.askUserToPickACardAndUseThatCard(getApplicationContext(), eligibleCards, numberDialedByUser, dialedFromInsideApp);
                            } else if (AccountHelper.getCallerID(getApplicationContext()).isEmpty()) {
                                CallHelper.initiateCall(getApplicationContext(), numberDialedByUser, null, numberDialedByUser);
                            } else {
                                Log.debug("Only one matching calling cards hence use that card to make the call.");

                                CallingCard onlyCard = callingcardrepo.get(cardIds[0]);
                                CallHelper.ProcessCallWithCallingCard(getApplicationContext(), onlyCard, numberDialedByUser);
                            }
                        } else {
                            CallHelper.askUserToPickACardAndUseThatCard(getApplicationContext(), eligibleCards, numberDialedByUser, dialedFromInsideApp);
                        }
                    }
                }
            }
        } else {
            Log.error("Could not retrieve the number dialed by the user in process call service.");
        }

        // Repositories are released after every command, on every path.
        callingcardrepo.cleanup();
        defaultcallingcardrepo.cleanup();

        // On Oreo the service stays alive after the command; elsewhere it stops itself.
        if (!HelperMethods.isAndroidOreo())
            stopSelf();

        return START_STICKY;
    }

    private CallingCard getCurrentActiveCard() {
        return callingcardrepo.getEnabledCard();
    }

    /**
     * A card qualifies if enabled, not ignoring the number, and either matches one of its prefixes
     * or, having none, the number does not start with # or *.
     */
    private ArrayList<CallingCard> getEligibleCards(String number) {
        ArrayList<CallingCard> eligibleCards = new ArrayList<>();
        ArrayList<CallingCard> availableCards = callingcardrepo.getAll();

        if (availableCards != null) {
            for (CallingCard card : availableCards) {
                if (card.getIsEnabled()) {
                    if (card.getPrefixes() != null && card.getPrefixes().size() > 0) {
                        // A card is added once per matching prefix, so a card with two matching
                        // prefixes appears twice and raises the count used above.
                        for (CallingCardPrefix prefix : card.getPrefixes()) {
                            if (PhoneNumberHelper.startsWith(number, prefix.getStartingWith()) && !isNumberInIgnoreList(card, number))
                                eligibleCards.add(card);
                        }
                    } else if (!isNumberInIgnoreList(card, number)) {
                        if (!PhoneNumberHelper.startsWith(number, "#") && !PhoneNumberHelper.startsWith(number, "*"))
                            eligibleCards.add(card);
                    }
                }
            }
        }

        return eligibleCards;
    }

    /**
     * True when the number starts with any of the card's numbers to ignore.
     */
    private boolean isNumberInIgnoreList(CallingCard card, String number) {
        if (card.getNumbersToIgnore() != null) {
            for (CallingCardNumberToIgnore numberToIgnore : card.getNumbersToIgnore()) {
                if (PhoneNumberHelper.startsWith(number, numberToIgnore.getNumberToIgnore())) {
                    Log.debug("Number in ignore list, hence ignoring this card. The card name is " + card.getName());

                    return true;
                }
            }
        }

        return false;
    }

    public void onDestroy() {
        super.onDestroy();

        if (callingcardrepo != null)
            callingcardrepo.cleanup();
    }

}
