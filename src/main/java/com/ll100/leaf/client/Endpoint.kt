/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.ll100.leaf.client

interface Endpoint {
}
