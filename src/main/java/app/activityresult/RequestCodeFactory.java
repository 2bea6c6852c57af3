package app.activityresult;

import functions.Producer;

import kotlinsupport.ArityLambda;

import random.RandomSource;

public final class RequestCodeFactory extends ArityLambda implements Producer {
    public static final RequestCodeFactory INSTANCE = new RequestCodeFactory(0);

    // Random request code from 65536 up to Integer.MAX_VALUE
    @Override
    public final Object generate() {
        // Bound plus offset is 2^31. The largest result, 2147418111 + 65536, is exactly
        // Integer.MAX_VALUE and never wraps negative.
        return RandomSource.holder.get().nextInt(2147418112) + 65536;
    }

    public RequestCodeFactory(int arity) {
        super(arity);
    }
}
