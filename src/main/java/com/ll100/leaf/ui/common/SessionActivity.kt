package com.ll100.leaf.ui.common

/**
 * Base of the screens that run inside a signed-in session.
 */
abstract class SessionActivity : BaseActivity()
