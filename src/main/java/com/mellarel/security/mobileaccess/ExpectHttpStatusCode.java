/*
 * Rx operator that passes an HTTP response downstream only when its status code is in the list
 * given to the constructor, and otherwise turns it into an InvalidHttpStatusCodeException. The
 * error message comes from a message field in a JSON response body when there is one, or else
 * names the expected and actual codes. Completion and errors from upstream pass through unchanged.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExpectHttpStatusCode<T extends HttpResponse> implements Observable.Operator<T, T> {
    private static final Logger LOG = LoggerFactory.getLogger(ExpectHttpStatusCode.class);
    /**
     * Exact codes accepted; an empty list makes every response an error.
     */
    private final int[] mHttpStatusCodes;

    /**
     * @param mHttpStatusCodes HTTP status codes that are valid
     */
    ExpectHttpStatusCode(int... mHttpStatusCodes) {
        this.mHttpStatusCodes = mHttpStatusCodes;
    }

    /**
     * Shared with ExpectSuccessStatusCodeOr; returns null for non-JSON responses, a null body or a
     * body without a message key, and logs the body at trace level.
     */
    static String getErrorResponseMessage(HttpResponse response) {
        if (response instanceof JsonHttpResponse) {
            JSONObject json = ((JsonHttpResponse) response).getJson();
            if (json != null) {
                LOG.trace("Request returned bad status code; response body = {}", json);
                if (json.has("message")) return json.optString("message");
            }
        }
        return null;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> subscriber) {
        return new Subscriber<T>(subscriber) {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(T httpResponse) {
                boolean isOk = false;
                int statusCode = httpResponse.getStatusCode();
                // Linear scan; example: with codes {200, 201}, status 201 passes and 204 fails.
                for (int expectedStatusCode : mHttpStatusCodes) {
                    if (expectedStatusCode == statusCode) {
                        isOk = true;
                        break;
                    }
                }

                if (isOk) {
                    subscriber.onNext(httpResponse);
                } else {
                    String errorMessage = getErrorResponseMessage(httpResponse);
                    if (errorMessage != null) {
                        subscriber.onError(new InvalidHttpStatusCodeException(errorMessage, httpResponse.getStatusCode()));

                    } else {
                        subscriber.onError(new InvalidHttpStatusCodeException(String.format(Locale.getDefault(), "Expected HTTP status code in [%s], got %d", Arrays.toString(mHttpStatusCodes), httpResponse.getStatusCode()), httpResponse.getStatusCode()));

                    }
                }
            }
        };
    }
}
