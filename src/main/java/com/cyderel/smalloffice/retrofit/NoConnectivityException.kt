/*
 * IOException subtype without a message, so callers can catch it apart from other IOExceptions.
 */
package com.cyderel.smalloffice.retrofit

import java.io.IOException

class NoConnectivityException : IOException() {
}
