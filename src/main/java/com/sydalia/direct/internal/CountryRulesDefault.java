package com.sydalia.direct.internal;

final public class CountryRulesDefault extends SingletonHolder {
    public CountryRulesDefault() {
        // Passes the console logger factory's INSTANCE up; adds nothing beyond that.
        super(ConsoleLoggerFactory.INSTANCE);
    }
}
