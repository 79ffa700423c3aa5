/*
 * A request failure built from a message alone, with no headers.
 */
package com.ll100.leaf.client

class ClientUnauthorizedException(message: String) : ClientRequestException(message)
