/*
 * Base visitor whose callbacks all do nothing, so subclasses override only the node types they
 * handle.
 */
package com.ll100.leaf.model

open class Visitor {

    /**
     * Takes a HeadingNode; Paragraph objects go to visitTextNode instead.
     */
    open fun visitParagraph(node: HeadingNode) {

    }
    open fun visitTextNode(node: Paragraph) {}
    open fun visitImageElement(node: ImageElement) {}
    open fun visitBlankElement(node: BlankElement) {}
    open fun visitContainerElement(node: ContainerElement) {}
    open fun visitNode(node: Node) {}
    open fun visitTable(node: StyledText) {}
    open fun visitBlock(node: BlankNode) {}
    open fun visitInline(node: Section) {}
    open fun visitDocument(node: Block) {}
}
