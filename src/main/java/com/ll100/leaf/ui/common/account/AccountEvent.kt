package com.ll100.leaf.ui.common.account

/**
 * Posted on the event bus after the current account was changed in place.
 */
class AccountEvent
