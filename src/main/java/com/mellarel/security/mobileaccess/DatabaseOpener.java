package com.mellarel.security.mobileaccess;

import java.io.File;

/**
 * Opens the SDK's database; each caller closes what it opened.
 */
interface DatabaseOpener {
    Database openDatabase();

    File configuredPath();
}
