// Stands in for the JustIN mobile SDK's (Salto locks) exception type: an error code of the SDK.
package com.oblevex.justinmobile.sdk.exceptions

class JustinException(val code: Int) : Exception("Justin SDK error $code")
