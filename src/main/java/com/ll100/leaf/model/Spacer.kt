/*
 * Element with no members; visitors reach it only through the inherited visitNode.
 */
package com.ll100.leaf.model

class Spacer : Element()
