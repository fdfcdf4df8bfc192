package com.mellarel.security.mobileaccess;

public interface CredentialDeleteListener {
    /**
     * @param credential The deleted credential, or null on failure.
     * @param error      Why deleting failed, or null.
     */
    void onCredentialDeleteCompleted(MobileCredential credential, Throwable error);
}
