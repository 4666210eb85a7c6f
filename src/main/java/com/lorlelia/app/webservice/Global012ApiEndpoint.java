/*
 * A Retrofit interface for the mobile app's web API, where each method maps to one path under
 * SERVER_URL. Calls that use a token return a GenericHttpResponse built by the converter. All
 * other calls return the raw response body as a String. Most calls carry a validationKey query
 * parameter, which NetDataAccessManager computes from the caller id before the call.
 */
package com.lorlelia.app.webservice;

import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.dataobject.ValidateUserDTO;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface Global012ApiEndpoint {

    /**
     * Each annotated path below is appended to this base URL, so paths start with a slash.
     */
    public static final String SERVER_URL = "https://webapi.telco-service.example/api/MobileApp";
    public static final String PATH_VALIDATE_USER = "/ValidateUser";
    public static final String PATH_GET_SMS = "/ReceiveCustomerPendingSMS";
    /**
     * Unlike the other paths, this one has fixed segments and ends with a slash. The query string
     * is attached after that slash.
     */
    public static final String PATH_SEND_SMS = "/ReceiveSMS.ashx/31/";
    public static final String PATH_GET_CALLER_INFO = "/GetCallerInfo";
    public static final String PATH_GET_CALLER_STATUS_INFO = "/GetCallersCustomerStatusID";
    public static final String PATH_CHECK_ACCESS_NUMBER_AUTO = "/ReloadAccessNumber";
    public static final String PATH_RATE_CALL = "/RateCall";
    public static final String PATH_REGISTER_DEVICE = "/register";
    public static final String PATH_GET_ACCESS_NUMBER = "/accessNumberApi";
    public static final String PATH_CHANGE_ACCESS_NUMBER = "/AccessNumberLog";
    public static final String PATH_SEND_VERIFICATION_SMS = "/SendTextMessage";

    public static final String SMS_SERVER_URL = "http://smsapi.telco-service.example";

    /**
     * The DTO is serialized into the request body by the converter of the rest adapter.
     */
    @POST(PATH_VALIDATE_USER)
    public GenericHttpResponse validateUser(@Body ValidateUserDTO dto);

    /**
     * The token travels as an HTTP header named token, not as a query parameter.
     */
    @GET(PATH_GET_SMS)
    public GenericHttpResponse getSMS(@Header("token") String token);

    /**
     * This is a POST, but sender, recipient and content are URL-encoded into the query string
     * rather than sent in a body.
     */
    @POST(PATH_SEND_SMS)
    public GenericHttpResponse sendSMS(@Header("token") String token,
                                       @Query("sender") String sender,
                                       @Query("recipient") String recipient,
                                       @Query("content") String smsContent);

    @GET(PATH_GET_CALLER_INFO)
    public String getCallerInfo(
            @Query("callerID") String callerId,
            @Query("validationKey") String validationKey
    );

    @GET(PATH_CHECK_ACCESS_NUMBER_AUTO)
    public String checkAccessNumberAutoLoad();

    /**
     * The float rating is written into the query as its string form. For example, 4.5f becomes
     * Rating=4.5.
     */
    @GET(PATH_RATE_CALL)
    public String rateCall(
            @Query("callerID") String callerId,
            @Query("Rating") float rate,
            @Query("validationKey") String validationKey
    );

    /**
     * The server names differ from the Java names: userName is sent as email and gcmRegId as
     * regID. PID is sent as a decimal integer.
     */
    @GET(PATH_GET_CALLER_STATUS_INFO)
    public String getCallerStatusInfo(
            @Query("callerID") String callerId,
            @Query("email") String userName,
            @Query("regID") String gcmRegId,
            @Query("PID") int productId,
            @Query("countryIso") String countryIso2LetterCode,
            @Query("validationKey") String validationKey
    );

    /**
     * The parameter is spelled CallerID with a capital C here, unlike callerID in the other calls.
     * Query names reach the server exactly as written.
     */
    @GET(PATH_REGISTER_DEVICE)
    public String registerDevice(
            @Query("CallerID") String callerId,
            @Query("regID") String regId,
            @Query("PID") int packageId,
            @Query("version") String version
    );

    @GET(PATH_GET_ACCESS_NUMBER)
    public String getAccessNumberList(
            @Query("callerID") String callerId,
            @Query("validationKey") String validationKey
    );

    /**
     * Both the old and the new access number go in the same request.
     */
    @GET(PATH_CHANGE_ACCESS_NUMBER)
    public String changeAccessNumber(
            @Query("callerID") String callerId,
            @Query("oldaccessnumber") String oldAccessNumber,
            @Query("newaccessnumber") String newAccessNumber,
            @Query("validationKey") String validationKey
    );

    @GET(PATH_SEND_VERIFICATION_SMS)
    public String sendVerificationSMS(
            @Query("callerID") String callerId,
            @Query("validationKey") String validationKey
    );
}
