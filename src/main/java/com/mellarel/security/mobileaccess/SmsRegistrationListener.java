package com.mellarel.security.mobileaccess;

/**
 * A registration listener for invitations that are confirmed with a code sent by SMS.
 */
public interface SmsRegistrationListener extends RegistrationListener {

    /**
     * Takes the code the user typed and the listener told how its check went.
     */
    interface SmsVerificationCodeSubmitter {
        void submit(int confirmationCode, SmsVerificationListener listener);
    }

    void onSmsVerificationCodeRequested(SmsVerificationCodeSubmitter submitter);
}
