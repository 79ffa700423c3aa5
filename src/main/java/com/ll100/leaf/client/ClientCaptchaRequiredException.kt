/*
 * A request failure carrying the headers that the captcha key and image URL come from.
 */
package com.ll100.leaf.client

import java.util.HashMap

class ClientCaptchaRequiredException(message: String, headers: HashMap<String, String>) : ClientRequestException(message, headers)
