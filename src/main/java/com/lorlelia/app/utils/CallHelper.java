package com.lorlelia.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.google.gson.Gson;
import com.lorlelia.app.BuildConfig;
import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.dialogs.CallingCardSelectDialog;
import com.lorlelia.app.model.CallHistory;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.DialingResponse;
import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Places calls, directly or through a calling card, and records each one in the call history.
 */
public class CallHelper {

    public static boolean CheckInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether an enabled calling card exists.
     */
    public static boolean HasActiveCard(Context context) {
        CallingCardRepository repository = new CallingCardRepository(context);
        CallingCard card = repository.getEnabledCard();
        repository.cleanup();
        return card != null;
    }

    /**
     * Calls the number and records the call for the dialed number; a null card is a direct call.
     */
    public static void initiateCall(Context context, String number, CallingCard card, String dialedNumber) {
        initiateCall(context, number, card, dialedNumber, null);
    }

    /**
     * A card call gets the given call ID, or a new one, so that it can be rated later.
     */
    private static void initiateCall(Context context, String number, CallingCard card, String dialedNumber, String callId) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("#", "%23").replace(",", "%2C")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        CallHistory callHistory = new CallHistory();
        callHistory.setDialedNumber(dialedNumber);
        callHistory.setCallStartTime(System.currentTimeMillis());
        if (card == null) {
            callHistory.setCallingCardId(DefaultCallingCardRepository.DIRECT_CARD_ID);
            callHistory.setCallingCardName(context.getString(R.string.regular_call));
        } else {
            callHistory.setCallingCardId(card.getId());
            callHistory.setCallingCardName(card.getName());
            callHistory.setCallUniqueID(BMHelper.IsStringNullOrEmpty(callId) ? UUID.randomUUID().toString() : callId);
        }
        CallHistoryRepository repository = new CallHistoryRepository(context);
        repository.add(callHistory);
        repository.cleanup();
    }

    /**
     * Calls the dialed number through the card: the card's full dial string, or with turbo
     * dialing on, the access number alone once the dialing server has taken the destination. A
     * null card calls directly.
     */
    public static void ProcessCallWithCallingCard(Context context, CallingCard card, String dialedNumber) {
        if (card == null) {
            initiateCall(context, dialedNumber, null, dialedNumber);
            return;
        }
        String number = PhoneNumberUtils.stripSeparators(dialedNumber);
        if (Preferences.getEnableTurboDialing(context)) {
            DialingResponse response = requestTurboDialing(context, card.buildNumberForTurboDialing(number));
            if (response != null && response.get_IsSuccess()) {
                initiateCall(context, card.getAccessNumber(), card, dialedNumber, response.get_CallID());
                return;
            }
        }
        initiateCall(context, card.buildNumber(number), card, dialedNumber, null);
    }

    /**
     * Sends the caller ID and destination to the dialing server on a background thread and waits
     * for its DialingResponse; null when the request fails.
     */
    private static DialingResponse requestTurboDialing(Context context, String destination) {
        final String url = Preferences.getWebApiUrl(context, BuildConfig.BASE_DIALING_URL)
                + "?callerID=" + AccountHelper.getCallerID(context) + "&destination=" + Uri.encode(destination);
        final DialingResponse[] response = new DialingResponse[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.information("Turbo dialing url: " + url);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String body = HelperMethods.convertInputStreamToString(connection.getInputStream());
                        response[0] = new Gson().fromJson(body, DialingResponse.class);
                    }
                } catch (Exception e) {
                    Log.error("Turbo dialing failed: " + e.getMessage());
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return response[0];
    }

    /**
     * Opens the card selection for the dialed number with the eligible cards.
     */
    public static void askUserToPickACardAndUseThatCard(Context context, List<CallingCard> cards, String dialedNumber, boolean calledFromInside) {
        long[] cardIds = new long[cards.size()];
        for (int i = 0; i < cards.size(); i++)
            cardIds[i] = cards.get(i).getId();

        Intent intent = new Intent(context, CallingCardSelectDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DialedNumber", dialedNumber);
        intent.putExtra("EligibleCardIds", cardIds);
        intent.putExtra("CalledFromInsideApplication", calledFromInside);
        context.startActivity(intent);
    }
}
