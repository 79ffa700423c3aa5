/*
 * A LeafException subtype built from a message, adding no fields.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.leaf.client.LeafException

class AccountInvalidException(message: String) : LeafException(message)
