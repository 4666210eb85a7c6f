package com.lorlelia.app.webservice.base.client;

import android.util.Log;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * Connection client that applies fixed timeouts and optional gzip compression,
 * and gives access to the cookies of the global {@link CookieHandler}.
 */
public class HttpConnectionClient extends UrlConnectionClient {

    /**
     * Chosen once per instance; when true every opened connection asks the server for a
     * gzip-encoded body.
     */
    protected final boolean useGzipCompression;
    /**
     * Both timeouts are 30000 ms, that is 30 seconds, and apply to every connection this client
     * opens.
     */
    protected final int readTimeOutInMilliSeconds = 30000;
    protected final int connectionTimeOutInMilliSeconds = 30000;

    /**
     * instance constructor
     */
    public HttpConnectionClient(boolean useGzipCompression) {
        super();
        this.useGzipCompression = useGzipCompression;
    }

    public HttpConnectionClient() {
        this(false);
    }

    /**
     * private method for getting the CookieStore of the CookieHandler
     * @return the CookieStore
     */
    private static CookieStore getGlobalCookieStore() {
        // The cast throws ClassCastException if the default handler was set to something other
        // than a CookieManager.
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        if (manager == null) {
            // Lazily installs a process-wide CookieManager, so later connections share the cookies
            // added here.
            manager = new CookieManager();
            CookieHandler.setDefault(manager);
        }
        return manager.getCookieStore();
    }

    /**
     *  set a cookie from the outside
     * @param domain - the domain where of the cookie
     * @param name - the name of the cookie
     * @param value - the value of the cookie
     */
    public static void setCookie(String domain, String name, String value) {
        // A null name or domain throws NullPointerException here rather than
        // IllegalArgumentException; only empty strings reach the explicit checks.
        if(name.isEmpty()) {
            throw new IllegalArgumentException("Name for the cookie should not be null");
        }
        if(domain.isEmpty()) {
            throw new IllegalArgumentException("Domain for the cookie should not be null");
        }
        // A null value is stored as an empty cookie value instead of being rejected.
        if(value == null) {
            value = "";
        }
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        // Version 0 marks a Netscape-style cookie; path "/" makes it apply to every path of the
        // domain.
        cookie.setVersion(0);
        // A null URI adds the cookie without tying it to a request URL, so lookups rely on the
        // domain set above.
        getGlobalCookieStore().add(null, cookie);
    }

    /**
     * Domain and name must match exactly; returns the first match, or null when none does.
     */
    public static HttpCookie getCookie(String domain, String name) {
        List<HttpCookie> cookies = getGlobalCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            // Cookies without a domain would throw NullPointerException here.
            if (cookie.getDomain().equals(domain) && cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * used to remove all cookies from the Cookie Store for a certain domain
     * @param domain - the domain from which the cookies should be deleted
     */
    public static void removeAllDomainCookies(String domain) {
        // Matches are collected first so the store is not changed while its own list is being
        // iterated.
        List<HttpCookie> cookiesOfDomain = getDomainCookies(domain);
        for (HttpCookie cookie : cookiesOfDomain) {
            getGlobalCookieStore().remove(null, cookie);
        }
    }

    /**
     * Gets all cookies from a domain
     * @param domain - the domain to filter agains
     * @return the list of cookies for the domain
     */
    public static List<HttpCookie> getDomainCookies(String domain) {
        List<HttpCookie> allCookies = getGlobalCookieStore().getCookies();
        List<HttpCookie> domainCookies = new ArrayList<>();
        for (HttpCookie cookie : allCookies) {
            // Exact string match only: "example.com" does not match ".example.com" or subdomains.
            if (cookie.getDomain().equals(domain)) {
                domainCookies.add(cookie);
            }
        }
        return domainCookies;
    }

    /**
     * used when a connection for a request is opened
     *
     * @param request a {@link retrofit.client.Request} object
     * @return the opened connection
     * @throws java.io.IOException
     */
    @Override
    protected HttpURLConnection openConnection(Request request) throws IOException {
        // Logs every header name and value, so anything sent in headers appears in the debug log.
        Log.d("HttpRequest", request.getUrl() + " ++ " + getHeaders(request.getHeaders()));
        HttpURLConnection connection = super.openConnection(request);
        //sets the timeout interval
        connection.setConnectTimeout(connectionTimeOutInMilliSeconds);
        connection.setReadTimeout(readTimeOutInMilliSeconds);
        if (useGzipCompression) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        return connection;
    }

    private String getHeaders(List<Header> headers) {
        String log = "";
        for (Header header : headers) {
            // Each header becomes "name=value / ", for example "Accept=json / Token=x / ".
            log += header.getName() + "=" + header.getValue() + " / ";
        }
        return log;
    }

}
