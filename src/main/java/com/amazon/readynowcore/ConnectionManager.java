/*
 * Sends a cache refresh request to the aggregator as a JSON POST over HTTPS and parses the reply
 * into a CacheRefreshResponse. fetchCacheRefreshResponse opens the connection, either
 * authenticated through AuthManager or plain. It can restrict trust to a certificate from the
 * app's assets through setUpCertificate. It builds the request with RequestGenerator or from a
 * JSON asset through getJsonRequest, then writes it, reads the body and reports metrics. The
 * HttpsURLConnection lives in a field shared with setUpCertificate, which must run after the
 * connection is opened and before it connects. Each outcome is saved as preferences by
 * saveRequestSummary, or kept in mStatus for UI test calls.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * Creates the connection to aggregator, sending request and receiving response.
 *
 */
public class ConnectionManager {
    /**
     * The request URL is URL_SCHEMA, then the application's service endpoint, then this suffix,
     * joined with no separator added.
     */
    private static final String CHECK_FOR_CACHE_REFRESH_URL_SUFFIX = "/cacherefresh_v1";

    private static final String UTF_8 = "UTF-8";
    /**
     * In milliseconds and used for both the connect and the read timeout, so each phase can wait
     * up to 45 seconds before failing.
     */
    private static final int TIMEOUT = 45000;
    private static final String JSON = "application/json";
    public static final int RESPONSE_OK = 200;
    /**
     * Recorded as the response code when no HTTP status was obtained, or when an OK response could
     * not be processed. It lies outside the HTTP status range, so it never matches a real server
     * status.
     */
    private static final int READYNOW_INTERNAL_ERROR = 0;
    private static final String URL_SCHEMA = "https://";
    private static final String TAG = Constants.TAG + ":ConnectionManager";
    private static final String cacheRequestJsonFilename = "checkForCacheRefresh_v1.json";
    /**
     * Kept as a field rather than a local so setUpCertificate can install its socket factory on
     * it; each fetch call replaces it.
     */
    private HttpsURLConnection urlConnection = null;
    CacheRefreshResponse mResponse = null;

    /**
     * Only UI test calls assign this, so it stays null until one of them finishes.
     */
    private ServerConnectionStatus mStatus = null;

    RNApplication mApplication;

    private Context mContext;
    /**
     * Only getJsonRequest writes this into a request; requests built by RequestGenerator do not
     * get it from here.
     */
    private static final int AGGREGATOR_MINOR_VERSION = 1;

    public ConnectionManager(Context ctx) {
        mApplication = (RNApplication) ctx.getApplicationContext();
        mContext = ctx;
        mApplication.getStateController().getClientFacade();
    }


    /**
     * Returns null when no connection could be opened or when RequestGenerator throws. On every
     * other path it returns a non-null response whose response code is set, which is an empty
     * CacheRefreshResponse when sending or parsing failed.
     */
    public CacheRefreshResponse fetchCacheRefreshResponse(final Context context,
                                                                 final CacheRefreshRequest.RefreshType refreshType,
                                                                 boolean useAuth,
                                                                 boolean useDirectedId,
                                                                 boolean isUITestCall) {
        // Starts at 0, so a failure before getResponseCode is reached reports 0 to metrics and to
        // the saved summary.
        int responseCode = READYNOW_INTERNAL_ERROR;
        String errorMsg = "-";
        long timestamp = 0;
        StringBuilder urlBuilder = new StringBuilder(URL_SCHEMA);
        urlBuilder.append(mApplication.getServiceEndpoint()).append(CHECK_FOR_CACHE_REFRESH_URL_SUFFIX);
        String checkForCacheRefreshUrl = urlBuilder.toString();
        Log.i(TAG, "checkForCacheRefreshUrl[" + checkForCacheRefreshUrl + "]");
        boolean useCert = mApplication.useCertificate();
        ObjectMapper mapper;

        // With useAuth the passed context is cast to RNApplication, so callers must pass the
        // application object itself or the cast throws.
        if (useAuth) {
            AuthManager authMgr = ((RNApplication)context).getAuthManager();
            urlConnection = authMgr.getAuthenticatedUrlConnection(context, checkForCacheRefreshUrl);
        }
        else {
            // A malformed URL or an I/O failure is only logged here; the null check below decides
            // whether a request is attempted.
            try {
                urlConnection = (HttpsURLConnection) new URL(checkForCacheRefreshUrl).openConnection();
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException when fetching recommendations from server", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException when fetching recommendations from server", e);
            }
        }

