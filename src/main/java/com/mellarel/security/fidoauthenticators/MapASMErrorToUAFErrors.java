package com.mellarel.security.fidoauthenticators;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;

/**
 * Passes values on and turns every error into a RuntimeException whose cause is a
 * FidoUAFException, the form FidoUAFException.extractErrorCode and the SDK read: an ASM failure
 * keeps its status as the matching UAF error code, anything else becomes UNKNOWN.
 */
class MapASMErrorToUAFErrors<T> implements Observable.Operator<T, T> {
    private static final MapASMErrorToUAFErrors<Object> INSTANCE = new MapASMErrorToUAFErrors<>();

    @SuppressWarnings("unchecked")
    static <T> MapASMErrorToUAFErrors<T> getInstance() {
        return (MapASMErrorToUAFErrors<T>) INSTANCE;
    }

    static RuntimeException map(Throwable e) {
        if (e.getCause() instanceof FidoUAFException) {
            return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getCause());
        }
        Throwable source = e instanceof FidoASMException || e instanceof FidoUAFException ? e : e.getCause();
        if (source instanceof FidoUAFException) {
            return new RuntimeException(source);
        }
        if (source instanceof FidoASMException) {
            return new RuntimeException(new FidoUAFException(
                    FidoUAFErrorCode.fromAsmStatusCode(((FidoASMException) source).statusCode), source.getMessage(), source));
        }
        return new RuntimeException(new FidoUAFException(FidoUAFErrorCode.UNKNOWN, e.getMessage(), e));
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
                subscriber.onError(map(e));
            }

            @Override
            public void onNext(T value) {
                subscriber.onNext(value);
            }
        };
    }
}
