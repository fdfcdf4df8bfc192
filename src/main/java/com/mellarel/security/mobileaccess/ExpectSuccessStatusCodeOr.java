/*
 * Rx operator like ExpectHttpStatusCode but accepting any 2xx status plus the extra codes given to
 * the constructor. Other statuses become an InvalidHttpStatusCodeException whose message comes
 * from the JSON body's message field, or else names the accepted codes and the actual one.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

class ExpectSuccessStatusCodeOr<T extends HttpResponse> implements Observable.Operator<T, T> {
    private final int[] mHttpStatusCodes;

    /**
     * @param mHttpStatusCodes HTTP status codes that are valid
     */
    ExpectSuccessStatusCodeOr(int... mHttpStatusCodes) {
        this.mHttpStatusCodes = mHttpStatusCodes;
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
                int statusCode = httpResponse.getStatusCode();
                // Example: with extra codes {404}, statuses 200 through 299 and 404 pass, while
                // 304 becomes an error.
                if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < 300) {
                    subscriber.onNext(httpResponse);
                } else {
                    for (int expectedStatusCode : mHttpStatusCodes) {
                        if (expectedStatusCode == statusCode) {
                            subscriber.onNext(httpResponse);
                            // Returning here stops the fall-through to the error branch once the
                            // response has been emitted.
                            return;
                        }
                    }
                    String errorMessage = ExpectHttpStatusCode.getErrorResponseMessage(httpResponse);
                    if (errorMessage != null) {
                        subscriber.onError(new InvalidHttpStatusCodeException(errorMessage, httpResponse.getStatusCode()));
                    } else {
                        subscriber.onError(new InvalidHttpStatusCodeException(String.format(Locale.getDefault(), "Expected HTTP status code 2xx or [%s], got %d", Arrays.toString(mHttpStatusCodes), httpResponse.getStatusCode()), httpResponse.getStatusCode()));
                    }
                }
            }
        };
    }
}
