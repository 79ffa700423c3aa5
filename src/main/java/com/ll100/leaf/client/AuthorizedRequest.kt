/*
 * A marker with no members that request classes implement; SubjectsRequest does not implement it.
 */
package com.ll100.leaf.client

interface AuthorizedRequest
