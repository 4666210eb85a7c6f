/*
 * A shared entry point for the app's web calls. Each request method builds one request object,
 * adds where needed a validation key made by MD5-hashing an id with VALIDATION_KEY_SALT, and hands
 * it to the base executeRequest wrapped in a RobospiceRequestListener. It also polls for pending
 * SMS on a single-thread scheduler, and the polling rate backs off with the time since the last
 * message, which callers record through setLastSMSTimestamp. Only startPullingIncomingSMS and
 * stopPullingIncomingSMS touch the scheduler and isPullingSMS.
 */
package com.lorlelia.app.webservice;

import com.lorlelia.app.utils.Security;
import com.lorlelia.app.webservice.base.manager.AbsBaseRobospiceManager;
import com.lorlelia.app.webservice.base.manager.IBaseResponseReceivedListener;
import com.lorlelia.app.webservice.base.manager.RobospiceRequestListener;
import com.lorlelia.app.webservice.model.ChangeAccessNumberRequest;
import com.lorlelia.app.webservice.model.CheckAccessNumberAutoRequest;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.GetAccessNumberListRequest;
import com.lorlelia.app.webservice.model.GetCallerInfoRequest;
import com.lorlelia.app.webservice.model.GetCallerStatusRequest;
import com.lorlelia.app.webservice.model.GetSMSRequest;
import com.lorlelia.app.webservice.model.RateCallRequest;
import com.lorlelia.app.webservice.model.RegisterDeviceRequest;
import com.lorlelia.app.webservice.model.SendSMSRequest;
import com.lorlelia.app.webservice.model.SendVerificationSMSRequest;
import com.lorlelia.app.webservice.model.ValidateUserRequest;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetDataAccessManager extends AbsBaseRobospiceManager {
	
	// Salt appended to the caller id before hashing it into the validation key
	private static final String VALIDATION_KEY_SALT = "<VALIDATION_KEY_SALT>";
	
	/**
	 * The scheduler is replaced on every start and set to null on stop.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Both are epoch milliseconds and start at 0. The first tick therefore sees gaps far over
	 * 300000 ms and takes the third branch, so polling begins with an immediate fetch.
	 */
	private long lastSMSCheck, lastSMSTimestamp;
	private boolean isPullingSMS = false;
	
	/**
	 * Volatile, so a thread that sees the field set by the double-checked lock in getInstance also
	 * sees a fully built instance.
	 */
	private static volatile NetDataAccessManager sInstance;
	
	/**
	 * The constructor is public, so other instances can still be created. getInstance only shares
	 * one of them.
	 */
	public NetDataAccessManager() {
		super(Global012ApiSpiceService.class);
	}
	
	public static NetDataAccessManager getInstance() {
		if (sInstance == null) {
			synchronized (NetDataAccessManager.class) {
				if (sInstance == null) {
					sInstance = new NetDataAccessManager();
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * The interval is in seconds, and the first tick runs with no delay. The listener receives the
	 * result of every fetch this poller makes.
	 */
	public void startPullingIncomingSMS(final String token, long interval, final NetDataAccessManager.IOnJsonResponseReceivedListener listener) {
		// A running scheduler is shut down in the background, and the new one starts at once below
		stopPullingIncomingSMS();
			
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Under scheduleAtFixedRate, an exception thrown out of run cancels all later ticks of
		// this task.
		scheduler.scheduleAtFixedRate(new Runnable() {
			
			@Override
			public void run() {
				
				// The elapsed times are in milliseconds and are measured against the values
				// recorded by setLastSMSTimestamp and by earlier fetches.
				long currentTimestamp = System.currentTimeMillis(), sinceLastMessage = currentTimestamp - lastSMSTimestamp, sinceLastCheck = currentTimestamp - lastSMSCheck;
						
				// The rate backs off in three steps. A message under 2 minutes old causes a fetch
				// on every tick. Up to 5 minutes, fetches happen at most once a minute: with a
				// message 200 s old and a check 45 s ago, nothing happens until the check is 60 s
				// old. After 5 minutes, a fetch needs the last check to be over 300 s old.
				if (sinceLastMessage < 120000) {
					lastSMSCheck = currentTimestamp;
					getSMS(token, listener);
				}
				else if (sinceLastMessage <= 300000 && sinceLastCheck >= 60000) {
					lastSMSCheck = currentTimestamp;
					getSMS(token, listener);
				}
				else if (sinceLastMessage > 300000 && sinceLastCheck > 300000) {
					lastSMSCheck = currentTimestamp;
					getSMS(token, listener);
				}
				
			}
		}, 0, interval, TimeUnit.SECONDS);
		
		// The flag is set only after scheduling, so a stop called before this point returns early.
		isPullingSMS = true;
		
	}
	
	public void stopPullingIncomingSMS() {
		
		// When not pulling there is no scheduler to hand off, so the method returns at once.
		if (!isPullingSMS) return;
		
		// The scheduler is taken here, so a start right after this stop keeps its own one
		final ScheduledExecutorService oldScheduler = scheduler;
		scheduler = null;
		// The old scheduler is shut down on a separate thread, so the caller never blocks on the
		// waits below.
		new Thread() 
		{
			public void run() 
			{
				
				   oldScheduler.shutdown();
				   
				   try {
					    // This waits up to 60 s for a running tick to finish. After that, running
					    // work is interrupted and the loop keeps waiting in 60 s waits plus 60 s
					    // sleeps until the scheduler terminates.
					    if (!oldScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
					      oldScheduler.shutdownNow();
					      while (!oldScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
					        Thread.sleep(60000);
					      }
					    }
					 } catch (InterruptedException e) {
					    // If this thread is interrupted while waiting, shutdown is forced and the
					    // interrupt flag is set again for the thread.
					    oldScheduler.shutdownNow();
					    Thread.currentThread().interrupt();
					 } 
			}
		
		}.start();
		
		// The flag is cleared at once, even though the old scheduler may still be finishing a
		// tick.
		isPullingSMS = false;
	}
	
	/**
	 * Expects epoch milliseconds, because the poller compares this value with
	 * System.currentTimeMillis.
	 */
	public void setLastSMSTimestamp(long timestamp) {
		lastSMSTimestamp = timestamp;
	}

    /**
     * The key is MD5 of callerId followed by the salt, and the raw response string goes to the
     * listener.
     */
    public void getCallerInfo(String callerId, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new GetCallerInfoRequest(
                        callerId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT)),
                new RobospiceRequestListener(listener), true);
    }

    /**
     * This is the only call here that sends neither a caller id nor a key.
     */
    public void checkAccessNumberAutoLoad(NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new CheckAccessNumberAutoRequest(),
                new RobospiceRequestListener(listener), true);
    }

    public void getAccessNumberList(String callerId, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new GetAccessNumberListRequest(
                        callerId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT)),
                new RobospiceRequestListener(listener), true);
    }

    /**
     * The key is computed from callerId only. The access numbers are not part of it.
     */
    public void changeAccessNumber(String callerId, String oldAccessNumber, String newAccessNumber, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new ChangeAccessNumberRequest(
                        callerId,
                        oldAccessNumber,
                        newAccessNumber,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT)),
                new RobospiceRequestListener(listener), true);
    }

    public void rateCall(String callerId, float rating, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new RateCallRequest(
                        callerId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT),
                        rating),
                new RobospiceRequestListener(listener), true);
    }

    /**
     * The key comes from the caller id alone. Email, registration id and country code are sent
     * alongside it unhashed.
     */
    public void getCallerStatus(String callerId, String email, String regId, String countryIso, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new GetCallerStatusRequest(
                        callerId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT),
                        email,
                        regId,
                        countryIso),
                new RobospiceRequestListener(listener), true);
    }

    /**
     * The key is built here even though the endpoint method lists no validationKey parameter.
     */
    public void registerDevice(String callerId, String regId, String version, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new RegisterDeviceRequest(
                        callerId,
                        regId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT),
                        version),
                new RobospiceRequestListener(listener), true);
    }

    public void sendVerificationSMS(String callerId, NetDataAccessManager.IOnResponseReceivedListener listener) {
        super.executeRequest(
                new SendVerificationSMSRequest(
                        callerId,
                        Security.ToMD5(callerId + VALIDATION_KEY_SALT)),
                new RobospiceRequestListener(listener), true);
    }
	
	/**
	 * No validation key is built for this call. The credentials and gcmId go into the request and
	 * come back as a parsed GenericHttpResponse.
	 */
	public void validateUser(String username, String password, String gcmId, IOnJsonResponseReceivedListener listener) {
		super.executeRequest(
		        new ValidateUserRequest(
		        		username,
		        		password,
		        		gcmId),
		        new RobospiceRequestListener(listener), true);
	}
	
	/**
	 * The poller calls this too, so a manual call and a scheduled tick can overlap.
	 */
	public void getSMS(String token, IOnJsonResponseReceivedListener listener) {
		super.executeRequest(new GetSMSRequest(token), new RobospiceRequestListener(listener), true);
	}
	
	/**
	 * Unlike the other calls, the key here is hashed from senderId rather than a caller id.
	 */
	public void sendSMS(String token, String senderId, String receiverId, String content, IOnJsonResponseReceivedListener listener) {
		super.executeRequest(
		        new SendSMSRequest(
		        		token,
		        		senderId,
		        		receiverId,
		        		content,
		                Security.ToMD5(senderId + VALIDATION_KEY_SALT)),
		        new RobospiceRequestListener(listener), true);
	}

    /**
     * A listener for calls whose result is converted JSON.
     */
    public interface IOnJsonResponseReceivedListener extends IBaseResponseReceivedListener<GenericHttpResponse> {

    }

    /**
     * A listener for calls whose result is the raw response body.
     */
    public interface IOnResponseReceivedListener extends IBaseResponseReceivedListener<String> {

    }

}
