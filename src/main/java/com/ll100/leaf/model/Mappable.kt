/*
 * A marker interface with no members.
 */
package com.ll100.leaf.model

interface Mappable
