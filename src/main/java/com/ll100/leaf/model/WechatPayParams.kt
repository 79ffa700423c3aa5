/*
 * Holds the string parameters for a WeChat Pay call, including its signature.
 */
package com.ll100.leaf.model

class WechatPayParams : Entity() {
    lateinit var appid: String
    lateinit var partnerid: String
    lateinit var prepayid: String
    lateinit var noncestr: String
    lateinit var timestamp: String
    lateinit var sign: String
}
