/*
 * Starts an authentication and delivers its outcome as an Observable of AuthenticationResult.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

interface AuthenticationProcess {

    Observable<AuthenticationResult> authenticate();

}