        CacheRefreshResponse responseJson = null;
        if (urlConnection == null) {
            Log.e(TAG, "Could not generate a valid URL Connection");
        }
        else {
            CacheRefreshRequest request = null;
            InputStreamReader inputStreamReader = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedReader reader = null;
            BufferedWriter writer = null;
            String coralRequestId = null;
            // Holds the start time on the uptime clock, which system clock changes do not move.
            // The finally block subtracts it, for example start 10,000 and end 10,350 gives a
            // round trip of 350 ms.
            long latency = SystemClock.uptimeMillis();
            String requestJsonString;
            String responseJsonString;
            try {
                // These settings have to be made before getOutputStream or connect, because
                // HttpsURLConnection rejects changes once it is connected.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", JSON);
                urlConnection.setRequestProperty("Accept", JSON);
                urlConnection.setRequestProperty("charset", UTF_8);
                urlConnection.setReadTimeout(TIMEOUT);
                urlConnection.setConnectTimeout(TIMEOUT);

                // Must run here, after the connection exists and before the output stream opens
                // the socket, since a socket factory set after connecting has no effect.
                if (useCert) {
                    setUpCertificate();
                }

                mapper = new ObjectMapper();
                // INDENT_OUTPUT pretty-prints both the logged JSON and the body that is sent.
                // Turning off FAIL_ON_EMPTY_BEANS lets an object with no serializable properties
                // be written as {} instead of throwing.
                mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

                // If either exception is caught, the method returns null, but the finally block
                // still runs. Metrics are reported with code 0 and, for non-test calls, a summary
                // is saved with a null request and a timestamp of 0.
                if (useDirectedId) {
                    try {
                        Log.i(TAG, "Using Request Generator to create request");
                        RequestGenerator reqGenerator = new RequestGenerator(context);
                        request = reqGenerator.createCacheRefreshRequest(refreshType);
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "Could not fetch data from MAP, cannot make a request without this data");
                        return null;
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "IllegalArgumentException : ", e);
                        return null;
                    }
                }
                else {
                    // getJsonRequest returns null if the asset can't be read or parsed, in which
                    // case Jackson writes the JSON literal null as the body.
                    request = getJsonRequest(context);
                }

                requestJsonString = mapper.writeValueAsString(request);

                // The full request JSON is stored as a preference and logged only when PII logs
                // are enabled; otherwise only the fact that a request was sent is logged.
                if (Constants.ENABLE_PII_LOGS)  {
                    mApplication.updatePreference(RNApplication.REQUEST, requestJsonString);
                    Log.d(TAG, "requestJson : " + (requestJsonString == null ? "NULL" : requestJsonString));
                }
                else if (request != null) {
                    Log.i(TAG,"sending a request to aggregator, not logging details due to PII");
                }
                else {
                    Log.w(TAG, "requestJson is NULL");
                }

                outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                writer = new BufferedWriter(outputStreamWriter);
                // Serializes the request directly into the connection's output stream. The
                // timestamp is taken right after, so it marks when the body was written, not when
                // the method started.
                mapper.writeValue(writer, request);
                timestamp = System.currentTimeMillis();
                urlConnection.connect();
                // Blocks until the status line arrives or the read timeout expires; an exception
                // here skips everything below up to the catch.
                responseCode = urlConnection.getResponseCode();

                // For a non-200 status, errorMsg takes the server's reason phrase and the body is
                // still read. For statuses of 400 and above, getInputStream throws, and the catch
                // replaces errorMsg with the exception text but keeps the status code.
                if (responseCode != RESPONSE_OK) {
                    errorMsg = urlConnection.getResponseMessage();
                    Log.e(TAG, "Response Code : " + urlConnection.getResponseCode() + " Reason : " + errorMsg + " & response headers ");
                } else {
                    Log.i(TAG, "Response OK");
                }
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    Log.i(TAG, entry.getKey() + ":" + entry.getValue().toString());
                }
                if (headerFields != null) {
                    // Every value of the request-id header is joined with spaces after a leading
                    // space: ["a", "b"] gives " a b ", and a missing header gives a single space.
                    List<String> requestIdList = headerFields.get(RNApplication.X_AMZN_REQUEST_ID_HEADER);
                    StringBuilder bldr = new StringBuilder(" ");
                    if (requestIdList != null) {
                        for (String requestId : requestIdList) {
                            bldr.append(requestId).append(" ");
                        }
                    }
                    coralRequestId = bldr.toString();
                }

                inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine drops line terminators, so lines are joined with nothing between them.
                // JSON stays valid because its strings cannot contain raw line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                outputStreamWriter.close();
                writer.close();
                inputStreamReader.close();
                reader.close();

                // The response JSON has PII; it is only logged when PII logs are enabled
                responseJsonString = sb.toString();
                // Malformed JSON throws here and is caught below, which leaves responseJson null.
                responseJson = mapper.readValue(responseJsonString, CacheRefreshResponse.class);

                if (Constants.ENABLE_PII_LOGS)  {
                    mApplication.updatePreference(RNApplication.RESPONSE, responseJsonString);
                    String cacheRefreshResponseAsString = mapper.writeValueAsString(responseJson);
                    Log.d(TAG, "json parsed from response: "
                            + (cacheRefreshResponseAsString == null ? "NULL" : cacheRefreshResponseAsString));
                }
                else if ((responseJsonString != null) && (responseJson != null)){
                    Log.i(TAG, "received a response from aggregator, not printing details due to PII");
                }
                else {
                    Log.w(TAG, "responseJson/responseJsonString is NULL");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while fetching recommendations from server", e);
                errorMsg = e.getClass().getName() + ":" + e.getMessage();
                // Only a 200 is remapped to 0, so a response that arrived OK but failed to parse
                // is recorded as an internal error, while a real error status such as 500 is kept.
                if (responseCode == RESPONSE_OK) {
                    responseCode = READYNOW_INTERNAL_ERROR;
                }
            } finally {
                // Candidate count is 0 when no response was parsed
                long roundTripTime = SystemClock.uptimeMillis() - latency;
                int candidateCount;
                if (responseJson != null) {
                     candidateCount = responseJson.getCandidateList().length;
                }
                else {
                    candidateCount = 0;
                }

                // Runs on every path once a connection exists, including the early null returns
                // from request generation, so each attempt is counted. refreshType must not be
                // null here.
                mApplication.getMetricsManager()
                        .reportServiceInteraction(refreshType.toString(),
                                roundTripTime,
                                responseCode,
                                candidateCount);

                if (urlConnection != null) {
                    urlConnection.disconnect();

                    // do not update status if ui test is in progress so that it can be verified
                    if (!isUITestCall) {
                        // Stores the session id, recommendation count, request ids, error message,
                        // code and write timestamp as preferences.
                        saveRequestSummary(request, responseJson, responseCode, errorMsg, timestamp, coralRequestId);
                    }
                    else {
                        // Keeps only the status code as text and the error message, leaving the
                        // stored preferences unchanged.
                        mStatus = new ServerConnectionStatus(String.valueOf(responseCode), errorMsg);
                    }
                }

            }

            // After a failure the caller gets an empty response that carries only the code. For
            // example, a 503 status gives an empty response with code 503, and a parse failure on
            // a 200 gives one with code 0.
            if (responseJson == null) {
                responseJson = new CacheRefreshResponse();
            }
            if (responseJson != null) {
                responseJson.setResponseCode(responseCode);
            }

        }
        return responseJson;

    }

    /**
     * Builds a keystore holding one CA certificate read from the assets and creates a TLS context
     * whose trust managers accept only chains ending at that CA. It then installs that context's
     * socket factory on urlConnection. Any failure is only logged, leaving the connection with its
     * default socket factory.
     */
    private void setUpCertificate() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = mContext.getAssets().open("amz_infosec_G3_cert.crt");
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory keystore; setCertificateEntry throws if
            // the keystore has not been loaded first.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslCntx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // selects the default one.
            sslCntx.init(null, tmf.getTrustManagers(), null);

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            urlConnection.setSSLSocketFactory(sslCntx.getSocketFactory());
        } catch (IOException e) {
            Log.e(TAG, "IOException when generating authenticated URL", e);
        } catch (CertificateException e) {
            Log.e(TAG, "CertificateException when generating authenticated URL", e);
        } catch (KeyStoreException e) {
            Log.e(TAG, "CertificateException when generating authenticated URL", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "CertificateException when generating authenticated URL", e);
        } catch (KeyManagementException e) {
            Log.e(TAG, "CertificateException when generating authenticated URL", e);
        }
    }

    /**
     * The session id and recommendation count are written only when a request or candidate list
     * exists, so earlier values survive otherwise. The request ids, error message, code and
     * timestamp are always overwritten, with numbers stored as strings.
     */
    private void saveRequestSummary(CacheRefreshRequest request, CacheRefreshResponse response,
                                    int responseCode, String errorMsg, long ts, String requestId) {
        if (request != null) {

            mApplication.updatePreference(RNApplication.SESSION_ID, request.getSession());
        }

        if(response != null
                && response.getCandidateList() != null) {
            mApplication.updatePreference(RNApplication.REC_COUNT, String.valueOf(response.getCandidateList().length));
        }

        mApplication.updatePreference(RNApplication.X_AMZN_REQUEST_ID_HEADER, requestId);
        mApplication.updatePreference(RNApplication.ERROR_MSG, errorMsg);
        mApplication.updatePreference(RNApplication.RESPONSE_CODE, String.valueOf(responseCode));
        mApplication.updatePreference(RNApplication.TIMESTAMP, String.valueOf(ts));
    }

    /**
     * Reads a request template from a bundled JSON asset, replaces its session with the current
     * epoch time in milliseconds as a decimal string, and sets the version to 1. Jackson's parse
     * errors are IOExceptions, so a missing or malformed asset makes this return null.
     */
    public CacheRefreshRequest getJsonRequest(Context context) {
        AssetManager am = context.getAssets();
        ObjectMapper mapper = new ObjectMapper();
        CacheRefreshRequest requestObject = null;

        try {
            Log.i(TAG, "Using Request Generator to create request");
            InputStream is = am.open(cacheRequestJsonFilename);
            requestObject = mapper.readValue(is, CacheRefreshRequest.class);
            long sessionId = System.currentTimeMillis();
            requestObject.setSession("" + sessionId);
            Log.i(TAG, "changing sessionId in request to : " + sessionId);
            requestObject.setVersion(AGGREGATOR_MINOR_VERSION);
        } catch (IOException e) {
            Log.w("ReadyNowCore", "exception loading request json", e);
        }

        return requestObject;
    }

    /**
     * Holds the response code as text together with the error message, so a UI test can read the
     * outcome of its fetch after the call.
     */
    public static class ServerConnectionStatus {
        private String responseCode;
        private String errorMsg;

        public ServerConnectionStatus(String responseCode, String errorMsg) {
            this.responseCode = responseCode;
            this.errorMsg = errorMsg;
        }

        public String getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Returns the outcome of the most recent UI test fetch, or null if none has run.
     */
    public ServerConnectionStatus getServerConnectionStatus() {
        return mStatus;
    }


}
